/*
 * Android helpers for blending and darkening packed colors, turning HTML into styled text,
 * capturing a view as a bitmap and sharing a screenshot. shareScreenshot writes the bitmap to an
 * app-private file. It then exposes that file through a FileProvider and opens a share chooser.
 */
package org.norberix.rootchecker.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.norberix.root_checker_pro.R;

/**
 * Utilities specific to the Android platform.
 */
public final class AppUtils {

    /**
     * Blends two colors.
     *
     * @param ratio The ratio for scaling.
     * @param a     Color A.
     * @param b     Color B.
     * @return the blended opaque color.
     */
    public static int blendColors(float ratio, int a, int b) {
        // a and b are in 0xRRGGBB layout; their alpha bytes are ignored.
        int ar = a >> 16 & 255;
        int ag = a >> 8 & 255;
        int ab = a & 255;
        int br = b >> 16 & 255;
        int bg = b >> 8 & 255;
        int bb = b & 255;
        // Over the range 0 to 0.7, mRatio1 climbs from 0 to 1. Above 0.7 it stays at 1 while
        // mRatio2 falls from 1 to 0. With ratio 0.35, mRatio1 is 0.5 and mRatio2 is 1.
        float ratio1 = 0.7F;
        float mRatio2 = ratio * 1.0F / ratio1;
        float mRatio1 = mRatio2;
        if (mRatio2 > 1.0F) {
            mRatio1 = 1.0F;
        }

        mRatio2 = 1.0F;
        if (ratio > ratio1) {
            mRatio2 = 1.0F - (ratio - ratio1) * (1.0F / (1.0F - ratio1));
        }

        int r = (int) ((float) ar * (1.0F - mRatio1) + (float) br * mRatio1);
        // Green adds both weighted parts, which can go past 255, so it is clamped.
        int g = (int) ((float) ag * mRatio2 + (float) bg * mRatio1);
        if (g > 255) {
            g = 255;
        }
        // Blue is a plain linear mix driven by ratio directly.
        int blue = (int) ((float) ab * (1.0F - ratio) + (float) bb * ratio);
        // The constant is 0xFF000000, which makes the result fully opaque; g * 256 places green in
        // bits 8 to 15.
        return -16777216 | g * 256 | r << 16 | blue;
    }

    /**
     * API 24 and above use the variant with a mode flag; older releases only have the one-argument
     * form.
     */
    public static Spanned toSpanned(final String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(html);
    }

    /**
     * Alpha is kept; red is scaled by (percent - 20)/100, and green and blue by (percent -
     * 15)/100. With percent 100, red drops to 80 percent and green and blue to 85 percent.
     */
    public static int darken(int color, int percent) {
        int channel = color >> 24 & 255;
        channel = channel * 100 / 100;
        int result = (channel & 255) << 24;
        channel = color >> 16 & 255;
        channel = channel * (percent - 20) / 100;
        result |= (channel & 255) << 16;
        channel = color >> 8 & 255;
        channel = channel * (percent - 15) / 100;
        result |= (channel & 255) << 8;
        channel = color & 255;
        channel = (percent - 15) * channel / 100;
        return result | channel & 255;
    }

    public static Bitmap captureView(View view) {
        // The drawing cache is enabled only long enough to build the bitmap from it.
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return bitmap;
    }


    /**
     * Set in the static block to the device data directory plus "/Screenshots".
     */
    public static final String SCREENSHOT_DIR;

    public static String appName() {
        return "Root Checker Pro";
    }

    public static String shareText(Context context) {
        return context.getString(R.string.share_app_link_pro);
    }

    public static void shareScreenshot(FragmentActivity activity, Bitmap bm) {
        // The file is private to the app and overwritten on each call; try-with-resources closes
        // it.
        try (FileOutputStream file = activity.openFileOutput("screenshot.png", Context.MODE_PRIVATE)) {
            bm.compress(Bitmap.CompressFormat.PNG, 85, file);
            file.flush();
        } catch (Exception e) {
            // Nothing is shared when the screenshot could not be written.
            e.printStackTrace();
            return;
        }
        File screenshot = activity.getFileStreamPath("screenshot.png");
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, shareText(activity));

        // The authority is the package name plus ".provider", which must match the provider the
        // app declares.
        Uri imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", screenshot);
        // This lets the app that receives the share read the content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_STREAM, imageUri);
        try {
            activity.startActivity(Intent.createChooser(share,
                    "Share Screenshot"));
        } catch (ActivityNotFoundException anfe) {
            // Reached when no app can handle the chooser intent.
            Toast.makeText(activity, "No App Available", Toast.LENGTH_SHORT).show();
        }
    }


    private static final AtomicInteger requestCounter;

    static {
        SCREENSHOT_DIR = Environment.getDataDirectory().getAbsolutePath() + "/Screenshots";
        requestCounter = new AtomicInteger(1);
    }

}
