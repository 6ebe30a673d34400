/*
 * Coordinator behavior that hides a floating action button while content scrolls down and shows it
 * again when content scrolls up. onStartNestedScroll accepts a scroll only when its axes are
 * exactly vertical. onNestedScroll then checks the sign of dyConsumed against the button's current
 * visibility.
 */
package org.norberix.rootchecker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {
    private static final String TAG = "ScrollAwareFABBehavior";

    @Override
    public final boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int axes) {
        // Only vertical nested scrolls are accepted.
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    public ScrollAwareFABBehavior(Context context, AttributeSet attributeSet) {
        setAutoHideEnabled(true);
    }

    @Override
    public final void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Scrolling down (positive dy) while VISIBLE hides the button. Scrolling up shows it
        // only if it is INVISIBLE, so a GONE button stays hidden.
        if (dyConsumed <= 0 || child.getVisibility() != View.VISIBLE) {
            if (dyConsumed < 0 && child.getVisibility() == View.INVISIBLE) {
                child.show();
            }
            return;
        }
        child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
            @Override
            public final void onHidden(FloatingActionButton floatingActionButton) {
                super.onHidden(floatingActionButton);
                // Marks the button INVISIBLE once it is hidden, so the upward-scroll branch, which
                // only re-shows INVISIBLE buttons, can bring it back. For example, dyConsumed 12
                // hides it, and a later -5 calls show().
                floatingActionButton.setVisibility(View.INVISIBLE);
            }
        });
    }
}
