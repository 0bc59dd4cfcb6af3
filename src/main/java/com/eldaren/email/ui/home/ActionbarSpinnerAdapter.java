/*
 * Supplies the action bar spinner with four fixed mail categories, built once in this order: all,
 * unread, starred and attachments. getView draws the collapsed row with a title, an optional
 * subtitle and an unread count, ellipsizing the title to fit a width budget. getDropDownView draws
 * each dropdown row with a title and an icon. updateAllCategory and setUnreadCount edit items in
 * place and look them up by ListCategory value, so those values must match the build order.
 */
package com.eldaren.email.ui.home;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.ui.list.ListCategory;
import com.eldaren.email.utils.email.UiUtilities;

import java.util.ArrayList;
import java.util.List;

public class ActionbarSpinnerAdapter extends BaseAdapter {
  private List<CategoryMenuItem> categoryItems;
  private LayoutInflater inflater;
  /**
   * Set by the first call to updateAllCategory and never cleared.
   */
  private boolean customized;
  private Activity activity;

  public ActionbarSpinnerAdapter(Activity activity) {
    this.activity = activity;
    this.inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
    buildCategoryItems();
  }

  private void buildCategoryItems() {
    categoryItems = new ArrayList<>();
    categoryItems.add(new CategoryMenuItem(this, ListCategory.ALL_LIST, activity.getString(R.string.all_emails), R.drawable.ic_home_mail));
    categoryItems.add(new CategoryMenuItem(this, ListCategory.UNREAD_LIST, activity.getString(R.string.unread), R.drawable.ic_home_unread));
    categoryItems.add(new CategoryMenuItem(this, ListCategory.STAR_LIST, activity.getString(R.string.starred), R.drawable.ic_home_star));
    categoryItems.add(new CategoryMenuItem(this, ListCategory.ATTACHMENT_LIST, activity.getString(R.string.attachments), R.drawable.ic_home_attachment));
  }

  @Override
  public int getCount() {
    return categoryItems.size();
  }

  @Override
  public Object getItem(int id) {
    return categoryItems.get(id);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    // Dropdown rows use their own layout and fill only the title and icon, so their holders never
    // get subtitle or count views.
    ViewHolder holder;
    if (convertView == null) {
      convertView = this.inflater.inflate(R.layout.item_home_dropdown_menu, parent, false);
      holder = new ViewHolder();
      holder.titleView = (TextView) convertView.findViewById(2131755249);
      holder.iconView = (ImageView) convertView.findViewById(R.id.menu_icon);
      convertView.setTag(holder);
    } else {
      holder = ((ViewHolder) convertView.getTag());
    }
    CategoryMenuItem menuItem = (CategoryMenuItem) getItem(position);
    holder.titleView.setText(menuItem.title);
    holder.iconView.setImageResource(menuItem.iconResId);
    return convertView;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.item_home_actionbar_menu, parent, false);
      holder = new ViewHolder();
      holder.titleView = (TextView) convertView.findViewById(2131755250);
      holder.subtitleView = (TextView) convertView.findViewById(R.id.menu_subtext);
      holder.countView = (TextView) convertView.findViewById(R.id.menu_count_text);
      // The width budget is computed once per inflated row: the All emails title, plus the widest
      // count text "(999)", plus 6dp. For example, a 120px title, a 40px count and 18px of padding
      // give a budget of 178px.
      holder.maxWidth = holder.titleView.getPaint().measureText(activity.getString(R.string.all_emails))
          + holder.countView.getPaint().measureText("(999)")
          + UiUtilities.dpToPx(activity, 6.0f);
      convertView.setTag(holder);
    } else {
      holder = ((ViewHolder) convertView.getTag());
    }
    CategoryMenuItem item = (CategoryMenuItem) getItem(position);
    float titleWidth = holder.titleView.getPaint().measureText(item.title);
    if (TextUtils.isEmpty(item.subtitle)) {
      holder.subtitleView.setVisibility(8);
    } else {
      holder.subtitleView.setText(item.subtitle);
      holder.subtitleView.setVisibility(0);
      float subtitleWidth = holder.subtitleView.getPaint().measureText(item.subtitle);
      // A subtitle wider than the budget is capped to it; adding 0.5 before the int cast rounds to
      // the nearest pixel, so 150.6 becomes 151.
      if (!(holder.maxWidth > subtitleWidth)) {
        subtitleWidth = holder.maxWidth;
      }
      holder.subtitleView.setWidth((int) (0.5f + subtitleWidth));
    }
    // With no count, the title may use the whole budget and is ellipsized at the end when it is
    // longer.
    if (item.count == 0) {
      holder.countView.setVisibility(8);
      if (!(holder.maxWidth > titleWidth)) {
        titleWidth = holder.maxWidth;
      }
      CharSequence title = TextUtils.ellipsize(item.title, holder.titleView.getPaint(), titleWidth, TextUtils.TruncateAt.END);
      holder.titleView.setText(title);
    } else {
      holder.countView.setText("(" + item.count + ")");
      holder.countView.setVisibility(0);
      float countWidth = holder.countView.getPaint().measureText("(" + item.count + ")");
      // The count text takes its share first: with a 178px budget and "(12)" at 36px, the title
      // gets at most 142px, or its own width if that is narrower.
      float min = holder.maxWidth - countWidth;
      if (min > titleWidth) {
        min = titleWidth;
      }
      CharSequence title = TextUtils.ellipsize(item.title, holder.titleView.getPaint(), min, TextUtils.TruncateAt.END);
      holder.titleView.setText(title);
    }
    return convertView;
  }

  public void updateAllCategory(String title, String subtitle) {
    customized = true;
    CategoryMenuItem category = (CategoryMenuItem) getItem(ListCategory.ALL_LIST.getValue());
    // Notifies only when the title or subtitle actually changes, but marks the adapter customized
    // on every call.
    if (!TextUtils.equals(category.title, title) || !TextUtils.equals(category.subtitle, subtitle)) {
      category.title = title;
      category.subtitle = subtitle;
      notifyDataSetChanged();
    }
  }

  public boolean isCustomized() {
    return customized;
  }

  /**
   * Counts above 999 are clamped to match the "(999)" width reserved in getView, and the same
   * value goes to both the All and Unread items. Passing refresh as false updates the items
   * without notifying, so the new count appears at the next redraw.
   */
  public void setUnreadCount(int count, boolean refresh) {
    CategoryMenuItem category = (CategoryMenuItem) getItem(ListCategory.ALL_LIST.getValue());
    if (count > 999) {
      count = 999;
    }
    if (count != category.count) {
      category.count = count;
      ((CategoryMenuItem) getItem(ListCategory.UNREAD_LIST.getValue())).count = count;
      if (refresh) {
        notifyDataSetChanged();
      }
    }
  }

  public static class CategoryMenuItem {
    public ListCategory category;
    public int count;
    public int iconResId;
    public String subtitle;
    public String title;
    final ActionbarSpinnerAdapter owner;

    public CategoryMenuItem(ActionbarSpinnerAdapter adapter,
                            ListCategory category,
                            String title,
                            int iconResId) {
      this.owner = adapter;
      this.category = category;
      this.title = title;
      this.iconResId = iconResId;
      // The subtitle starts empty, so getView hides it until updateAllCategory sets one.
      this.subtitle = "";
      this.count = 0;
    }
  }

  /**
   * Caches a row's views in its convertView tag; maxWidth is filled only for collapsed rows.
   */
  static class ViewHolder {
    TextView countView;
    ImageView iconView;
    float maxWidth;
    TextView subtitleView;
    TextView titleView;
  }
}
