// Stand-in for the android-upload-service library (3.0 API), which is not served: only the members
// this app calls.
package net.gotev.uploadservice;

import net.gotev.uploadservice.okhttp.OkHttpStack;

/** Holds the settings the app makes in App.onCreate; uploads run without a service here. */
public class UploadService {
    public static String NAMESPACE;
    public static OkHttpStack HTTP_STACK;
}
