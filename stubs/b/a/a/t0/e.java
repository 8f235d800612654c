/*
 * Stand-in for the obfuscated HTTP client library that HttpClient.java calls (b.a.a.*): only the
 * classes and members it calls, doing real HTTP over java.net.HttpURLConnection.
 */
package b.a.a.t0;

/** Client parameters by name. */
public interface e {
    /** Sets a parameter. */
    e d(String name, Object value);

    Object getParameter(String name);
}
