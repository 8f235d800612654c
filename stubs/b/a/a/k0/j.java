/*
 * Stand-in for the obfuscated HTTP client library that HttpClient.java calls (b.a.a.*): only the
 * classes and members it calls, doing real HTTP over java.net.HttpURLConnection.
 */
package b.a.a.k0;

import java.io.IOException;

import b.a.a.k0.v.n;
import b.a.a.s;
import b.a.a.t0.e;

/** An HTTP client. */
public interface j {
    /** The client's parameters. */
    e b();

    /** Sends the request and returns the response. */
    s n(n request) throws IOException;

    /** Sends the request and hands the response to the handler. */
    <T> T x(n request, r<? extends T> handler) throws IOException;
}
