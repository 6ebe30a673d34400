package org.norberix.rootchecker;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import org.norberix.root_checker_pro.R;

public final class AdViewHider {
    /**
     * Hides v's adView child as GONE, taking no layout space. That child must exist and be a
     * MediatedAd.
     */
    public AdViewHider(View v, String adUnitId) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(adUnitId, "adUnitId");
        ((MediatedAd) v.findViewById(R.id.adView)).setVisibility(View.GONE);
    }
}
