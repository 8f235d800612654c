/*
 * Stand-in for the obfuscated HTTP client library that HttpClient.java calls (b.a.a.*): only the
 * classes and members it calls, doing real HTTP over java.net.HttpURLConnection.
 */
package b.a.a.k0.v;

import java.util.ArrayList;
import java.util.List;

import b.a.a.s0.b_2;

/** A request: method, address and headers. */
public abstract class n {
    public final String method;
    public final String uri;
    public final List<b_2> headers = new ArrayList<>();

    protected n(String method, String uri) {
        this.method = method;
        this.uri = uri;
    }

    /** Adds a header. */
    public void p(String name, String value) {
        headers.add(new b_2(name, value));
    }
}
