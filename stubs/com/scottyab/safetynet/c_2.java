// Stand-in written for this project: replaces a SafetyNet helper library that is not available
// from a package registry. It holds only the members the program calls.
package com.scottyab.safetynet;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.List;

/**
 * Request state of one SafetyNet attestation, and the listeners that validate its answer. The
 * caller fills the fields, sends the request itself and attaches c(this) and d(this).
 */
public class c_2 {
    /** Error codes handed to b_2.a(int, String). */
    static final int ERROR_PLAY_SERVICES_UPDATE = 2;   // ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
    static final int ERROR_REQUEST_FAILED = 999;       // any other failure of the request
    static final int ERROR_UNREADABLE_RESPONSE = 1000; // request succeeded, JWS could not be read
    static final int ERROR_REQUEST_MISMATCH = 1001;    // nonce, package name or timestamp differ
    static final int ERROR_APP_MISMATCH = 1002;        // certificate or APK digests differ

    /** How far the payload timestamp may be from the request time. */
    static final long MAX_TIMESTAMP_DIFF_MS = 10 * 60 * 1000L;

    public static final String l = "SafetyNetHelper";

    public final SecureRandom a = new SecureRandom();
    public byte[] b;
    public long c_4;
    public String d_3;
    public List<String> e;
    public String f;
    public b_2 g_3;
    public SafetyNetResponse h;
    public boolean i;
    public Context j;
    public String k;

    /** Receives the outcome of one request. */
    public interface b_2 {
        void a(int code, String message);

        void a(boolean ctsProfileMatch, boolean basicIntegrity);
    }

    public c_2(String apiKey) {
        k = apiKey;
    }

    /** Starts a new request: keeps the context and forgets the previous response. */
    public void a(Context context) {
        j = context;
        h = null;
    }

    /** Hands a failed request to the callback: code 2 if Play services needs an update, else 999. */
    public static OnFailureListener c(final c_2 client) {
        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                int code = (e instanceof ApiException
                        && ((ApiException) e).getStatusCode()
                                == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
                        ? ERROR_PLAY_SERVICES_UPDATE : ERROR_REQUEST_FAILED;
                String message = e != null && e.getMessage() != null ? e.getMessage() : "";
                client.fail(code, message);
            }
        };
    }

    /** Reads and validates the JWS of a successful request, then reports the verdict or an error. */
    public static OnSuccessListener<SafetyNetApi.AttestationResponse> d(final c_2 client) {
        return new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
            @Override
            public void onSuccess(SafetyNetApi.AttestationResponse response) {
                client.handleJws(response != null ? response.getJwsResult() : null);
            }
        };
    }

    /** Decodes the JWS payload, validates it against the request and reports the outcome. */
    void handleJws(String jws) {
        SafetyNetResponse response = null;
        String problem = null;
        if (jws == null || jws.isEmpty()) {
            problem = "empty JWS result";
        } else {
            String[] parts = jws.split("\\.", -1);
            if (parts.length != 3 || parts[1].isEmpty()) {
                problem = "JWS is not header.payload.signature";
            } else {
                String json = null;
                // Android's decoder skips characters outside the alphabet, so check them first.
                if (parts[1].matches("[A-Za-z0-9_-]+={0,2}")) {
                    try {
                        json = new String(Base64.decode(parts[1], Base64.URL_SAFE),
                                Charset.forName("UTF-8"));
                    } catch (IllegalArgumentException ex) {
                        json = null;
                    }
                }
                if (json == null) {
                    problem = "bad Base64 in JWS payload";
                }
                if (json != null) {
                    response = SafetyNetResponse.parse(json);
                    if (response == null) {
                        problem = "bad JSON in JWS payload";
                    }
                }
            }
        }
        if (response == null) {
            fail(ERROR_UNREADABLE_RESPONSE, problem);
            return;
        }
        String mismatch = requestMismatch(response);
        if (mismatch != null) {
            fail(ERROR_REQUEST_MISMATCH, mismatch);
            return;
        }
        mismatch = appMismatch(response);
        if (mismatch != null) {
            fail(ERROR_APP_MISMATCH, mismatch);
            return;
        }
        h = response;
        i = false;
        if (g_3 != null) {
            g_3.a(response.isCtsProfileMatch(), response.isBasicIntegrity());
        }
    }

    /** Null if the payload answers this request (nonce, package, time), else what differs. */
    String requestMismatch(SafetyNetResponse r) {
        String expectedNonce = b != null ? Base64.encodeToString(b, Base64.NO_WRAP) : null;
        String nonce = r.getNonce() != null ? r.getNonce().trim() : null;
        if (expectedNonce == null || !expectedNonce.equals(nonce)) {
            return "nonce mismatch";
        }
        if (d_3 == null || !d_3.equals(r.getApkPackageName())) {
            return "package name mismatch: " + r.getApkPackageName();
        }
        if (Math.abs(r.getTimestampMs() - c_4) > MAX_TIMESTAMP_DIFF_MS) {
            return "timestamp too far from request time";
        }
        return null;
    }

    /** Null if the payload describes this app (signing certificates, APK), else what differs. */
    String appMismatch(SafetyNetResponse r) {
        HashSet<String> expected = new HashSet<String>();
        if (e != null) {
            expected.addAll(e);
        }
        if (!expected.equals(new HashSet<String>(r.getApkCertificateDigestSha256()))) {
            return "apk certificate digest mismatch";
        }
        if (f != null && !f.equals(r.getApkDigestSha256())) {
            return "apk digest mismatch";
        }
        return null;
    }

    private void fail(int code, String message) {
        i = false;
        if (g_3 != null) {
            g_3.a(code, message != null ? message : "");
        }
    }
}
