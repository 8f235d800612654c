/*
 * Stand-in for the obfuscated HTTP client library that HttpClient.java calls (b.a.a.*): only the
 * classes and members it calls, doing real HTTP over java.net.HttpURLConnection.
 */
package b.a.a.q0.h;

import java.io.IOException;

import b.a.a.k0.j;
import b.a.a.k0.r;
import b.a.a.k0.v.n;

/** A client that hands responses to handlers. */
public abstract class i implements j {
    @Override
    public <T> T x(n request, r<? extends T> handler) throws IOException {
        return handler.a(n(request));
    }
}
