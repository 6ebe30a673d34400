// Stand-in written for this project: replaces a SafetyNet helper library that is not available
// from a package registry. It holds only the members the program calls.
package com.scottyab.safetynet;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The payload of a SafetyNet attestation JWS. */
public class SafetyNetResponse implements Parcelable {
    private final String nonce;
    private final long timestampMs;
    private final String apkPackageName;
    private final List<String> apkCertificateDigestSha256;
    private final String apkDigestSha256;
    private final boolean ctsProfileMatch;
    private final boolean basicIntegrity;

    public static final Parcelable.Creator<SafetyNetResponse> CREATOR =
            new Parcelable.Creator<SafetyNetResponse>() {
                public SafetyNetResponse createFromParcel(Parcel in) {
                    return new SafetyNetResponse(in);
                }

                public SafetyNetResponse[] newArray(int size) {
                    return new SafetyNetResponse[size];
                }
            };

    private SafetyNetResponse(String nonce, long timestampMs, String apkPackageName,
            List<String> apkCertificateDigestSha256, String apkDigestSha256,
            boolean ctsProfileMatch, boolean basicIntegrity) {
        this.nonce = nonce;
        this.timestampMs = timestampMs;
        this.apkPackageName = apkPackageName;
        this.apkCertificateDigestSha256 = apkCertificateDigestSha256 != null
                ? apkCertificateDigestSha256 : new ArrayList<String>();
        this.apkDigestSha256 = apkDigestSha256;
        this.ctsProfileMatch = ctsProfileMatch;
        this.basicIntegrity = basicIntegrity;
    }

    /** Reads the fields in the order writeToParcel writes them. */
    protected SafetyNetResponse(Parcel in) {
        nonce = in.readString();
        timestampMs = in.readLong();
        apkPackageName = in.readString();
        List<String> certs = in.createStringArrayList();
        apkCertificateDigestSha256 = certs != null ? certs : new ArrayList<String>();
        apkDigestSha256 = in.readString();
        ctsProfileMatch = in.readByte() != 0;
        basicIntegrity = in.readByte() != 0;
    }

    /**
     * Parses the decoded JWS payload (a JSON object). Returns null when it is not a JSON object.
     * Missing fields read as null, 0, an empty list or false.
     */
    public static SafetyNetResponse parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            List<String> certs = new ArrayList<String>();
            JSONArray arr = o.optJSONArray("apkCertificateDigestSha256");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    certs.add(arr.getString(i));
                }
            }
            return new SafetyNetResponse(
                    str(o, "nonce"), o.optLong("timestampMs", 0L), str(o, "apkPackageName"),
                    certs, str(o, "apkDigestSha256"), o.optBoolean("ctsProfileMatch", false),
                    o.optBoolean("basicIntegrity", false));
        } catch (JSONException e) {
            return null;
        }
    }

    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key, null);
    }

    public String getNonce() { return nonce; }
    public long getTimestampMs() { return timestampMs; }
    public String getApkPackageName() { return apkPackageName; }
    public List<String> getApkCertificateDigestSha256() { return apkCertificateDigestSha256; }
    public String getApkDigestSha256() { return apkDigestSha256; }
    public boolean isCtsProfileMatch() { return ctsProfileMatch; }
    public boolean isBasicIntegrity() { return basicIntegrity; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nonce);
        dest.writeLong(timestampMs);
        dest.writeString(apkPackageName);
        dest.writeStringList(apkCertificateDigestSha256);
        dest.writeString(apkDigestSha256);
        dest.writeByte((byte) (ctsProfileMatch ? 1 : 0));
        dest.writeByte((byte) (basicIntegrity ? 1 : 0));
    }
}
