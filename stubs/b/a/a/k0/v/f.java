/*
 * Stand-in for the obfuscated HTTP client library that HttpClient.java calls (b.a.a.*): only the
 * classes and members it calls, doing real HTTP over java.net.HttpURLConnection.
 */
package b.a.a.k0.v;

/** A GET request. */
public class f extends n {
    public f(String uri) {
        super("GET", uri);
    }
}
