package com.evmerix.android.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;

import com.evmerix.android.R;

import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Small helpers shared by the screens. The server's content types are pamphlet, book, paper and
 * project; the app shows them by their labels in strings.xml.
 */
public class Utils {

    /**
     * Empties the list and tells the adapter showing it.
     */
    public static void clearData(List<?> list, RecyclerView.Adapter<?> adapter) {
        // The adapter is told of the change in one call, with no per-item animation.
        list.clear();
        adapter.notifyDataSetChanged();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which counts as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public static int getRandom(int[] array) {
        // An empty array throws IllegalArgumentException from nextInt(0).
        return array[new Random().nextInt(array.length)];
    }

    /**
     * Sets the default locale and the locale of the context's resources.
     */
    public static void setLocale(Context context, String language) {
        // Example: "en" gives Locale("en").
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // A copy of the current configuration, so only the locale changes.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static String nl2br(String text) {
        // \r\n is tried first, so Windows line ends give one <br>, not two. Example: "a\r\nb\nc" →
        // "a<br>b<br>c".
        return text.replaceAll("\r\n|\r|\n", "<br>");
    }

    /**
     * Server type to its singular label; an unknown type is returned as it is.
     */
    public static String getPersianContentType(String type, Context context) {
        switch (type) {
            case "pamphlet":
                return context.getString(R.string.pamphlet);
            case "book":
                return context.getString(R.string.book);
            case "paper":
                return context.getString(R.string.paper);
            case "project":
                return context.getString(R.string.project);
            default:
                return type;
        }
    }

    /**
     * Singular label back to the server type; an unknown label is returned as it is.
     */
    public static String getOriginalContentTypeSingular(String label, Context context) {
        // Labels are compared with the strings of the current locale. A label made under another
        // locale comes back unchanged.
        if (label.equals(context.getString(R.string.pamphlet))) {
            return "pamphlet";
        } else if (label.equals(context.getString(R.string.book))) {
            return "book";
        } else if (label.equals(context.getString(R.string.paper))) {
            return "paper";
        } else if (label.equals(context.getString(R.string.project))) {
            return "project";
        }
        return label;
    }

    /**
     * Plural label of MyContentActivity's filter to the type in the request path ("all" for all
     * items); an unknown label is returned as it is.
     */
    public static String getOriginalContentType(String label, Context context) {
        // Plural labels map to the same types as the singular ones, plus "all".
        if (label.equals(context.getString(R.string.all_items))) {
            return "all";
        } else if (label.equals(context.getString(R.string.pamphlets))) {
            return "pamphlet";
        } else if (label.equals(context.getString(R.string.books))) {
            return "book";
        } else if (label.equals(context.getString(R.string.papers))) {
            return "paper";
        } else if (label.equals(context.getString(R.string.projects))) {
            return "project";
        }
        return label;
    }
}
