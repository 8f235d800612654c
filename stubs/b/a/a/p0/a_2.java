/*
 * Stand-in for the obfuscated HTTP client library that HttpClient.java calls (b.a.a.*): only the
 * classes and members it calls, doing real HTTP over java.net.HttpURLConnection.
 */
package b.a.a.p0;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import b.a.a.k;
import b.a.a.s0.b_2;

/** A body held in memory, with its content type. */
public class a_2 implements k {
    protected byte[] content;
    private b_2 contentType;

    public a_2(byte[] content, b_2 contentType) {
        this.content = content;
        this.contentType = contentType;
    }

    @Override
    public InputStream p() {
        return new ByteArrayInputStream(content);
    }

    @Override
    public long b() {
        return content.length;
    }

    @Override
    public b_2 getContentType() {
        return contentType;
    }

    /** Sets the content type. */
    public void f(b_2 contentType) {
        this.contentType = contentType;
    }
}
