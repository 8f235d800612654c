/*
 * Stand-in for the obfuscated HTTP client library that HttpClient.java calls (b.a.a.*): only the
 * classes and members it calls, doing real HTTP over java.net.HttpURLConnection.
 */
package b.a.a.s0;

import b.a.a.f;
import b.a.a.y;

/** A header: name and value. */
public class b_2 extends y {
    public b_2(String name, String value) {
        super(name, value);
    }

    /** The comma-separated elements of the value. */
    public f[] a() {
        String value = getValue();
        if (value == null || value.trim().isEmpty()) return new f[0];
        String[] parts = value.split(",");
        f[] elements = new f[parts.length];
        for (int i = 0; i < parts.length; i++) elements[i] = new f(parts[i]);
        return elements;
    }
}
