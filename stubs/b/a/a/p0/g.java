/*
 * Stand-in for the obfuscated HTTP client library that HttpClient.java calls (b.a.a.*): only the
 * classes and members it calls, doing real HTTP over java.net.HttpURLConnection.
 */
package b.a.a.p0;

import java.io.UnsupportedEncodingException;

import b.a.a.s0.b_2;

/** A text body in the given charset. */
public class g extends a_2 {
    public g(String text, String charset) throws UnsupportedEncodingException {
        super(text.getBytes(charset), new b_2("Content-Type", "text/plain; charset=" + charset));
    }
}
