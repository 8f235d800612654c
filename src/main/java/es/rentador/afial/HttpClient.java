/*
 * Reads a response entity into a String, sends JSON to a URL, and sends a bitmap as JPEG, with
 * every network call going through Apache HttpClient (its Android port). Each sender turns any
 * exception into a fixed result: an empty string for fetchJson, error for postJson and err for
 * uploadImage.
 * Callers must therefore check for those values instead of catching exceptions.
 */
package es.rentador.afial;

import android.graphics.Bitmap;

import cz.msebera.android.httpclient.HeaderElement;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ResponseHandler;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.AbstractHttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.ByteArrayBody;
import cz.msebera.android.httpclient.impl.client.AbstractHttpClient;
import cz.msebera.android.httpclient.impl.client.BasicResponseHandler;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class HttpClient {

    public static String entityToString(final HttpEntity entity) throws IOException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        InputStream instream = entity.getContent();
        if (instream == null) {
            return "";
        }
        // Rejects the entity when its content length exceeds Integer.MAX_VALUE. This check runs
        // only after a null stream has already returned an empty string.
        if (entity.getContentLength() > Integer.MAX_VALUE) {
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

    public static String getContentCharset(final HttpEntity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        String charset = null;
        // Only the first element of the content type's elements is searched for a charset
        // parameter. The result is null when there is no content type, when the array is empty or
        // when the parameter is absent.
        if (entity.getContentType() != null) {
            HeaderElement values[] = entity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }

    public static String fetchJson(String url) {
        HttpGet request = new HttpGet(url);

        request.addHeader("Accept", "application/json");
        request.addHeader("Content-type", "application/json");

        AbstractHttpClient httpClient = new DefaultHttpClient();
        try {
            // The body comes from execute with a BasicResponseHandler. Any exception is printed and
            // becomes an empty string, which looks the same as an empty body.
            return httpClient.execute(request, new BasicResponseHandler());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String postJson(String url, String asJson) {

        try {
            HttpPost httpRequest = new HttpPost(url);


            httpRequest.addHeader("Accept", "application/json");

            httpRequest.addHeader("Content-type", "application/json; charset=UTF-8");


            // The JSON text is wrapped with UTF-8, given its own Content-Type pair, and attached
            // to the request as its entity.
            AbstractHttpEntity entity = new StringEntity(asJson, "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json; charset=UTF-8"));
            httpRequest.setEntity(entity);

            cz.msebera.android.httpclient.client.HttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
            HttpResponse httpResponse = httpClient.execute(httpRequest);

            String statusLine = httpResponse.getStatusLine().toString();

            // Falls back to the status line when the body is empty
            String responseBody = entityToString(httpResponse.getEntity());
            if (responseBody.equals("")) {
                return statusLine;
            } else {
                return responseBody;
            }

        } catch (Exception e) {

            // Any exception, including the one entityToString throws when getEntity() returns null,
            // produces error.
            return "error";
        }

    }

    /**
     * As an inner class it needs an HttpClient instance. handleResponse stores the response's
     * entity as text in body and returns null, and the caller reads body after execute returns.
     */
    public class ResponseBodyHandler implements ResponseHandler<Object> {

        public String body = "";

        @Override
        public Object handleResponse(HttpResponse response)
                throws IOException {

            body = EntityUtils.toString(response.getEntity());
            return null;
        }
    }

    public String uploadImage(String urlImage, Bitmap image, String token) {
        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);

        cz.msebera.android.httpclient.client.HttpClient httpClient = new DefaultHttpClient(httpParams);


        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The image is compressed as JPEG at quality 70. The bytes are added under the file name
        // image.jpg, with token as the part's name.
        image.compress(Bitmap.CompressFormat.JPEG, 70, bos);
        byte[] imageBytes = bos.toByteArray();

        try {

            HttpEntityEnclosingRequestBase post = new HttpPost(urlImage);

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            ByteArrayBody contentBody = new ByteArrayBody(imageBytes, "image.jpg");

            builder.addPart(token, contentBody);
            post.setEntity(builder.build());

            ResponseBodyHandler responseHandler = new ResponseBodyHandler();

            httpClient.execute(post, responseHandler);

            // body starts empty, so an empty string comes back if the handler never sets it.
            return responseHandler.body;

        } catch (Exception e) {

            return "err";
        }
    }
}
