// Stand-in for the android-upload-service library (3.0 API), which is not served: only the members
// this app calls.
package net.gotev.uploadservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.UUID;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** startUpload sends one multipart/form-data POST on a background thread, with no service. */
public class MultipartUploadRequest {
    private final Context context;
    private final String url;
    private final MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
    private UploadNotificationConfig notificationConfig;
    private UploadStatusDelegate delegate;
    private int maxRetries;

    public MultipartUploadRequest(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig notificationConfig) {
        this.notificationConfig = notificationConfig;
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        body.addFormDataPart(name, value);
        return this;
    }

    /** Parameters are always sent as UTF-8 here. */
    public MultipartUploadRequest setUtf8Charset() {
        return this;
    }

    public MultipartUploadRequest setDelegate(UploadStatusDelegate delegate) {
        this.delegate = delegate;
        return this;
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) throws FileNotFoundException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        String fileName = file.getName().replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
        // The file name may be non-ASCII (sent as UTF-8, as browsers do), which Headers.of refuses.
        Headers headers = new Headers.Builder().addUnsafeNonAscii("Content-Disposition",
                "form-data; name=\"" + parameterName + "\"; filename=\"" + fileName + "\"").build();
        body.addPart(headers, RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), file));
        return this;
    }

    /** Sends the request, trying again on I/O errors up to maxRetries times; returns the upload id. */
    public String startUpload() {
        final UploadInfo info = new UploadInfo(UUID.randomUUID().toString());
        final OkHttpClient client = UploadService.HTTP_STACK.getClient();
        final Request request = new Request.Builder().url(url).post(body.build()).build();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final long start = System.currentTimeMillis();
        final int id = info.getUploadId().hashCode();
        notificationConfig.show(context, id, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                IOException failure = null;
                // Attempts follow each other at once, maxRetries + 1 in all (0 gives a single
                // try), with none of the waiting between retries that the library's UploadService
                // applies.
                for (int attempt = 0; attempt <= maxRetries; attempt++) {
                    try (Response response = client.newCall(request).execute()) {
                        final ServerResponse serverResponse = new ServerResponse(response.code());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notificationConfig.showEnd(context, id, start, serverResponse.getHttpCode() < 400);
                                if (serverResponse.getHttpCode() < 400) {
                                    // delegate is used here with no null check, so it must be set
                                    // before startUpload; the library works without a delegate and
                                    // then reports only through its broadcasts.
                                    delegate.onCompleted(context, info, serverResponse);
                                } else {
                                    delegate.onError(context, info, new IOException("HTTP " + serverResponse.getHttpCode()));
                                }
                            }
                        });
                        return;
                    } catch (IOException e) {
                        failure = e;
                    }
                }
                final IOException error = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notificationConfig.showEnd(context, id, start, false);
                        delegate.onError(context, info, error);
                    }
                });
            }
        }, "upload-" + info.getUploadId()).start();
        return info.getUploadId();
    }
}
