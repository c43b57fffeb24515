// Stand-in for the android-upload-service library (3.0 API), which is not served: only the members
// this app calls.
package net.gotev.uploadservice;

public class ServerResponse {
    private final int httpCode;

    public ServerResponse(int httpCode) {
        this.httpCode = httpCode;
    }

    public int getHttpCode() {
        return httpCode;
    }
}
