/*
 * A plain FrameLayout that can be built from XML attributes and adds no behavior.
 */
package org.norberix.rootchecker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediatedAd extends FrameLayout {
    public MediatedAd(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
