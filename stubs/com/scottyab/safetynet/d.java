// Stand-in written for this project: replaces a SafetyNet helper library that is not available
// from a package registry. It holds only the members the program calls.
package com.scottyab.safetynet;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** Digests of this app that the attestation payload is checked against. */
public class d {

    /**
     * SHA-256 of each signing certificate of the package, Base64 NO_WRAP. Empty when the package
     * or its signatures cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static List<String> a(Context context, String packageName) {
        List<String> digests = new ArrayList<String>();
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures = null;
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info =
                        pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (info != null && info.signingInfo != null) {
                    signatures = info.signingInfo.getApkContentsSigners();
                }
            }
            if (signatures == null || signatures.length == 0) {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                signatures = info != null ? info.signatures : null;
            }
            if (signatures != null) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                for (Signature s : signatures) {
                    if (s != null) {
                        digests.add(Base64.encodeToString(md.digest(s.toByteArray()),
                                Base64.NO_WRAP));
                    }
                }
            }
        } catch (Exception e) {
            // Unknown package or no signing info: no digests.
        }
        return digests;
    }

    /** SHA-256 of the app's APK file, Base64 NO_WRAP; null when the file cannot be read. */
    public static String a(Context context) {
        InputStream in = null;
        try {
            in = new FileInputStream(context.getPackageCodePath());
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                    // nothing to do
                }
            }
        }
    }
}
