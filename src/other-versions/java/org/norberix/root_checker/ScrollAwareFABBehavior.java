/*
 * Hides a floating action button while content is scrolled down and shows it again on scrolling
 * up, as a CoordinatorLayout behaviour. CoordinatorLayout first asks onStartNestedScroll whether
 * to follow a nested scroll, and only vertical ones are accepted. Each later scroll step reaches
 * onNestedScroll, which compares the consumed vertical distance with the button's current
 * visibility to pick hide or show.
 */
package org.norberix.root_checker;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {
  private static final String TAG = "ScrollAwareFABBehavior";

  public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
    // Turns on the base behaviour's own automatic hiding, which works alongside the scroll-driven
    // hiding below.
    setAutoHideEnabled(true);
  }

  @Override
  public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                             @NonNull FloatingActionButton child,
                             @NonNull View target, int dxConsumed, int dyConsumed,
                             int dxUnconsumed, int dyUnconsumed) {
    super.onNestedScroll(
        coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

    // A positive dyConsumed means the content moved toward its end. The visibility check keeps a
    // hide from being started again on a button that is already hidden.
    if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
      child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
        @Override
        public void onHidden(FloatingActionButton fab) {
          super.onHidden(fab);
          // The hide animation leaves the view GONE. Switching it to INVISIBLE is what lets the
          // show branch below match on View.INVISIBLE, so the button can come back on an upward
          // scroll.
          fab.setVisibility(View.INVISIBLE);
        }
      });
    } else if (dyConsumed < 0 && child.getVisibility() == View.INVISIBLE) {
      child.show();
    }
  }

  @Override
  public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                     @NonNull FloatingActionButton child,
                                     @NonNull View directTargetChild, @NonNull View target,
                                     int nestedScrollAxes) {
    // The test is equality, so a scroll that reports both axes is rejected as well as a purely
    // horizontal one.
    return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
  }
}
