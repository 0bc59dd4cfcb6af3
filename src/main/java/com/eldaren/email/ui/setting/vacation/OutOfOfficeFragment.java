/*
 * Edits out-of-office auto-reply settings. A presenter from the hosting factory loads a
 * VacationSettings object and hands it back through showSettings. After that, the switches, time
 * pickers and two message editors write straight into that object, and refreshViews redraws every
 * widget from it. Widget events and text edits that happen before the object arrives are dropped.
 * Tapping done checks the messages and passes the same object to presenter.save, which answers
 * through showSaveSuccess or showSaveError. Cancel, a failed load or a cancelled loading dialog
 * all close the page through the activity's back handling.
 */
package com.eldaren.email.ui.setting.vacation;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.google.common.base.Preconditions;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.DateTimePickerDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.dialog.ProgressDialog;
import com.eldaren.email.ui.textbinding.SimpleTextWatcher;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.setting.ActionItem;
import com.eldaren.email.widget.setting.CheckItem;
import com.eldaren.email.widget.setting.KeyTextEditor;
import com.eldaren.email.widget.setting.NoOpSettingListener;
import com.eldaren.email.widget.setting.SwitchItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class OutOfOfficeFragment extends BaseFragment<OutOfOfficeFragment.PresenterFactory>
        implements View.OnClickListener, VacationContract.View2 {

    /**
     * Supplied by the host as the BaseFragment type parameter; it must build a presenter bound to
     * the view it is given, and a null result makes the page close as soon as the activity is
     * created.
     */
    public interface PresenterFactory {
        VacationContract.Presenter createPresenter(VacationContract.View2 view);
    }

    private SwitchItem autoReplySwitch;
    private SwitchItem timeIntervalSwitch;
    private ActionItem startTimeItem;
    private ActionItem endTimeItem;
    private KeyTextEditor insideReplyEditor;
    private SwitchItem replyOutsideSwitch;
    private CheckItem replyOnlyContactCheck;
    private ViewGroup outsideCategory;
    private KeyTextEditor outsideReplyEditor;

    private ProgressDialog loadingDialog;
    /**
     * Set from onActivityCreated and again through setPresenter; onDestroyView tells it to cancel
     * only when it is non-null.
     */
    private VacationContract.Presenter presenter;
    /**
     * The working copy of the settings, edited in place by every control and later passed as-is to
     * presenter.save; it stays null until showSettings is called.
     */
    private VacationSettings info;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu never runs and the done/cancel bar is never installed.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.ooo_setting_fragment, container, false);

        setupViews(view);
        Toolbar toolbar = (Toolbar) ViewUtils.findChildView(view, R.id.toolbar_view);
        activity.setSupportActionBar(toolbar);

        // Cancelling the loading dialog leaves the page rather than showing a form with no
        // settings behind it.
        loadingDialog = new ProgressDialog();
        loadingDialog.setCancelable(true);
        loadingDialog.setCancelListener(new BaseDialog.DialogClickListener() {
            @Override public void onButtonClick(BaseDialog dialog, int which) {
                closePage();
            }
        });

        return view;
    }

    private void setupViews(View view) {
        autoReplySwitch = (SwitchItem) ViewUtils.findChildView(view, R.id.auto_reply_switch);
        // Starting values shown until showSettings arrives; while info is null, onItemClicked
        // ignores changes, so toggling these early changes nothing in the settings.
        autoReplySwitch.setValue(false);
        autoReplySwitch.setOnSettingItemChangeListener(new SwitchItem.NoOpSwitchListener() {
            @Override public void onChanged(SwitchItem item) {
                onItemClicked(item);
            }
        });

        timeIntervalSwitch = (SwitchItem) ViewUtils.findChildView(view, R.id.time_interval_switch);
        timeIntervalSwitch.setValue(false);
        timeIntervalSwitch.setOnSettingItemChangeListener(new SwitchItem.NoOpSwitchListener() {
            @Override
            public void onChanged(SwitchItem item) {
                onItemClicked(item);
            }
        });

        startTimeItem = (ActionItem) ViewUtils.findChildView(view, R.id.start_time);
        startTimeItem.setOnSettingItemChangeListener(new NoOpSettingListener() {
            @Override public void onChanged(View view) {
                onItemClicked(view);
            }
        });
        // A placeholder label only; refreshViews replaces it solely when the loaded settings have
        // the time-interval flag set.
        startTimeItem.setValue(formatDateTime(getTodayStart()));

        endTimeItem = (ActionItem) ViewUtils.findChildView(view, R.id.end_time);
        endTimeItem.setOnSettingItemChangeListener(new NoOpSettingListener() {
            @Override public void onChanged(View view) {
                onItemClicked(view);
            }
        });
        endTimeItem.setValue(formatDateTime(getTomorrowStart()));

        insideReplyEditor = (KeyTextEditor) ViewUtils.findChildView(view, R.id.internal_message_editor);
        insideReplyEditor.setSingleLine(false);
        // Hidden until refreshViews finds auto-reply enabled.
        insideReplyEditor.setVisibility(View.GONE);
        insideReplyEditor.setEditorBackground(R.drawable.bg_bottom_border);
        // The dp values are converted to pixels for the current screen density, so the padding
        // looks the same on every device.
        ViewUtils.setPaddingTop(insideReplyEditor.getEditor(), ViewUtils.dpToPx(getContext(), 6.0F));
        ViewUtils.setPaddingBottom(insideReplyEditor.getEditor(), ViewUtils.dpToPx(getContext(), 4.0F));
        insideReplyEditor.addTextWatcher(new SimpleTextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                // Each keystroke is copied into info so that saveSettings sees the latest text
                // without reading the editor back.
                if (info != null) {
                    info.setInternalMessage(s.toString());
                }
            }
        });

        outsideCategory = (ViewGroup) ViewUtils.findChildView(view, R.id.outside_category);

        replyOutsideSwitch = (SwitchItem) ViewUtils.findChildView(view, R.id.reply_outside_switch);
        replyOutsideSwitch.setOnSettingItemChangeListener(new SwitchItem.NoOpSwitchListener() {
            @Override
            public void onChanged(SwitchItem item) {
                onItemClicked(item);
            }
        });
        replyOnlyContactCheck = (CheckItem) ViewUtils.findChildView(view, R.id.reply_only_contact_switch);
        // Checked by default until refreshViews applies the loaded externalKnownOnly value.
        replyOnlyContactCheck.setChecked(true);
        replyOnlyContactCheck.setOnSettingItemChangedListener(new CheckItem.ItemChangeAdapter() {
            @Override
            public void onChanged(CheckItem item) {
                onItemClicked(item);
            }
        });

        outsideReplyEditor = (KeyTextEditor) ViewUtils.findChildView(view, R.id.external_message_editor);
        outsideReplyEditor.setSingleLine(false);
        outsideReplyEditor.setEditorBackground(R.drawable.bg_bottom_border);
        ViewUtils.setPaddingTop(outsideReplyEditor.getEditor(), ViewUtils.dpToPx(getContext(), 6.0F));
        ViewUtils.setPaddingBottom(outsideReplyEditor.getEditor(), ViewUtils.dpToPx(getContext(), 4.0F));
        outsideReplyEditor.addTextWatcher(new SimpleTextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                if (info != null) {
                    info.setExternalMessage(s.toString());
                }
            }
        });
    }

    /**
     * Keeps today's date and the current hour and zeroes minutes and seconds, so 14:37:52 becomes
     * 14:00:00. Milliseconds are left as they are.
     */
    private Calendar getTodayStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }

    /**
     * The same hour one day later; for example, 14:00 today gives 14:00 tomorrow. Adding to
     * DAY_OF_YEAR rolls over month and year ends.
     */
    private Calendar getTomorrowStart() {
        Calendar calendar = getTodayStart();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return calendar;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Asks the hosting factory for a presenter bound to this view and then calls onConfirm on
        // it; with no presenter the page has nothing to talk to and closes.
        VacationContract.Presenter presenter = host.createPresenter(this);
        if(presenter != null) {
            this.presenter = presenter;
            this.presenter.onConfirm();
        } else {
            closePage();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ActionBar supportActionBar = activity.getSupportActionBar();
        // The existing bar and menu are reset before the custom done/cancel view replaces the
        // normal title display.
        ViewUtils.resetActionBar(supportActionBar, menu);
        if(supportActionBar != null) {
            // display option 16 shows the custom view
            supportActionBar.setDisplayOptions(16);

            View contentView = activity.getLayoutInflater().inflate(R.layout.actionbar_custom_view_done_cancel,
                    null);
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    -1, -1);
            supportActionBar.setCustomView(contentView, layoutParams);


            View done = ViewUtils.findChildView(contentView, R.id.actionbar_done);
            TextView doneView = (TextView) ViewUtils.findChildView(contentView, R.id.actionbar_done_text);
            doneView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.ic_action_trust), null, null,
                    null);
            // Both buttons go to this fragment's onClick, which tells them apart by view id.
            done.setOnClickListener(this);

            View cancel = ViewUtils.findChildView(contentView, R.id.actionbar_cancel);
            TextView cancelView = (TextView) ViewUtils.findChildView(contentView, R.id.actionbar_cancel_text);
            cancelView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.ic_action_remove), null,
                    null, null);
            cancel.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_done:
                // The analytics event is logged before validation, so a save that validation stops
                // is still counted.
                onSubmit("save");
                saveSettings();
                break;
            case R.id.actionbar_cancel:
                onSubmit("cancel");
                closePage();
                break;
        }
    }

    private void saveSettings() {
        // Done can be tapped before settings load; in that case this throws instead of saving.
        Preconditions.checkState(info != null, "Can not upload a null info");

        // Messages are checked only when auto-reply is on; a disabled setting saves without any
        // check. An empty outside reply is a hard error shown on its editor, while an empty inside
        // reply only asks for confirmation. Because the outside check comes first, with both empty
        // the user sees the editor error and no dialog.
        if(info.getEnabled()) {
            if(info.getExternalEnabled()) {
                if(info.getExternalMessage().isEmpty()) {
                    outsideReplyEditor.getEditor().setError(getString(R.string.ooo_setting_error_empty_outside_reply));
                    outsideReplyEditor.requestFocus();
                    return;
                }
            }

            if(info.getInternalMessage().isEmpty()) {
                confirmEmptyInsideReply();
                return;
            }
        }

        presenter.save(info);
    }

    /**
     * Positive saves the current info despite the empty inside reply. Negative has no listener, so
     * the dialog just closes and the user stays on the page to edit.
     */
    private void confirmEmptyInsideReply() {
        new InfoDialog()
                .setTitleRes(R.string.ooo_setting_error_empty_inside_reply)
                .setPositiveButton(R.string.dialog_positive_label, new BaseDialog.DialogClickListener() {
                    @Override
                    public void onButtonClick(BaseDialog dialog, int which) {
                        presenter.save(Preconditions.checkNotNull(info));
                    }
                })
                .setNegativeButton(R.string.dialog_negative_label, null)
                .showInActivity(activity);
    }

    private void closePage() {
        activity.onBackPressed();
    }

    /**
     * Tells the presenter to cancel its work once the views are gone, so it should not call back
     * into widgets that no longer exist.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(presenter != null) {
            presenter.onCancel();
        }
    }

    /**
     * Runs for every switch, check and time item. Each case reads the widget's current value
     * instead of trusting the event, and calls are ignored until info has been loaded.
     */
    public void onItemClicked(View view) {
        if(info != null) {
            switch (view.getId()) {
                case R.id.auto_reply_switch:
                    setAutoReplyEnabled(autoReplySwitch.getValue());
                    break;
                case R.id.time_interval_switch:
                    setTimeIntervalEnabled(timeIntervalSwitch.getValue());
                    break;
                case R.id.start_time:
                    pickStartTime();
                    break;
                case R.id.end_time:
                    pickEndTime();
                    break;
                case R.id.reply_outside_switch:
                    setReplyOutsideEnabled(replyOutsideSwitch.getValue());
                    break;
                case R.id.reply_only_contact_switch:
                    setReplyOnlyContactEnabled(replyOnlyContactCheck.isChecked());
                    break;
            }
        }
    }

    /**
     * Each setter follows the same steps: log an analytics event, store the flag in info, then
     * redraw everything, because one flag can show or hide several other items.
     */
    private void setAutoReplyEnabled(boolean enabled) {
        Preconditions.checkNotNull(info);
        onSubmit(enabled ? "enable" : "disable");

        info.setEnabled(enabled);
        refreshViews();
    }

    private void setTimeIntervalEnabled(boolean enabled) {
        Preconditions.checkNotNull(info);
        onSubmit(enabled ? "enable_time_interval" : "disable_time_interval");

        // The time-interval switch is stored in the contactsOnly flag, and refreshViews reads that
        // same flag to show the start and end items.
        info.setContactsOnly(enabled);
        refreshViews();
    }

    private void setReplyOutsideEnabled(boolean enabled) {
        Preconditions.checkNotNull(info);
        onSubmit(enabled ? "enable_reply_outside" : "disable_reply_outside");

        info.setExternalEnabled(enabled);

        refreshViews();
    }

    private void setReplyOnlyContactEnabled(boolean enabled) {
        Preconditions.checkNotNull(info);
        onSubmit(enabled ? "enable_only_reply_contact" : "disable_only_reply_contact");

        info.setExternalKnownOnly(enabled);

        refreshViews();
    }

    private void pickStartTime() {
        Preconditions.checkNotNull(info);

        // The picker opens at the stored start time. Only the positive button stores the chosen
        // value and redraws; any other button leaves info unchanged.
        DateTimePickerDialog.create(info.getStartTime(),
                getString(R.string.dialog_positive_label),
                getString(R.string.dialog_negative_label),
                new BaseDialog.DialogClickListener() {
                    @Override
                    public void onButtonClick(BaseDialog dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            long startTime = ((DateTimePickerDialog)dialog).getSelectedTime();
                            Preconditions.checkNotNull(info);
                            info.setStartTime(startTime);
                            refreshViews();
                        }
                    }
                }
        ).showInActivity(activity);
    }

    private void pickEndTime() {
        Preconditions.checkNotNull(info);

        // Works like pickStartTime but edits the end time. Nothing here checks the end against the
        // start.
        DateTimePickerDialog.create(info.getEndTime(),
                getString(R.string.dialog_positive_label),
                getString(R.string.dialog_negative_label),
                new BaseDialog.DialogClickListener() {
                    @Override
                    public void onButtonClick(BaseDialog dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            long startTime = ((DateTimePickerDialog)dialog).getSelectedTime();
                            Preconditions.checkNotNull(info);
                            info.setEndTime(startTime);
                            refreshViews();
                        }
                    }
                }
        ).showInActivity(activity);
    }

    @Override
    public void setPresenter(VacationContract.Presenter presenter) {
        this.presenter = Preconditions.checkNotNull(presenter);
    }

    @Override
    public void setLoading(boolean loading) {
        // Both checks use the dialog's showing state, so repeated calls with the same value
        // neither stack dialogs nor dismiss one that isn't shown.
        if(loading && !loadingDialog.isShowingDialog()) {
            loadingDialog.showInActivity(getActivity());
        }

        if(!loading && loadingDialog.isShowingDialog()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void showLoadError() {
        BaseDialog.DialogClickListener closeListener = new BaseDialog.DialogClickListener() {
            @Override public void onButtonClick(BaseDialog dialog, int which) {
                closePage();
            }
        };

        // Both OK and cancel close the page, and touch-outside is disabled, so the user cannot
        // stay on a form that has no loaded settings.
        new InfoDialog()
                .setTitleRes(R.string.ooo_setting_item_request_failed)
                .setPositiveButton(R.string.dialog_positive_label, closeListener)
                .setCancelListener(closeListener)
                .setCancelOnTouchOutside(false)
                .showInActivity(activity);
    }

    @Override
    public void showSettings(VacationSettings settings) {
        this.info = Preconditions.checkNotNull(settings);
        refreshViews();
    }

    @Override
    public void showSaveError() {
        // Only an OK button with no action: the user stays on the page with their edits kept in
        // info and can tap done again.
        new InfoDialog()
                .setTitleRes(R.string.ooo_setting_item_request_failed)
                .setPositiveButton(R.string.dialog_positive_label, (BaseDialog.DialogClickListener) null)
                .showInActivity(activity);
    }

    @Override
    public void showSaveSuccess() {
        ToastManager.show(R.string.setting_change_success);
        closePage();
    }

    /**
     * Rebuilds every widget from info, so widgets can never drift from the model. Nothing is shown
     * for rows under auto-reply while it is off. For example, with auto-reply on and outside
     * replies off, the outside category and its switch are visible, but the contacts-only check
     * and the outside editor are gone.
     */
    public void refreshViews() {
        if(info == null) {
            return;
        }

        boolean enable = info.getEnabled();

        autoReplySwitch.setValue(enable);
        autoReplySwitch.setVisibility(View.VISIBLE);
        int enabledItemsVisible = enable ? View.VISIBLE : View.GONE;

        timeIntervalSwitch.setValue(info.getContactsOnly());
        timeIntervalSwitch.setVisibility(enabledItemsVisible);

        int timeVisible = enable && info.getContactsOnly() ? View.VISIBLE : View.GONE;
        startTimeItem.setVisibility(timeVisible);
        endTimeItem.setVisibility(timeVisible);
        // When the time flag is off, the labels keep their earlier text, which may be the
        // placeholders from setupViews.
        if(info.getContactsOnly()){
            startTimeItem.setValue(formatDateTime(info.getStartTime()));
            endTimeItem.setValue(formatDateTime(info.getEndTime()));
        }

        insideReplyEditor.setText(info.getInternalMessage());
        insideReplyEditor.setVisibility(enabledItemsVisible);

        outsideCategory.setVisibility(enabledItemsVisible);
        replyOutsideSwitch.setValue(info.getExternalEnabled());
        replyOutsideSwitch.setVisibility(enabledItemsVisible);
        // The outside switch's label reflects the contacts-only choice, so unchecking the box
        // below changes the wording above it.
        if(info.getExternalKnownOnly()) {
            replyOutsideSwitch.setItemName(getString(R.string.ooo_setting_item_send_outside_contact));
        } else {
            replyOutsideSwitch.setItemName(getString(R.string.ooo_setting_item_send_outside_anyone));
        }


        int replyOutsideVisible = enable && info.getExternalEnabled() ? View.VISIBLE : View.GONE;
        replyOnlyContactCheck.setChecked(info.getExternalKnownOnly());
        replyOnlyContactCheck.setVisibility(replyOutsideVisible);

        outsideReplyEditor.setText(info.getExternalMessage());
        outsideReplyEditor.setVisibility(replyOutsideVisible);
    }

    private String formatDateTime(Calendar calendar) {
        // Uses the device's default locale and time zone for the date-time style, so the text
        // differs between devices.
        return SimpleDateFormat.getDateTimeInstance().format(calendar.getTime());
    }

    /**
     * Converts epoch milliseconds as stored in VacationSettings into a calendar for the formatter
     * above.
     */
    private String formatDateTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return formatDateTime(calendar);
    }

    private void onSubmit(String action) {
        // Every event is sent under the out_of_office category, with the action string telling
        // which control fired it.
        AnalyticsTracker.trackEvent(getContext(), "out_of_office", action);
    }
}
