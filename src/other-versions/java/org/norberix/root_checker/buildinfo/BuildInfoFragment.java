/*
 * Shows device build details as label/value rows in a card and lets the user copy or share them as
 * text. onCreateView inflates one row per Item from Helper.getInfoItems into the card's
 * LinearLayout. It also wires a long press on the card and a tap on its overflow button; the tap
 * opens a popup whose item, like the long press, leads to copyToClipBoard. getBuildInfo turns the
 * same items into plain text for the clipboard and for the share chooser opened from the floating
 * button. onCreate must run before onCreateView, which uses the PerfCounter it creates, and
 * onAttach must run before share, which uses the stored activity.
 */
package org.norberix.root_checker.buildinfo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ShareCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.norberix.root_checker.BaseFragment;
import org.norberix.root_checker.Item;
import org.norberix.root_checker.MyLog;
import org.norberix.root_checker.R;
import org.norberix.root_checker.utils.Helper;
import org.norberix.root_checker.utils.PerfCounter;
import org.norberix.root_checker.utils.Utils;

public class BuildInfoFragment extends BaseFragment implements View.OnClickListener {
  private static final String TAG = "BUILD_INFO_FRAGMENT";
  /**
   * Set in onAttach only when the context is an Activity, and stays null otherwise; share hands it
   * to ShareCompat.
   */
  private Activity mActivity;
  private PerfCounter mPerfCounter;
  private ClipboardManager mClipboardManager;

  public BuildInfoFragment() {
    MyLog.INSTANCE.d(TAG, "constructor");
  }

  /**
   * Joins the pieces into one sequence with a single bold span over all of it; for example,
   * bold("A", "bc") gives "Abc" with bold covering indices 0 to 3.
   */
  public static CharSequence bold(CharSequence... text) {
    return apply(text, new StyleSpan(android.graphics.Typeface.BOLD));
  }

  /**
   * Each span is first placed at position 0, then re-set over the final length once all text is
   * appended, so every span ends up covering the whole result.
   */
  private static CharSequence apply(CharSequence[] text, Object... spans) {
    SpannableStringBuilder builder = new SpannableStringBuilder();
    openTags(builder, spans);
    for (CharSequence item : text) {
      builder.append(item);
    }
    closeTags(builder, spans);
    return builder;
  }

  private static void openTags(Spannable text, Object[] spans) {
    for (Object span : spans) {
      // A zero-length span at 0 only marks the start; closeTags later sets its real range.
      text.setSpan(span, 0, 0, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }
  }

  private static void closeTags(Spannable text, Object[] spans) {
    // If no text was appended, each span is removed rather than left empty at 0. Otherwise setSpan
    // on a span that is already attached moves it to cover 0 to len.
    int len = text.length();
    for (Object span : spans) {
      if (len > 0) {
        text.setSpan(span, 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      } else {
        text.removeSpan(span);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The counter is created before super.onCreate, so its elapsed times include the base class's
    // onCreate work. onCreateView relies on it being non-null.
    mPerfCounter = new PerfCounter(TAG);
    super.onCreate(savedInstanceState);
    mPerfCounter.printElapsed("onCreate after super");
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mPerfCounter.printElapsed("oncreateview start");
    // attachToRoot is false because the fragment manager adds the returned view itself.
    View view = inflater.inflate(R.layout.build_info, container, false);

    CardView cv = view.findViewById(R.id.buildCardView);
    cv.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // The card's id is one that copyToClipBoard handles, so a long press here is always
        // consumed.
        return copyToClipBoard(v);
      }
    });
    ArrayList<Item> infoItems = Helper.getInfoItems();
    LinearLayout infoList = view.findViewById(R.id.buildInfoLayout);
    TextView labelTextView;
    TextView valueTextView;
    mPerfCounter.printElapsed("oncreateview before foreach");
    for (Item item : infoItems) {
      // Rows are inflated with no parent, so the layout parameters on the row's root in XML are
      // not applied, and addView gives the row the LinearLayout defaults.
      View v = inflater.inflate(R.layout.list_item, null);
      labelTextView = v.findViewById(R.id.labelTextView);
      labelTextView.setText(item.getLabel());


      valueTextView = v.findViewById(R.id.valueTextView);
      valueTextView.setText(item.getValue());

      infoList.addView(v);
    }
    setOnClickListeners(view);
    mPerfCounter.printElapsed("oncreateview after Foreach");
    return view;
  }

  @Override
  public void onFabClicked() {
    share();
    MyLog.INSTANCE.d(TAG, "FAB CLICKED");
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    MyLog.INSTANCE.d(TAG, "onAttach");
    if (context instanceof Activity) {
      mActivity = (Activity) context;
      MyLog.INSTANCE.d(TAG, "activity non null");
    }
  }

  /**
   * The shared text is the build report, a newline, then the app name and its link; the subject is
   * the app name alone.
   */
  private void share() {
    ShareCompat.IntentBuilder.from(mActivity)
        .setText(getBuildInfo() + "\n" + Utils.getAppName() + " " + Utils.getAppLink(getActivity()))
        .setSubject(Utils.getAppName())
        .setType("text/*")
        .startChooser();
  }

  /**
   * Prepares build information string for user, skipping items without a value.
   * @return each label padded to 15 characters, followed by its value on an indented line
   */
  public String getBuildInfo() {
    ArrayList<Item> infoItems = Helper.getInfoItems();
    StringBuilder stringBuilder = new StringBuilder();
    for (Item item : infoItems) {
      if(item.getValue() != null && !item.getValue().isEmpty()){
        // %1$-15s left-justifies the label in 15 columns, and %n is the platform line separator.
        // For example, label "Model" with value "X1" gives "Model", ten spaces, a space, a
        // newline, a tab, a space, "X1", a space and a newline.
        stringBuilder.append(String.format("%1$-15s %n\t %2$s %n", item.getLabel(), item.getValue()));

      }
    }
    return stringBuilder.toString();
  }

  public void showCardPopup(final View v) {
    PopupMenu popup = new PopupMenu(getActivity(), v);
    popup.inflate(R.menu.card_options);
    popup.show();
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // The choice is made on the anchor's id rather than on the chosen menu item, so any item
        // in the popup copies the build info.
        return copyToClipBoard(v);
      }
    });
  }

  boolean copyToClipBoard(View v) {
    boolean copied = false;
    // Only the card and its overflow button are handled; any other view leaves the clipboard
    // untouched and returns false.
    switch (v.getId()) {
      case R.id.buildCardView:
      case R.id.build_overflow_menu:
        String buildInfo = getBuildInfo();
        // getActivity() must be non-null here, so this works only while the fragment is attached.
        ClipboardManager clipboard = (ClipboardManager) getActivity().getApplication()
            .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("simple text", buildInfo);
        clipboard.setPrimaryClip(clip);
        Snackbar.make(v, "Copied to clipboard", Snackbar.LENGTH_LONG)
            .setAction("Action", null).show();
        copied = true;
        break;
    }
    return copied;
  }

  private void setOnClickListeners(View v) {
    // Only the overflow button is routed to onClick; the card has just the long-press listener.
    v.findViewById(R.id.build_overflow_menu).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.build_overflow_menu:
        showCardPopup(v);
        break;
    }
  }
}
