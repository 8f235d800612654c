/*
 * Stand-in for the obfuscated HTTP client library that HttpClient.java calls (b.a.a.*): only the
 * classes and members it calls, doing real HTTP over java.net.HttpURLConnection.
 */
package b.a.a.t0;

import java.util.HashMap;
import java.util.Map;

/** Parameters held in a map. */
public class b_2 implements e {
    private final Map<String, Object> values = new HashMap<>();

    @Override
    public e d(String name, Object value) {
        values.put(name, value);
        return this;
    }

    @Override
    public Object getParameter(String name) {
        return values.get(name);
    }
}
