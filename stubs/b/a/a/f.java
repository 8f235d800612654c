/*
 * Stand-in for the obfuscated HTTP client library that HttpClient.java calls (b.a.a.*): only the
 * classes and members it calls, doing real HTTP over java.net.HttpURLConnection.
 */
package b.a.a;

import java.util.ArrayList;
import java.util.List;

/** One element of a header value: "type; name=value; ...". */
public class f {
    private final List<y> parameters = new ArrayList<>();

    public f(String element) {
        String[] parts = element.split(";");
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0)
                parameters.add(new y(parts[i].substring(0, eq).trim(),
                        parts[i].substring(eq + 1).trim().replace("\"", "")));
        }
    }

    /** The parameter of that name, or null. */
    public y d(String name) {
        for (y p : parameters)
            if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }
}
