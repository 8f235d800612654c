/*
 * Stand-in for the obfuscated HTTP client library that HttpClient.java calls (b.a.a.*): only the
 * classes and members it calls, doing real HTTP over java.net.HttpURLConnection.
 */
package b.a.a;

import java.io.InputStream;

/** An HTTP message body. */
public interface k {
    /** The body as a stream. */
    InputStream p();

    /** The body's length in bytes. */
    long b();

    b.a.a.s0.b_2 getContentType();
}
