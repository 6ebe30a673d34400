/*
 * Supplies Item rows to a list widget, one label/value row per entry of the list it was given.
 * getView inflates R.layout.list_item only when no recycled view is offered. It caches the two
 * TextViews in a ViewHolder stored as the view's tag, so recycled rows skip the findViewById
 * lookups.
 */
package org.norberix.root_checker.buildinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.norberix.root_checker.Item;
import org.norberix.root_checker.R;

class BuildInfoListAdapter extends BaseAdapter {

  private final ArrayList<Item> mItems;
  private final LayoutInflater mInflater;

  BuildInfoListAdapter(Context context, ArrayList<Item> infoItems) {
    // The list is stored without copying, and getCount and getView read it on each call.
    this.mItems = infoItems;
    mInflater = (LayoutInflater)
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    return mItems.size();
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = mInflater.inflate(R.layout.list_item,
          parent, false);
      holder.label = (TextView) convertView.findViewById(R.id.labelTextView);
      holder.value = (TextView) convertView.findViewById(R.id.valueTextView);
      convertView.setTag(holder);
    } else {
      // A recycled view always carries the holder set in the branch above, because every view this
      // adapter inflates gets one.
      holder = (ViewHolder) convertView.getTag();
    }

    Item item = mItems.get(position);
    holder.label.setText(item.getLabel());
    holder.value.setText(item.getValue());


    return convertView;
  }

  private static class ViewHolder {
    TextView label;
    TextView value;
  }
}
