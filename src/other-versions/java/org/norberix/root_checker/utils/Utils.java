/*
 * Static UI helpers for colour blending and darkening, HTML text, status bar colour, view ids, dp
 * conversion and screenshot sharing. To share a screenshot, getScreenShot copies a view into a
 * Bitmap. shareImage(FragmentActivity, Bitmap) then saves it privately as screenshot.png, and
 * shareImage(Activity, String) offers it through a chooser with a FileProvider URI and the
 * flavour's app link.
 */
package org.norberix.root_checker.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.ColorInt;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.norberix.root_checker.CurrentFlavor;
import org.norberix.root_checker.R;

public class Utils {

    @SuppressWarnings("WeakerAccess")
    public static int colorEvaluate(float fraction, Object startValue, Object endValue) {
        int startInt = (Integer) startValue;
        int startR = (startInt >> 16) & 0xff;
        int startG = (startInt >> 8) & 0xff;
        int startB = startInt & 0xff;

        int endInt = (Integer) endValue;
        int endR = (endInt >> 16) & 0xff;
        int endG = (endInt >> 8) & 0xff;
        int endB = endInt & 0xff;

        float gHack = 0.7f;
        float gFraction = fraction * 1f / gHack;
        if (gFraction > 1f) {
            gFraction = 1f;
        }

        float gMul = 1;

        if (fraction > gHack) {
            gMul = 1f - 3.3333333f * (fraction - gHack);
        }

        int green = (int) (startG * gMul + gFraction * endG);

        // alpha is always opaque; green is clamped to 255
        return (int) (startB * (1f - fraction) + fraction * endB)
                | (0xff000000
                | (int) (startR * (1f - gFraction) + endR * gFraction) << 16
                | (green <= 255 ? green : 255) << 8);
    }

    /**
     * The one-argument form is deprecated from API 24, and legacy mode gives the same output.
     */
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            return Html.fromHtml(html);
        }
    }

    /**
     * Keeps alpha and scales red by (percentage − 20)% and green and blue by (percentage − 15)%.
     * 0xFF808080 at 100 gives red 102 and green and blue 108. Results outside 0–255 wrap through
     * the 0xFF mask.
     */
    public static int clipColor(int color, int percentage) {
        int alpha = (color >> 24) & 0xFF;
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = (color) & 0xFF;

        alpha = alpha * 100 / 100 & 0xFF;
        red = (red * (percentage - 20)) / 100 & 0xFF;
        green = (green * (percentage - 15)) / 100 & 0xFF;
        blue = (blue * (percentage - 15)) / 100 & 0xFF;

        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    @SuppressWarnings("WeakerAccess")
    public static void shareImage(Activity act, String url) {
        File file = act.getFileStreamPath(url);
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.app_name));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getAppLink(act));
        Uri imageUri = FileProvider.getUriForFile(act, act.getPackageName() + ".provider", file);
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        final String title = "Share Screenshot";
        try {
            act.startActivity(Intent.createChooser(sharingIntent, title));
        } catch (ActivityNotFoundException ignore) {
            Toast.makeText(act, "No App Available", Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean storeBitmap(Activity act, Bitmap bitmap, String filename) {
        try (FileOutputStream fos = act.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // PNG is lossless, so the quality value of 85 is ignored. A failure is logged and
            // returns false, so nothing is shared.
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
            fos.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The cache is copied before it is switched off, because disabling it discards the cached
     * bitmap.
     */
    public static Bitmap getScreenShot(View view) {
        view.setDrawingCacheEnabled(true);
        Bitmap b = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return b;
    }

    /**
     * dp is px / (dpi / 160), so 300 px at 480 dpi gives 100.
     */
    public static int pxToDp(int size, Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int logicalDensity = metrics.densityDpi;
        return Math.round(size / (logicalDensity / 160f));
    }

    public static void setStatusBarColor(Activity activity, @ColorInt int statusBarColor) {
        // Before API 21 this does nothing. The flag lets the window paint the status bar
        // background.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
        }
    }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * If another thread moves the counter between get and compareAndSet, the loop retries, so
     * callers get distinct ids from 1 to 0x00FFFFFF before wrapping to 1.
     */
    public static int generateViewId() {
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static final String dirPath = Environment.getDataDirectory()
            .getAbsolutePath() + "/Screenshots";

    public static String getAppName() {
        return CurrentFlavor.Companion.getAppType() == AppType.PRO ? "Root Checker Pro" : "Root Checker";
    }

    public static String getAppLink(Context context) {
        return CurrentFlavor.Companion.getAppType() == AppType.PRO
                ? context.getString(R.string.share_app_link_pro)
                : context.getString(R.string.share_app_link_free);
    }

    @SuppressWarnings("WeakerAccess")
    public static void shareImage(FragmentActivity activity, Bitmap screenshot) {
        if (storeBitmap(activity, screenshot, "screenshot.png")) {
            shareImage(activity, "screenshot.png");
        }
    }
}
