/*
 * Stand-in for the obfuscated HTTP client library that HttpClient.java calls (b.a.a.*): only the
 * classes and members it calls, doing real HTTP over java.net.HttpURLConnection.
 */
package b.a.a.t0;

/** Connection parameters. */
public class c_2 {
    public static final String CONNECTION_TIMEOUT = "http.connection.timeout";

    /** Sets the connection timeout in milliseconds. */
    public static void g(e params, int timeout) {
        params.d(CONNECTION_TIMEOUT, timeout);
    }
}
