/*
 * Stand-in for the obfuscated HTTP client library that HttpClient.java calls (b.a.a.*): only the
 * classes and members it calls, doing real HTTP over java.net.HttpURLConnection.
 */
package b.a.a.p0.h;

/** How multipart bodies are written. */
public enum e {
    BROWSER_COMPATIBLE
}
