/*
 * Application subclass that sets up process-wide libraries at startup and holds static
 * configuration read by other classes. onCreate starts the crash and analytics kits, the Sugar ORM
 * context, a fixed "fa" locale, push notifications, a default font and the upload service's HTTP
 * stack. setDownloadDirFromSettings must run before getDownloadDirFromSettings, which returns null
 * until then. It resolves the download folder from the "settings" preferences and creates that
 * folder on disk.
 */
package com.evmerix.android.common;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.support.v7.app.AppCompatDelegate;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.onesignal.OneSignal;
import com.orm.SugarContext;
import com.orm.util.ContextUtil;
import com.evmerix.android.R;
import com.evmerix.android.api.ServiceGenerator;
import com.viralypatel.sharedpreferenceshelper.lib.SharedPreferencesHelper;

import io.fabric.sdk.android.Fabric;

import java.io.File;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.okhttp.OkHttpStack;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class App extends Application {
    public static final String SITE_BASE_URL = "https://contenthub.example";
    public static final int PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;
    public static String APP_DIR = "EvmeRix";
    /**
     * Set only by setDownloadDirFromSettings and null until that method has run.
     */
    private static String downloadDirectory;

    public static int[] THEME_BG_DRAWABLES = {
            R.drawable.theme_bg_0,
            R.drawable.theme_bg_1,
            R.drawable.theme_bg_2,
            R.drawable.theme_bg_3,
            R.drawable.theme_bg_4,
            R.drawable.theme_bg_4,
    };

    @Override
    public void onCreate() {
        super.onCreate();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        Fabric fabric = new Fabric.Builder(this)
                .kits(new Answers(), new Crashlytics())
                .build();
        Fabric.with(fabric);

        SugarContext.init(this);
        ContextUtil.init(this);

        Utils.setLocale(this, "fa");

        OneSignal.startInit(this).init();

        //Set default font
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/IRAN_Sans_Light.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        UploadService.NAMESPACE = "com.evmerix.android";
        // Uploads go through the same OkHttp client that ServiceGenerator gives the Retrofit
        // services, so both share its configuration.
        UploadService.HTTP_STACK = new OkHttpStack(ServiceGenerator.getHttpClient());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SugarContext.terminate();
    }

    public static void setDownloadDirFromSettings(Context context) {

        String default_download_dir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+App.APP_DIR;
        SharedPreferencesHelper settings_sph = new SharedPreferencesHelper(context, "settings");
        // The key is read first with a null default to tell an unset value from a stored one. Only
        // a stored value takes this branch.
        if (settings_sph.getString("download_dir", null) != null) {
            String downloadDir = settings_sph.getString("download_dir", default_download_dir);
            // Example: if the stored value equals <external storage>/EvmeRix, the default folder
            // is created here, and the mkdirs check below then finds it already present.
            if (downloadDir.equals(default_download_dir)) {
                createDefaultDownloadDir();
            }
            File dir = new File(downloadDir);
            if (!dir.exists() || !dir.isDirectory()){
                dir.mkdirs();
            }
            downloadDirectory = downloadDir;
        } else {
            createDefaultDownloadDir();
            downloadDirectory = default_download_dir;
        }
    }

    public static String getDownloadDirFromSettings() {
        return downloadDirectory;
    }

    private static void createDefaultDownloadDir() {
        File defaultDownloadDir = new File(Environment.getExternalStorageDirectory(), APP_DIR);
        if (!defaultDownloadDir.exists()) {
            defaultDownloadDir.mkdirs();
        }
    }

    /**
     * Returns true only when "rated" is false, "shouldAskForRate" is true and the counter reads 4,
     * which is also its default when unset. It then resets the counter to 0, so a second call
     * returns false until something sets the counter back to 4.
     */
    public boolean shouldAskUserToRateApp(SharedPreferencesHelper settingsSharedPreferencesHelper) {
        boolean shouldAsk = false;
        // Only Ask user if he hadn't rated yet
        if (!settingsSharedPreferencesHelper.getBoolean(
                "rated",
                false
        ) && settingsSharedPreferencesHelper.getBoolean("shouldAskForRate", true)) {
            if (settingsSharedPreferencesHelper.getInt("askForRateCounter", 4) == 4) {
                settingsSharedPreferencesHelper.putInt("askForRateCounter", 0); // Reset Counter
                shouldAsk = true;
            }
        }
        return shouldAsk;
    }
}
