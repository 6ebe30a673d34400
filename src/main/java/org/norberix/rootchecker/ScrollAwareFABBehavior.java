package org.norberix.rootchecker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {
    private static final String TAG = "ScrollAwareFABBehavior";

    @Override
    public final boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton view, View view2, View view3, int i) {
        // Only vertical nested scrolls are accepted; 2 is ViewCompat.SCROLL_AXIS_VERTICAL.
        return i == 2;
    }

    public ScrollAwareFABBehavior(Context context, AttributeSet attributeSet) {
        setAutoHideEnabled(true);
    }

    @Override
    public final void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton view, View view2, int i, int i2, int i3, int i4) {
        FloatingActionButton floatingActionButton = (FloatingActionButton) view;
        super.onNestedScroll(coordinatorLayout, floatingActionButton, view2, i, i2, i3, i4);
        // Scrolling down (positive dy) while VISIBLE (0) hides the button. Scrolling up shows it
        // only if it is INVISIBLE (4), so a GONE (8) button stays hidden.
        if (i2 <= 0 || floatingActionButton.getVisibility() != 0) {
            if (i2 < 0 && floatingActionButton.getVisibility() == 4) {
                floatingActionButton.show();
            }
            return;
        }
        floatingActionButton.hide(new FloatingActionButton.OnVisibilityChangedListener() {
            @Override
            public final void onHidden(FloatingActionButton floatingActionButton) {
                super.onHidden(floatingActionButton);
                // INVISIBLE rather than GONE, so the scroll-up branch above can show it again.
                floatingActionButton.setVisibility(4);
            }
        });
    }
}
