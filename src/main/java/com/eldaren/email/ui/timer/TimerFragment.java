/*
 * Shows the schedule-send screen: a date picker, a pager of hourly charts with a page indicator, a
 * hint naming the contact of the current page, and Done and Cancel buttons in a custom action bar.
 * Contacts, point rows and an optional scheduled time arrive in the arguments bundle from
 * newInstance and are saved under the same keys, with the rows flattened through PointsParcel.
 * Done opens a confirmation dialog, and only its positive button calls host.onScheduled with the
 * picker's time; Cancel calls host.onCancel at once. With no contacts a single placeholder row is
 * charted and Done is disabled.
 */
package com.eldaren.email.ui.timer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.attachment.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

public class TimerFragment extends BaseFragment<TimerFragment.TimerListener> implements View.OnClickListener {
    /**
     * Shared with ChartPagerAdapter, whose listener moves every chart marker when the date
     * changes.
     */
    private CustomDatePicker datePicker;
    private ViewPager chartPager;
    private CircleIndicator chartIndicator;
    private ArrayList<String> contacts;
    /**
     * contacts[i] labels points[i]; with no contacts this is the single placeholder row {-1}.
     */
    private int[][] points;
    /**
     * A value of 0 or less means no time was set, and the picker keeps its own start date.
     */
    private long scheduledTime;
    private ChartPagerAdapter chartAdapter;
    private View doneButton;
    private View cancelButton;
    private TextSwitcher contactHint;
    private TextView actionbarDoneText;
    private View actionBarView;

    public TimerFragment() {
        className = "TIM";
    }

