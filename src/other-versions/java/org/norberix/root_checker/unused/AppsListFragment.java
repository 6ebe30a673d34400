/*
 * Inflates the build info card layout and, while building the view, logs every installed
 * application with the permissions it requests. The fragment instance is retained across activity
 * re-creation. A long press on the card shows a snackbar. The static bold helper wraps text in one
 * bold span spread over all of it.
 */
package org.norberix.root_checker.unused;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import org.norberix.root_checker.BaseFragment;
import org.norberix.root_checker.MyLog;
import org.norberix.root_checker.R;
import org.norberix.root_checker.utils.Helper;

public class AppsListFragment extends BaseFragment {
  private static final String TAG = "BUILD_INFO_FRAGMENT";
  private String buildInfo;
  private ClipboardManager mClipboardManager;

  /**
   * For example, bold("ab", "c") returns "abc" with one bold span from 0 to 3.
   */
  public static CharSequence bold(CharSequence... text) {
    return apply(text, new StyleSpan(android.graphics.Typeface.BOLD));
  }

  /**
   * Spans are opened at 0 before appending and closed over the full length after, so each span
   * covers every appended piece.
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
      text.setSpan(span, 0, 0, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }
  }

  private static void closeTags(Spannable text, Object[] spans) {
    int len = text.length();
    for (Object span : spans) {
      if (len > 0) {
        text.setSpan(span, 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      } else {
        text.removeSpan(span);
      }
    }
  }

  /**
   * Runs on the calling thread. It queries the package manager once for the full list, then once
   * per app for its requested permissions, so its cost grows with the number of installed apps.
   */
  private void getApps() {
    PackageManager packageManager = getActivity().getPackageManager();
    // GET_META_DATA asks for each ApplicationInfo's metaData bundle to be filled in as well.
    List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

    PackageInfo packageInfo;
    ApplicationInfo app = apps.get(0);
    for (ApplicationInfo applicationInfo : apps) {
      MyLog.INSTANCE.d("test", "App: " + applicationInfo.name + " Package: " + applicationInfo.packageName);
      try {
        // A second lookup is needed because ApplicationInfo carries no permission list;
        // GET_PERMISSIONS fills requestedPermissions.
        packageInfo =
            packageManager.getPackageInfo(applicationInfo.packageName,
                PackageManager.GET_PERMISSIONS);

        // Get Permissions
        String[] requestedPermissions = packageInfo.requestedPermissions;

        // requestedPermissions is null for a package that requests none, so that case logs
        // nothing.
        if (requestedPermissions != null) {
          for (String aRequestedPermission : requestedPermissions) {
            MyLog.INSTANCE.d("test", aRequestedPermission);
          }
        }

      } catch (PackageManager.NameNotFoundException e) {
        // A package can be uninstalled between the list query and this lookup; that app is then
        // skipped and the loop goes on.
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment object and its fields survive activity re-creation, such as rotation; only its
    // view is rebuilt.
    setRetainInstance(true);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.build_info, container, false);
    mClipboardManager =
        (ClipboardManager) getActivity().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);

    CardView cv = (CardView) view.findViewById(R.id.buildCardView);
    cv.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        Snackbar.make(v, "Copied to clipboard", Snackbar.LENGTH_LONG)
            .setAction("Action", null).show();

        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
      }
    });
    Helper.getInfoItems();
    LinearLayout infoList = (LinearLayout) view.findViewById(R.id.rootInfoLayout);
    // getApps runs before the view is returned, so the layout appears only after every app has
    // been logged.
    getApps();
    return view;
  }

  @Override
  public void onFabClicked() {
  }

}
