/*
 * Stand-in for the obfuscated HTTP client library that HttpClient.java calls (b.a.a.*): only the
 * classes and members it calls, doing real HTTP over java.net.HttpURLConnection.
 */
package b.a.a.k0;

import java.io.IOException;

import b.a.a.s;

/** Turns a response into a result. */
public interface r<T> {
    T a(s response) throws IOException;
}
