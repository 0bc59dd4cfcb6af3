/*
 * Backs the action-bar dropdown that picks the home list filter. The constructor builds four fixed
 * entries: all, unread, starred and attachments. getDropDownView draws an icon and title for each
 * entry in the open list. getView draws the collapsed title of the chosen entry, with an optional
 * subtitle and unread count, ellipsized to a width budget based on the inbox label. updateSummary
 * and updateUnreadCount change the entries in place and notify the list.
 */
package com.eldaren.email.ui.home;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.list.ListType;
import com.eldaren.email.attachment.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeDropdownAdapter extends BaseAdapter {

    /**
     * Each value equals the entry's index in items as built by initItems; updateSummary and
     * updateUnreadCount use getValue as a list index, so reordering initItems would break them.
     */
    public enum DropdownListType {
        ALL_LIST(0),
        UNREAD_LIST(1),
        STAR_LIST(2),
        ATTACHMENT_LIST(3);

        private int value;
        private DropdownListType(int value) {
            this.value = value;
        }

        public int getValue(){
            return value;
        }

        /**
         * Any ListType other than these four falls back to ALL_LIST; a null type throws a
         * NullPointerException at the switch.
         */
        public static DropdownListType fromListType(ListType type) {
            DropdownListType dropdownType;
            switch (type) {
                case ALL_LIST:
                    dropdownType = ALL_LIST;
                    break;
                case UNREAD_LIST:
                    dropdownType = UNREAD_LIST;
                    break;
                case STAR_LIST:
                    dropdownType = STAR_LIST;
                    break;
                case ATTACHMENT_LIST:
                    dropdownType = ATTACHMENT_LIST;
                    break;
                default:
                    dropdownType = ALL_LIST;
                    break;
            }
            return dropdownType;
        }

        /**
         * Each of the four constants maps to the ListType of the same name; the default branch is
         * reached by none of them.
         */
        public static ListType toListType(DropdownListType type) {
            ListType listType;
            switch (type) {
                case ALL_LIST:
                    listType = ListType.ALL_LIST;
                    break;
                case UNREAD_LIST:
                    listType = ListType.UNREAD_LIST;
                    break;
                case STAR_LIST:
                    listType = ListType.STAR_LIST;
                    break;
                case ATTACHMENT_LIST:
                    listType = ListType.ATTACHMENT_LIST;
                    break;
                default:
                    listType = ListType.ALL_LIST;
                    break;
            }
            return listType;
        }
    }

    /**
     * Mutable, and updated in place by updateSummary and updateUnreadCount. The subtitle starts
     * empty and unreadCount at 0, so getView hides both until they are updated.
     */
    public class DropdownItem {
        public DropdownListType type;
        public String title;
        public String subtitle;
        public int unreadCount;
        public int iconRes;
        public DropdownItem(DropdownListType type, String title, int iconRes) {
            this.type = type;
            this.title = title;
            this.iconRes = iconRes;
            this.subtitle = "";
            unreadCount = 0;
        }
    }

    private Activity activity;
    private LayoutInflater inflater;
    private List<DropdownItem> items;
    /**
     * Set by the first updateSummary call even if nothing changed, and never cleared.
     */
    private boolean summaryLoaded;

    public HomeDropdownAdapter(Activity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initItems();
    }

    private void initItems() {
        items = new ArrayList<DropdownItem>();
        items.add(new DropdownItem(DropdownListType.ALL_LIST, activity.getString(R.string.account_folder_list_summary_inbox), R.drawable.ic_dropdown_box));
        items.add(new DropdownItem(DropdownListType.UNREAD_LIST, activity.getString(R.string.actionbar_dropdown_menu_unread), R.drawable.ic_dropdown_unread));
        items.add(new DropdownItem(DropdownListType.STAR_LIST, activity.getString(R.string.actionbar_dropdown_menu_favorite), R.drawable.ic_dropdown_flag));
        items.add(new DropdownItem(DropdownListType.ATTACHMENT_LIST, activity.getString(R.string.actionbar_dropdown_menu_attachment), R.drawable.ic_dropdown_attachment));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only title and icon are drawn in the open list; subtitle and unread count appear only in
     * getView's collapsed title.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        DropdownViewHolder holder;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.actionbar_dropdown_item, parent, false);
            holder = new DropdownViewHolder();
            holder.titleText = (TextView)convertView.findViewById(R.id.actionbar_dropdown_text);
            holder.iconImage = (ImageView)convertView.findViewById(R.id.actionbar_dropdown_image);
            convertView.setTag(holder);
        } else {
            holder = (DropdownViewHolder) convertView.getTag();
        }

        DropdownItem item = (DropdownItem) getItem(position);
        holder.titleText.setText(item.title);
        holder.iconImage.setImageResource(item.iconRes);
        return convertView;
    }

    // Title view shown in the action bar for the selected entry
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DropdownViewHolder holder;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.actionbar_dropdown_title, parent, false);
            holder = new DropdownViewHolder();
            holder.titleText = (TextView)convertView.findViewById(R.id.actionbar_home_title_txv);
            holder.subtitleText = (TextView)convertView.findViewById(R.id.actionbar_home_subtitle_txv);
            holder.unreadText = (TextView)convertView.findViewById(R.id.actionbar_unread_txv);
            // The width budget, computed once per inflated view, is the inbox label width plus the
            // width of "(999)" plus 6dp. For example, 60px + 30px + 12px (6dp at density 2) gives
            // 102px.
            holder.titleMaxWidth = holder.titleText.getPaint().measureText(activity.getString(R.string.account_folder_list_summary_inbox))
                    + holder.unreadText.getPaint().measureText("(999)")
                    + ViewUtils.dpToPx(activity, 6.0f);
            convertView.setTag(holder);
        } else {
            holder = (DropdownViewHolder) convertView.getTag();
        }

        DropdownItem item = (DropdownItem) getItem(position);
        // The title's natural width, used so a title narrower than the budget is never cut.
        float titleWidth = holder.titleText.getPaint().measureText(item.title);
        if(TextUtils.isEmpty(item.subtitle)) {
            holder.subtitleText.setVisibility(View.GONE);
        } else {
            holder.subtitleText.setText(item.subtitle);
            holder.subtitleText.setVisibility(View.VISIBLE);
            float subtitleWidth = holder.subtitleText.getPaint().measureText(item.subtitle);
            // The subtitle is sized to the smaller of its own width and the budget, rounded to the
            // nearest pixel.
            float maxWidth = holder.titleMaxWidth > subtitleWidth ? subtitleWidth : holder.titleMaxWidth;
            holder.subtitleText.setWidth((int) (maxWidth + 0.5f));
        }

        if(item.unreadCount == 0) {
            holder.unreadText.setVisibility(View.GONE);
            // With no count, the title may use the whole budget. With a 102px budget, an 80px
            // title stays whole and a 120px one is ellipsized at the end.
            float finalTitleMaxWidth = holder.titleMaxWidth > titleWidth ? titleWidth : holder.titleMaxWidth;
            CharSequence finalTitle = TextUtils.ellipsize(item.title,
                    holder.titleText.getPaint(),
                    finalTitleMaxWidth,
                    TextUtils.TruncateAt.END);
            holder.titleText.setText(finalTitle);
        } else {
            holder.unreadText.setText("(" + item.unreadCount + ")");
            holder.unreadText.setVisibility(View.VISIBLE);
            float unreadTxtWidth = holder.unreadText.getPaint().measureText("(" + item.unreadCount + ")");
            // The count's own width comes out of the budget. With a 102px budget, "(5)" at 18px
            // leaves 84px, so a 90px title gets ellipsized.
            float titleMaxWidth = holder.titleMaxWidth - unreadTxtWidth;
            float finalTitleMaxWidth = titleMaxWidth > titleWidth ? titleWidth : titleMaxWidth;
            CharSequence finalTitle = TextUtils.ellipsize(item.title,
                    holder.titleText.getPaint(),
                    finalTitleMaxWidth,
                    TextUtils.TruncateAt.END);
            holder.titleText.setText(finalTitle);
        }
        return convertView;
    }

    public void updateSummary(String title, String subtitle) {
        summaryLoaded = true;
        DropdownItem item = (DropdownItem) getItem(DropdownListType.ALL_LIST.getValue());
        // TextUtils.equals treats two nulls as equal, so repeating the same title and subtitle
        // doesn't trigger a redraw.
        if(!TextUtils.equals(item.title, title) || !TextUtils.equals(item.subtitle, subtitle)) {
            item.title = title;
            item.subtitle = subtitle;
            notifyDataSetChanged();
        }

    }

    public boolean isSummaryLoaded() {
        return summaryLoaded;
    }

    public void updateUnreadCount(int unreadCount, boolean needRefresh) {
        DropdownItem item = (DropdownItem) getItem(DropdownListType.ALL_LIST.getValue());
        // Capped to 999 so the count never needs more room than the "(999)" reserved in
        // titleMaxWidth; 1500 shows as (999).
        if(unreadCount > 999) {
            unreadCount = 999;
        }

        // Only the all-list count is compared, but both the all and unread entries receive the new
        // value. With needRefresh false the change stays silent until the next redraw.
        if(unreadCount != item.unreadCount) {
            item.unreadCount = unreadCount;
            item = (DropdownItem) getItem(DropdownListType.UNREAD_LIST.getValue());
            item.unreadCount = unreadCount;

            if(needRefresh) {
                notifyDataSetChanged();
            }
        }
    }

    static class DropdownViewHolder {
        TextView titleText;
        TextView subtitleText;
        TextView unreadText;
        /**
         * Cached budget from the view's creation, reused every time the view is recycled.
         */
        float titleMaxWidth;
        ImageView iconImage;
    }
}
