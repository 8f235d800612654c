/*
 * Stand-in for the obfuscated HTTP client library that HttpClient.java calls (b.a.a.*): only the
 * classes and members it calls, doing real HTTP over java.net.HttpURLConnection.
 */
package b.a.a.q0.h;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import b.a.a.k0.v.e;
import b.a.a.k0.v.n;
import b.a.a.p0.a_2;
import b.a.a.s;
import b.a.a.s0.b_2;
import b.a.a.t0.c_2;

/** The client, over HttpURLConnection. */
public class l extends i {
    private final b.a.a.t0.e params;

    public l() {
        this(new b.a.a.t0.b_2());
    }

    public l(b.a.a.t0.e params) {
        this.params = params;
    }

    @Override
    public b.a.a.t0.e b() {
        return params;
    }

    @Override
    public s n(n request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.uri).openConnection();
        connection.setRequestMethod(request.method);
        Object timeout = params.getParameter(c_2.CONNECTION_TIMEOUT);
        if (timeout instanceof Integer) connection.setConnectTimeout((Integer) timeout);
        for (b_2 header : request.headers)
            connection.setRequestProperty(header.getName(), header.getValue());
        if (request instanceof e && ((e) request).entity != null) {
            b.a.a.k entity = ((e) request).entity;
            if (entity.getContentType() != null)
                connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream(); InputStream in = entity.p()) {
                in.transferTo(out);
            }
        }
        int code = connection.getResponseCode();
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                stream.transferTo(body);
            }
        }
        String type = connection.getContentType();
        connection.disconnect();
        return new s(code, connection.getResponseMessage(),
                new a_2(body.toByteArray(), type == null ? null : new b_2("Content-Type", type)));
    }
}
