/*
 * Stand-in for the obfuscated HTTP client library that HttpClient.java calls (b.a.a.*): only the
 * classes and members it calls, doing real HTTP over java.net.HttpURLConnection.
 */
package b.a.a.p0.h;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import b.a.a.k;
import b.a.a.p0.a_2;
import b.a.a.p0.h.l.b_2;

/** Builds a multipart/form-data body. */
public class j {
    private final Map<String, b_2> parts = new LinkedHashMap<>();

    public static j e() {
        return new j();
    }

    /** Sets the mode; parts are always written as a browser does. */
    public j h(e mode) {
        return this;
    }

    /** Adds a part. */
    public j b(String name, b_2 body) {
        parts.put(name, body);
        return this;
    }

    /** The body. */
    public k c() {
        String boundary = UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, b_2> part : parts.entrySet()) {
            String head = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + part.getKey() + "\"; filename=\""
                    + part.getValue().filename + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n";
            out.writeBytes(head.getBytes(StandardCharsets.UTF_8));
            out.writeBytes(part.getValue().data);
            out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return new a_2(out.toByteArray(),
                new b.a.a.s0.b_2("Content-Type", "multipart/form-data; boundary=" + boundary));
    }
}
