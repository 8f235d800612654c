/*
 * Stand-in for the obfuscated HTTP client library that HttpClient.java calls (b.a.a.*): only the
 * classes and members it calls, doing real HTTP over java.net.HttpURLConnection.
 */
package b.a.a.w0;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import b.a.a.k;
import b.a.a.y;

/** Body helpers. */
public class f {
    /** The body as text, in the charset of its content type (ISO-8859-1 when none is given). */
    public static String c(k entity) throws IOException {
        String charset = "ISO-8859-1";
        if (entity.getContentType() != null && entity.getContentType().a().length > 0) {
            y param = entity.getContentType().a()[0].d("charset");
            if (param != null) charset = param.getValue();
        }
        return new String(bytes(entity), charset);
    }

    static byte[] bytes(k entity) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = entity.p()) {
            if (in != null) in.transferTo(out);
        }
        return out.toByteArray();
    }
}
