/*
 * A FrameLayout subclass with no behaviour of its own. Each of its four constructors passes its
 * arguments straight to the matching FrameLayout constructor, so it can be built from code or
 * inflated from XML, with or without a default style.
 */
package org.norberix.root_checker;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediatedAd extends FrameLayout {
  public MediatedAd(Context context) {
    super(context);
  }

  public MediatedAd(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MediatedAd(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * The four-argument FrameLayout constructor exists only from API 21, so this overload may be
   * called only on Lollipop or later.
   */
  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public MediatedAd(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }
}
