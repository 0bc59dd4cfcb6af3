/*
 * Shows three display settings for the home list: sort order, sender or subject on the first line,
 * and a To/Cc icon switch. onCreateView finds the three widgets. onActivityCreated fills the two
 * choice lists and attaches listeners that write each change to AppSettings, and onResume reloads
 * all three from AppSettings each time the screen resumes. The sort order is stored per account
 * and mailbox from the host, while the title and To/Cc setters take no account. Choosing subject
 * on top forces the switch off and disables it.
 */
package com.eldaren.email.ui.home.viewcustom;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.eldaren.himail.R;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.list.info.SortType;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.setting.ListSettingItem;
import com.eldaren.email.widget.setting.NoOpSettingListener;
import com.eldaren.email.widget.setting.SwitchItem;

import java.util.ArrayList;
import java.util.List;

public class ListCustomizeFragment extends BaseFragment<ListCustomizeFragment.ListCustomizeHost>{
    private ListSettingItem sortingItem;
    private ListSettingItem titleItem;
    private SwitchItem showToCcSwitch;

    public ListCustomizeFragment(){
        className = "LCF";
        // Without this the framework does not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View searchView = inflater.inflate(R.layout.list_customize_fragment, parent, false);
        Toolbar toolbar = ViewUtils.findChildView(searchView, R.id.toolbar_view);
        // Installs the layout's own toolbar as the activity's action bar, which
        // onCreateOptionsMenu then titles.
        activity.setToolbar(toolbar);

        sortingItem = ViewUtils.findChildView(searchView, R.id.list_customize_sorting);
        titleItem = ViewUtils.findChildView(searchView, R.id.list_customize_title);
        showToCcSwitch = ViewUtils.findChildView(searchView, R.id.list_customize_show_to_cc);
        return searchView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With no support action bar, the menu and title are left unchanged.
        if (activity.getSupportActionBar() != null) {
            ViewUtils.resetActionBar(activity.getSupportActionBar(), menu);
            activity.getSupportActionBar().setTitle(getContext().getString(R.string.action_customize_list));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final List<SortOption> sortOptions = SortOption.createSortOptions(getContext());
        // Values are list positions 0 to 6, not SortType ordinals; sortTypeAt maps a position
        // back, and onResume needs position and ordinal to match.
        sortingItem.setEntriesAndValues(SortOption.getLabels(sortOptions), SortOption.getIndices(sortOptions));
        sortingItem.setOnSettingItemChangedListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View item) {
                SortType sortType = SortOption.sortTypeAt(sortOptions, sortingItem.getValue());
                AnalyticsTracker.trackEvent(activity, "setting_display_options", "sorting_type_" + sortType.name());
                // Saved for the host's account and mailbox, the same pair onResume reads back.
                AppSettings.getInstance().setSortingType(host.getAccount(), host.getMailbox(), sortType);
            }
        });

        final List<TitleOption> titleOptions = TitleOption.createTitleOptions(getContext());
        titleItem.setEntriesAndValues(TitleOption.getLabels(titleOptions), TitleOption.getValues(titleOptions));
        titleItem.setOnSettingItemChangedListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View item) {
                int value = titleItem.getValue();
                AnalyticsTracker.trackEvent(activity, "setting_display_options", "subect_on_top_" + (value == 1));
                // Value 1 means subject first and 0 sender first, as createTitleOptions defines
                // them.
                boolean subjectOnTop = value == 1;
                AppSettings.getInstance().setShowSubjectFirstLine(subjectOnTop);

                if (subjectOnTop) {
                    // With subject on top the switch shows off and cannot be changed; with sender
                    // back on top it shows the stored To/Cc value again.
                    showToCcSwitch.setValue(false);
                    showToCcSwitch.setEnabled(false);
                } else {
                    showToCcSwitch.setValue(AppSettings.getInstance().isShowToCcIcon());
                    showToCcSwitch.setEnabled(true);
                }
            }
        });

        showToCcSwitch.setOnSettingItemChangeListener(new SwitchItem.NoOpSwitchListener() {
            @Override
            public void onChanged(SwitchItem item) {
                AnalyticsTracker.trackEvent(activity, "setting_display_options", "show_to_cc_" + showToCcSwitch.getValue());
                // Written straight to the To/Cc setting, which takes no account.
                AppSettings.getInstance().setShowToCcIcon(showToCcSwitch.getValue());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The ordinal serves as the list value, which selects the right entry only because
        // createSortOptions puts each type at its ordinal.
        sortingItem.setValue(AppSettings.getInstance().getSortingType(host.getAccount(), host.getMailbox()).ordinal());
        // Applies the same rule as the title listener on every resume, so the widgets match the
        // stored settings.
        if (AppSettings.getInstance().isShowSubjectFirstLine()) {
            titleItem.setValue(1);
            showToCcSwitch.setValue(false);
            showToCcSwitch.setEnabled(false);
        } else {
            titleItem.setValue(0);
            showToCcSwitch.setValue(AppSettings.getInstance().isShowToCcIcon());
            showToCcSwitch.setEnabled(true);
        }
    }

    /**
     * Implemented by HomeCustomizeActivity, whose getters may return null.
     */
    interface ListCustomizeHost{
        Container getAccount();
        Account3 getMailbox();
    }

    /**
     * Pairs a SortType with its label; the static helpers build the list and derive the labels,
     * the positions and the type at a position.
     */
    private static class SortOption{
        private SortType sortType;
        private String label;

        private SortOption(SortType sortType, String label){
            this.sortType = sortType;
            this.label = label;
        }

        private static List<SortOption> createSortOptions(Context context){
            List<SortOption> options = new ArrayList<>(7);
            // add(index, element) inserts at the ordinal, so each position equals its type's
            // ordinal only while these seven are ordinals 0 to 6 in this order; an ordinal past
            // the current size throws IndexOutOfBoundsException.
            options.add(SortType.DATE.ordinal(), new SortOption(SortType.DATE, context.getString(R.string.choose_type_dialog_by_date)));
            options.add(SortType.SENDER.ordinal(), new SortOption(SortType.SENDER, context.getString(R.string.choose_type_dialog_by_sender)));
            options.add(SortType.RECIPIENT.ordinal(), new SortOption(SortType.RECIPIENT, context.getString(R.string.choose_type_dialog_by_recipient)));
            options.add(SortType.FLAG.ordinal(), new SortOption(SortType.FLAG, context.getString(R.string.choose_type_dialog_by_flag)));
            options.add(SortType.SUBJECT.ordinal(), new SortOption(SortType.SUBJECT, context.getString(R.string.choose_type_dialog_by_subject)));
            options.add(SortType.ATTACHMENT.ordinal(), new SortOption(SortType.ATTACHMENT, context.getString(R.string.choose_type_dialog_by_attachment)));
            options.add(SortType.IMPORTANCE.ordinal(), new SortOption(SortType.IMPORTANCE, context.getString(R.string.choose_type_dialog_by_importance)));
            return options;
        }

        private static List<String> getLabels(List<SortOption> options){
            List<String> labels = new ArrayList<>(options.size());
            for (SortOption option : options) {
                labels.add(option.label);
            }
            return labels;
        }

        /**
         * Returns 0 to size - 1, for example 0 to 6 for seven options, whatever the options hold.
         */
        private static List<Integer> getIndices(List<SortOption> options){
            List<Integer> indices = new ArrayList<>(options.size());
            for (int i=0; i<options.size();i++) {
                indices.add(i);
            }
            return indices;
        }

        /**
         * Throws IndexOutOfBoundsException for an index outside the list.
         */
        private static SortType sortTypeAt(List<SortOption> options, int index){
            return options.get(index).sortType;
        }
    }

    /**
     * Pairs a stored title value with its label: 0 sender, 1 subject.
     */
    private static class TitleOption{
        private int value;
        private String label;

        private TitleOption(int value, String label){
            this.value = value;
            this.label = label;
        }

        private static List<TitleOption> createTitleOptions(Context context){
            List<TitleOption> options = new ArrayList<>(2);
            options.add(new TitleOption(0, context.getString(R.string.list_customize_title_show_sender)));
            options.add(new TitleOption(1, context.getString(R.string.list_customize_title_show_subject)));
            return options;
        }

        private static List<String> getLabels(List<TitleOption> options){
            List<String> labels = new ArrayList<>(options.size());
            for (TitleOption option : options) {
                labels.add(option.label);
            }
            return labels;
        }

        /**
         * Here the values come from the options themselves, so they are the stored title values,
         * not positions.
         */
        private static List<Integer> getValues(List<TitleOption> options){
            List<Integer> returnOptions = new ArrayList<>(options.size());
            for (TitleOption option : options) {
                returnOptions.add(option.value);
            }
            return returnOptions;
        }
    }
}