    /**
     * Reads contacts, points and time from the given bundle, or from getArguments() when it is null. The keys
     * match those written by newInstance and onSaveInstanceState.
     */
    @Override
    public void onCreate(Bundle outState) {
        super.onCreate(outState);
        setHasOptionsMenu(true);
        // The parameter is the saved state. On first creation it is null, and the arguments from
        // newInstance are read instead.
        if (outState == null) {
            outState = getArguments();
        }
        contacts = outState.getStringArrayList("contacts");
        if (contacts == null || contacts.size() == 0) {
            // A placeholder row, so the pager still gets one page.
            points = new int[][] {{-1}};
        } else {
            // The unparcelled rows, shaped rows by columns as PointsParcel wrote them.
            points = ((PointsParcel) outState.getParcelable("points")).getPoints();
        }
        // A missing key reads as 0, which every check on scheduledTime treats as unset.
        scheduledTime = outState.getLong("scheduled_time");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("contacts", contacts);
        // The row count is contacts.size(), so with no contacts the constructor takes its other
        // branch: rows 1 and columns points.length.
        outState.putParcelable("points", new PointsParcel(points, contacts.size()));
        if (scheduledTime > 0) {
            outState.putLong("scheduled_time", scheduledTime);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_timer, container, false);
        contactHint = (TextSwitcher)ViewUtils.findChildView(view, R.id.contact_hint);
        datePicker = (CustomDatePicker)ViewUtils.findChildView(view, R.id.date_picker);
        chartPager = (ViewPager)ViewUtils.findChildView(view, R.id.chart_view_pager);
        chartIndicator = (CircleIndicator)ViewUtils.findChildView(view, R.id.chart_view_pager_indivator);

        // Set before the adapter is built, so each page's first marker uses the scheduled time.
        if (scheduledTime > 0) {
            datePicker.setCurrentDate(scheduledTime);
        }

        // points.length is at most 3 here because loadContacts stops at three, and the placeholder
        // gives 1; the adapter throws above 3.
        chartAdapter = new ChartPagerAdapter(getActivity(), datePicker, points.length, points);
        chartPager.setAdapter(chartAdapter);
        chartIndicator.setViewPager(chartPager);

        // The factory must be in place before setText or setCurrentText, which take their views
        // from it.
        contactHint.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView text = new TextView(getActivity());
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                return text;
            }
        });
        chartIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Animated swap of the hint to the selected page's contact; setCurrentText below
                // sets the first hint without animation.
                contactHint.setText(getResources().getString(R.string.timer_habit_of_handle_message, contacts.get(position)));
            }
        });
        if (contacts == null || contacts.size() == 0) {
            contactHint.setCurrentText(getResources().getString(R.string.timer_no_contact_selected));
        } else {
            // Names the contact of the pager's current item.
            contactHint.setCurrentText(getResources().getString(R.string.timer_habit_of_handle_message, contacts.get(chartPager.getCurrentItem())));
        }
        return view;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Replaces the action bar content with a custom view holding Done and Cancel, and this
        // fragment handles both clicks in onClick.
        ActionBar actionBar = activity.getSupportActionBar();
        ViewUtils.resetActionBar(actionBar, menu);
        ViewUtils.setActionBarVisible(activity, true);
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBarView = getActivity().getLayoutInflater().inflate(R.layout.actionbar_custom_view_done_cancel, null);
            actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            doneButton = actionBarView.findViewById(R.id.actionbar_done);
            actionbarDoneText = (TextView) actionBarView.findViewById(R.id.actionbar_done_text);
            cancelButton = actionBarView.findViewById(R.id.actionbar_cancel);;
            doneButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            actionbarDoneText.setText(R.string.confirm_action);
            // With no contacts, Done is greyed out and disabled, so scheduling needs at least one
            // recipient.
            if (contacts == null || contacts.size() == 0) {
                actionbarDoneText.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.text_light_disabled_or_hint));
                actionbarDoneText.setCompoundDrawablesWithIntrinsicBounds(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.ic_action_done_disabled), null, null, null);
                doneButton.setEnabled(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageStop in onPause for the Timer page.
        AnalyticsTracker.onPageStart(getActivity(), "Timer");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(getActivity(), "Timer");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Done only opens a confirmation; Cancel logs the event and reports to the host right
        // away.
        if (id == R.id.actionbar_done) {
            onDone();
        }
        else if (id == R.id.actionbar_cancel) {
            AnalyticsTracker.trackEvent(activity,
                    "schedule_mail",
                    "schedule_cancel");
            host.onCancel();
        }
    }

    private void onDone() {
        // The pattern comes from a string resource and the app locale, so the date's wording and
        // order follow the language.
        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.dialog_scheduled_date_format), AppRuntime.getLocale());
        String scheduledDate = dateFormat.format(datePicker.getCurrentDate().getTime());
        SpannableString message = new SpannableString(getString(R.string.dialog_scheduled_msg, scheduledDate));
        // The highlight covers the first place where the formatted date appears in the final
        // message.
        int start = message.toString().indexOf(scheduledDate);
        message.setSpan(new ForegroundColorSpan(android.support.v4.content.ContextCompat.getColor(activity, R.color.text_highlight)),
                start, (start + scheduledDate.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        new InfoDialog().setMessage(message)
                .setPositiveButton(R.string.dialog_scheduled_positive_label, new BaseDialog.DialogClickListener() {
                    @Override
                    public void onButtonClick(BaseDialog dialog, int which) {
                        AnalyticsTracker.trackEvent(activity,
                                "schedule_mail",
                                "schedule_confirm");
                        // Reads the picker again at click time rather than reusing scheduledDate,
                        // and passes epoch milliseconds.
                        host.onScheduled(datePicker.getCurrentDate().getTimeInMillis());
                    }
                }).setNegativeButton(R.string.dialog_negative_label, null)
                .showInActivity(activity);
    }

    /**
     * Writes the keys that onCreate reads, leaving scheduled_time out unless it is positive. The
     * row count given to PointsParcel is contacts.size(), so contacts must not be null and must
     * match the number of rows.
     */
    public static TimerFragment newInstance(long scheduledTime, ArrayList<String> contacts, int[]... points) {
        TimerFragment fragment = new TimerFragment();
        Bundle extra = new Bundle();
        extra.putStringArrayList("contacts", contacts);
        extra.putParcelable("points", new PointsParcel(points, contacts.size()));
        if (scheduledTime > 0)
            extra.putLong("scheduled_time", scheduledTime);
        fragment.setArguments(extra);

        return fragment;
    }

    /**
     * Flattens a rectangular int matrix into rows, then columns, then rows times columns values
     * written row by row. Every row is taken to have the first row's length.
     */
    private static class PointsParcel implements Parcelable {
        private int rows;
        private int columns;
        private int[][] points;

        /**
         * Reads in the order writeToParcel wrote, so the rebuilt matrix is always rectangular.
         */
        public PointsParcel(Parcel p) {
            rows = p.readInt();
            columns = p.readInt();
            points = new int[rows][columns];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    points[i][j] = p.readInt();
                }
            }
        }

        /**
         * When rows > 0, the columns come from the first row; for example, three contacts with 25
         * slots each give 3 by 25. When rows is 0, the whole array counts as one row of
         * points.length values: the placeholder {{-1}} gives 1 by 1 and writes -1, and an empty
         * array gives 1 by 0 and writes no values.
         */
        public PointsParcel(int[][] points, int rows) {
            this.points = points;
            if (rows > 0) {
                this.rows = rows;
                this.columns = points[0].length;
            } else {
                this.rows = 1;
                this.columns = points.length;
            }
        }

        public int[][] getPoints() {
            return points;
        }

        public static final Parcelable.Creator<PointsParcel> CREATOR = new Parcelable.Creator<PointsParcel>() {
            @Override
            public PointsParcel createFromParcel(Parcel p) {
                return new PointsParcel(p);
            }

            @Override
            public PointsParcel[] newArray(int size) {
                return new PointsParcel[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(rows);
            dest.writeInt(columns);
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    dest.writeInt(points[i][j]);
                }
            }
        }
    }

    /**
     * Implemented by the hosting activity. onScheduled gets the chosen time in epoch milliseconds
     * after the user confirms, and onCancel is called when Cancel is pressed.
     */
    public interface TimerListener {
        public void onScheduled(long timeStamp);
        public void onCancel();
    }
}
