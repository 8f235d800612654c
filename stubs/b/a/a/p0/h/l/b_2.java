/*
 * Stand-in for the obfuscated HTTP client library that HttpClient.java calls (b.a.a.*): only the
 * classes and members it calls, doing real HTTP over java.net.HttpURLConnection.
 */
package b.a.a.p0.h.l;

/** A multipart part made of bytes, sent as a file of that name. */
public class b_2 {
    public final byte[] data;
    public final String filename;

    public b_2(byte[] data, String filename) {
        this.data = data;
        this.filename = filename;
    }
}
