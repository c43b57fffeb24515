// Stand-in for the android-upload-service library (3.0 API), which is not served: only the members
// this app calls.
package net.gotev.uploadservice;

import java.nio.charset.Charset;

public class ServerResponse {
    private final int httpCode;
    private final byte[] body;

    public ServerResponse(int httpCode, byte[] body) {
        this.httpCode = httpCode;
        this.body = body;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getBodyAsString() {
        return new String(body, Charset.forName("UTF-8"));
    }
}
