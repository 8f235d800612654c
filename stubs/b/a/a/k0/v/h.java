/*
 * Stand-in for the obfuscated HTTP client library that HttpClient.java calls (b.a.a.*): only the
 * classes and members it calls, doing real HTTP over java.net.HttpURLConnection.
 */
package b.a.a.k0.v;

/** A POST request. */
public class h extends e {
    public h(String uri) {
        super("POST", uri);
    }
}
