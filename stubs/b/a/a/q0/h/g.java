/*
 * Stand-in for the obfuscated HTTP client library that HttpClient.java calls (b.a.a.*): only the
 * classes and members it calls, doing real HTTP over java.net.HttpURLConnection.
 */
package b.a.a.q0.h;

import java.io.IOException;

import b.a.a.k0.r;
import b.a.a.s;

/** Answers the body as text; a status of 300 or more is an error. */
public class g implements r<String> {
    @Override
    public String a(s response) throws IOException {
        if (response.u().code >= 300)
            throw new IOException(response.u().toString());
        return response.d() == null ? null : b.a.a.w0.f.c(response.d());
    }
}
