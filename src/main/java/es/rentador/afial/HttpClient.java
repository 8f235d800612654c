/*
 * Reads a response entity into a String, sends JSON to a URL, and sends a bitmap as JPEG, with
 * every network call going through classes of the b.a.a package. Each sender turns any exception
 * into a fixed result: an empty string for fetchJson, error for postJson and err for uploadImage.
 * Callers must therefore check for those values instead of catching exceptions.
 */
package es.rentador.afial;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class HttpClient {

    public static String entityToString(final b.a.a.k entity) throws IOException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        InputStream instream = entity.p();
        if (instream == null) {
            return "";
        }
        // Rejects the entity when b() exceeds Integer.MAX_VALUE. This check runs only after a null
        // stream has already returned an empty string.
        if (entity.b() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "HTTP entity too large to be buffered in memory");
        }
        String charset = getContentCharset(entity);
        // With no charset from getContentCharset, the text is decoded as ISO-8859-1.
        if (charset == null) {
            charset = "ISO-8859-1";
        }

        Reader reader = new InputStreamReader(instream, charset);
        StringBuilder buffer = new StringBuilder();
        // Reads 1024 characters at a time until the end of the stream. The finally block closes
        // the reader even when a read throws.
        try {
            char[] tmp = new char[1024];
            int l;
            while ((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
        } finally {
            reader.close();
        }
        return buffer.toString();
    }

    public static String getContentCharset(final b.a.a.k entity) {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        String charset = null;
        // Only the first element of the content type's a() array is searched for a charset
        // parameter. The result is null when there is no content type, when the array is empty or
        // when the parameter is absent.
        if (entity.getContentType() != null) {
            b.a.a.f values[] = entity.getContentType().a();
            if (values.length > 0) {
                b.a.a.y param = values[0].d("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }

    public static String fetchJson(String url) {
        b.a.a.k0.v.f request = new b.a.a.k0.v.f(url);

        request.p("Accept", "application/json");
        request.p("Content-type", "application/json");

        b.a.a.q0.h.i httpClient = new b.a.a.q0.h.l();
        try {
            // The body comes from x with a b.a.a.q0.h.g handler. Any exception is printed and
            // becomes an empty string, which looks the same as an empty body.
            String body = httpClient.x(request, new b.a.a.q0.h.g());
            return body;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String postJson(String url, String asJson) {

        try {
            b.a.a.k0.v.h httpRequest = new b.a.a.k0.v.h(url);


            httpRequest.p("Accept", "application/json");

            httpRequest.p("Content-type", "application/json; charset=UTF-8");


            // The JSON text is wrapped with UTF-8, given its own Content-Type pair, and attached
            // to the request through f.
            b.a.a.p0.a_2 le = new b.a.a.p0.g(asJson, "UTF-8");
            le.f(new b.a.a.s0.b_2("Content-Type", "application/json; charset=UTF-8"));
            httpRequest.f(le);

            b.a.a.k0.j httpClient = new b.a.a.q0.h.l();
            b.a.a.t0.c_2.g(httpClient.b(), 10000);
            b.a.a.s httpResponse = httpClient.n(httpRequest);

            String t2 = httpResponse.u().toString();

            // Falls back to the status line when the body is empty
            String responseBody = entityToString(httpResponse.d());
            if (responseBody.equals("")) {
                return t2;
            } else {
                return responseBody;
            }

        } catch (Exception e) {

            // Any exception, including the one entityToString throws when d() returns null,
            // produces error.
            return "error";
        }

    }

    /**
     * As an inner class it needs an HttpClient instance. a stores the converted d() of the
     * response in body and returns null, and the caller reads body after x returns.
     */
    public class ResponseBodyHandler implements b.a.a.k0.r<Object> {

        public String body = "";

        @Override
        public Object a(b.a.a.s response)
                throws IOException {

            body = b.a.a.w0.f.c(response.d());
            return null;
        }
    }

    public String uploadImage(String urlImage, Bitmap image, String token) {
        b.a.a.t0.e httpParams = new b.a.a.t0.b_2();
        httpParams.d("http.protocol.version", b.a.a.v.f);

        b.a.a.k0.j httpClient = new b.a.a.q0.h.l(httpParams);


        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The image is compressed as JPEG at quality 70. The bytes are added under the file name
        // image.jpg, with token as the first argument to builder.b.
        image.compress(Bitmap.CompressFormat.JPEG, 70, bos);
        byte[] BYTE = bos.toByteArray();

        try {

            b.a.a.k0.v.e post = new b.a.a.k0.v.h(urlImage);

            b.a.a.p0.h.j builder = b.a.a.p0.h.j.e();
            builder.h(b.a.a.p0.h.e.BROWSER_COMPATIBLE);
            b.a.a.p0.h.l.b_2 contentBody = new b.a.a.p0.h.l.b_2(BYTE, "image.jpg");

            builder.b(token, contentBody);
            post.f(builder.c());

            ResponseBodyHandler responseHandler = new ResponseBodyHandler();

            httpClient.x(post, responseHandler);

            // body starts empty, so an empty string comes back if the handler never sets it.
            return responseHandler.body;

        } catch (Exception e) {

            return "err";
        }
    }
}
