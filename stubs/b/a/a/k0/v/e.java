/*
 * Stand-in for the obfuscated HTTP client library that HttpClient.java calls (b.a.a.*): only the
 * classes and members it calls, doing real HTTP over java.net.HttpURLConnection.
 */
package b.a.a.k0.v;

import b.a.a.k;

/** A request that carries a body. */
public abstract class e extends n {
    public k entity;

    protected e(String method, String uri) {
        super(method, uri);
    }

    /** Sets the body. */
    public void f(k entity) {
        this.entity = entity;
    }
}
