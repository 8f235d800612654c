/*
 * Stand-in for the obfuscated HTTP client library that HttpClient.java calls (b.a.a.*): only the
 * classes and members it calls, doing real HTTP over java.net.HttpURLConnection.
 */
package b.a.a;

/** A response: its status line and its body. */
public class s {
    /** The status line, printed as "HTTP/1.1 200 OK". */
    public static class StatusLine {
        public final int code;
        public final String reason;

        StatusLine(int code, String reason) {
            this.code = code;
            this.reason = reason;
        }

        @Override
        public String toString() {
            return v.f + " " + code + (reason == null ? "" : " " + reason);
        }
    }

    private final StatusLine statusLine;
    private final k entity;

    public s(int code, String reason, k entity) {
        this.statusLine = new StatusLine(code, reason);
        this.entity = entity;
    }

    public StatusLine u() {
        return statusLine;
    }

    public k d() {
        return entity;
    }
}
