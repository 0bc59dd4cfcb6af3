/*
 * Lets the user free space by deleting downloaded attachments older than a chosen age. On creation
 * it computes six cut-off times. A background calculate task then measures device storage and the
 * attachment bytes in each age bucket, draws them in a pie chart and picks a default bucket. A
 * six-step seek bar sets the bucket index held in selectedIndex. The clear button starts a delete
 * task that removes attachment content older than that bucket's cut-off, then reruns the
 * calculation without the full-screen spinner to refresh the figures and report success.
 */
package com.eldaren.email.ui.setting;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.device.DeviceUtils;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.mailutil.AttachmentFiles;
import com.eldaren.email.async.ActivityTask;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.LoadingView;
import com.eldaren.email.widget.PieChartView;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class ClearAttachmentFragment extends BaseFragment {
    private PieChartView storagePieChart;
    private TextView usedStorageText;
    private TextView otherStorageText;
    private TextView freeStorageText;
    private TextView attachmentOccupyText;
    private SeekBar sizeSeekBar;
    private ViewGroup seekBarLabelContainer;
    private Button clearButton;
    private View storageContainer;
    private LoadingView clearProgress;
    private LoadingView calculateProgress;

    /**
     * Cut-off times in milliseconds, one per seek bar position. Index 0 is Long.MAX_VALUE, so
     * every message counts as older than it. Indexes 1 to 5 are now minus 7 days, 1 month, 3
     * months, 6 months and 1 year.
     */
    private long[] timeThresholds;
    /**
     * Attachment bytes per age bucket, indexed like timeThresholds. It stays null until the first
     * calculation finishes, and until then the seek bar ignores moves.
     */
    private long[] attachmentSizes;
    /**
     * Current seek bar position, from 0 to 5. Choosing index i covers buckets i through 5, which
     * is every message older than timeThresholds[i].
     */
    private int selectedIndex;
    private ActivityTask<Void, Float, Boolean> calculateTask;
    private DeleteAttachmentTask deleteTask;

    /**
     * Analytics labels sent on delete, in the same order as the seek bar positions.
     */
    private static final String[] clearOptions = { "clear_all", "clear_1_week", "clear_1_month",
            "clear_3_month", "clear_6_month", "clear_1_year" };

    public ClearAttachmentFragment() {
        className = "CLE";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.setting_clear_attachment, container, false);
        Toolbar toolbar = (Toolbar) ViewUtils.findChildView(v, R.id.toolbar_view);
        activity.setSupportActionBar(toolbar);

        storageContainer = ViewUtils.findChildView(v, R.id.storage_container);
        storagePieChart = (PieChartView) ViewUtils.findChildView(v, R.id.storage_chart);
        usedStorageText = (TextView) ViewUtils.findChildView(v, R.id.used_storage);
        otherStorageText = (TextView) ViewUtils.findChildView(v, R.id.other_storage);
        freeStorageText = (TextView) ViewUtils.findChildView(v, R.id.free_storage);
        attachmentOccupyText = (TextView) ViewUtils.findChildView(v, R.id.attachment_occupy_text);
        sizeSeekBar = (SeekBar) ViewUtils.findChildView(v, R.id.seek_bar);
        seekBarLabelContainer = (ViewGroup) ViewUtils.findChildView(v,
                R.id.seek_bar_item_text_container);
        clearButton = (Button) ViewUtils.findChildView(v, R.id.clear_attachment_button);
        clearProgress = (LoadingView) ViewUtils.findChildView(v, R.id.clear_progress);
        calculateProgress = (LoadingView) ViewUtils.findChildView(v, R.id.calculate_progress);

        // The six positions sit at progress 0, 100, ..., 500. The values between them let the
        // thumb slide before it is snapped.
        sizeSeekBar.setMax(500);
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Snaps the thumb back onto the exact multiple of 100 for the bucket chosen while
                // dragging.
                seekBar.setProgress(selectedIndex * 100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Rounds to the nearest position; for example, progress 260 gives 2.6 and index 3.
                // A change only applies once attachment sizes exist.
                int index = Math.round(progress / 100f);
                if (index != selectedIndex && attachmentSizes != null) {
                    selectBucket(index);
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDelete();
            }
        });

        // Thresholds must be ready before the calculate task, which sorts messages by them.
        initTimeThresholds();
        startCalculate(true);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart(getActivity(), "SettingsClearAttachment");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(getActivity(), "SettingsClearAttachment");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ViewUtils.resetActionBar(activity.getSupportActionBar(), menu);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.general_preference_clear_attachment);
        }
    }

    /**
     * Makes index the current bucket, sums the bytes a delete would free, recolors the six labels
     * and updates the button and summary text. Example: with sizes {10, 20, 30, 0, 40, 0} and
     * index 2, the sum is 30 + 0 + 40 + 0 = 70. The loop expects the label container to have one
     * child per position.
     */
    private void selectBucket(int index) {
        selectedIndex = index;

        long toRemoveSize = 0L;
        for (int i = 0; i < 6; i++) {
            // Buckets at or above index are older than its cut-off, so they are the ones removed.
            boolean selected = i >= index;
            if (selected) {
                toRemoveSize += attachmentSizes[i];
            }

            View v = seekBarLabelContainer.getChildAt(i);
            if (v instanceof TextView) {
                TextView label = (TextView) v;
                if (selected) {
                    label.setTextColor(0xffb4b4b4);
                } else {
                    label.setTextColor(0xff2eb4e1);
                }
            }
        }

        // When nothing would be freed, the button stays disabled.
        clearButton.setEnabled(toRemoveSize > 0);

        View labelView = seekBarLabelContainer.getChildAt(index);
        String label = "";
        if (labelView instanceof TextView) {
            label = ((TextView) labelView).getText().toString();
        }

        // Position 0 removes all attachments, so its text omits the age label.
        if (index == 0) {
            attachmentOccupyText.setText(getString(R.string.clear_attachment_result_text_all,
                    new Object[] { ViewUtils.formatFileSize(getActivity(), toRemoveSize) }));
        } else {
            attachmentOccupyText.setText(getString(R.string.clear_attachment_result_text,
                    new Object[] { label, ViewUtils.formatFileSize(getActivity(), toRemoveSize) }));

        }
    }

    @Override
    public void onDestroy() {
        // Stops any running calculation or delete when the fragment goes away. Both tasks also
        // check cancellation before touching views.
        if (calculateTask != null) {
            calculateTask.cancel(true);
        }
        if (deleteTask != null) {
            deleteTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * All cut-offs are taken from one instant. The calendar is reset to it before each
     * subtraction, so the offsets do not add up.
     */
    private void initTimeThresholds() {
        timeThresholds = new long[6];
        Calendar calendar = Calendar.getInstance();
        long current = calendar.getTimeInMillis();

        timeThresholds[0] = Long.MAX_VALUE;

        calendar.add(Calendar.DATE, -7);
        timeThresholds[1] = calendar.getTimeInMillis();

        calendar.setTimeInMillis(current);
        calendar.add(Calendar.MONTH, -1);
        timeThresholds[2] = calendar.getTimeInMillis();

        calendar.setTimeInMillis(current);
        calendar.add(Calendar.MONTH, -3);
        timeThresholds[3] = calendar.getTimeInMillis();

        calendar.setTimeInMillis(current);
        calendar.add(Calendar.MONTH, -6);
        timeThresholds[4] = calendar.getTimeInMillis();

        calendar.setTimeInMillis(current);
        calendar.add(Calendar.YEAR, -1);
        timeThresholds[5] = calendar.getTimeInMillis();
    }

    /**
     * Chooses the starting position by summing bucket sizes from the oldest end. Example: sizes
     * {10, 20, 30, 0, 40, 0} total 100; the running sums are 0, 40, 40, then 70 at index 2, the
     * first to exceed 50, so index 2 is chosen. When nothing is stored the sum never passes 0, and
     * the loop ends at index 0.
     */
    private void selectDefaultBucket() {
        long totalAttachmentSize = 0L;
        for (long size : attachmentSizes) {
            totalAttachmentSize += size;
        }

        // Pick the oldest cut-off that frees more than half of the attachment size
        int defaultIndex;
        long sum = 0L;
        for (defaultIndex = 5; defaultIndex > 0; defaultIndex--) {
            sum += attachmentSizes[defaultIndex];
            if (sum > totalAttachmentSize * 0.5f) {
                break;
            }
        }

        // setProgress to the current value fires no change callback, and a restored position may
        // already match selectedIndex, so the labels and text are always updated directly.
        if (sizeSeekBar.getProgress() != defaultIndex * 100) {
            sizeSeekBar.setProgress(defaultIndex * 100);
        }
        selectBucket(defaultIndex);
    }

    /**
     * Builds and starts the storage and attachment measurement. With showProgress true, used on
     * first load, it hides the chart behind a spinner and afterwards picks the default bucket.
     * With false, used after a delete, it keeps the current bucket and restores the clear controls
     * before showing a success toast.
     */
    private void startCalculate(final boolean showProgress) {
        calculateTask = new ActivityTask<Void, Float, Boolean>() {
            long totalSpace;
            long freeSpace;
            long appSize;
            long[] bucketSizes;

            @Override
            protected void onActivityPreExecute() {
                if (showProgress) {
                    storageContainer.setVisibility(View.GONE);
                    calculateProgress.setSpinning(true);
                    calculateProgress.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected Boolean doInBackground(Void... args) {
                // Device figures come from the data partition; usable space is what this app may
                // still write.
                File dataPath = Environment.getDataDirectory();
                totalSpace = dataPath.getTotalSpace();
                freeSpace = dataPath.getUsableSpace();

                // App usage is the size of the parent of the internal files directory, plus the
                // parent of the external files directory when that directory is available.
                appSize = DeviceUtils.getDirSize(AppRuntime.getFilesDir().getParentFile());
                File externalFiles = AppRuntime.getDefaultExternalFilesDir();
                if (externalFiles != null) {
                    appSize += DeviceUtils.getDirSize(externalFiles.getParentFile());
                }

                try {
                    // The mail model has to be loaded before messages can be listed. An interrupt
                    // simply carries on to the cancellation check.
                    ModelFactory.getInstance().waitUntilReady();
                } catch (InterruptedException e) {
                    // ignore
                }
                if (isCancelled()) {
                    return false;
                }

                // index 0 to 5 hold attachments of messages from the last 7 days, 7 days to
                // 1 month, 1 to 3 months, 3 to 6 months, 6 months to 1 year, and older than 1 year
                bucketSizes = new long[6];
                List<? extends MessageItem> messageItems = MailStore.getInstance().getAllMessages();
                for (MessageItem messageItem : messageItems) {
                    long size = 0L;
                    // A message's attachment bytes are the lengths of the stored files of each
                    // summary that has attachments. Summaries with no stored file add nothing.
                    for (EmailSummary summary : messageItem.getSummaries()) {
                        if (summary.hasAttachments()) {
                            File attachmentFile = AttachmentFiles.getAttachmentFile(summary
                                    .getFolder().getId2().longValue(), summary.getId2().longValue());
                            if (attachmentFile != null) {
                                size += attachmentFile.length();
                            }
                        }
                    }

                    // Messages with no stored attachment bytes are not placed in any bucket.
                    if (size > 0) {
                        long timestamp = messageItem.getTimestamp();
                        // Walks from the oldest bucket toward the newest while the message is at
                        // or after each cut-off. Example: a message two months old passes the 1
                        // year, 6 month and 3 month cut-offs, fails the 1 month one, and lands in
                        // index 2.
                        int index = 5;
                        while (index > 0) {
                            if (timestamp >= timeThresholds[index]) {
                                index--;
                            } else {
                                break;
                            }
                        }
                        bucketSizes[index] += size;
                    }
                }

                return !isCancelled();
            }

            @Override
            protected void onActivityPostExecute(Boolean result) {
                // The fragment may have been detached while the task ran, so views are updated
                // only while it is still added.
                if (isCancelled() || !ClearAttachmentFragment.this.isAdded()) {
                    return;
                }

                // Published here on the main thread, which is what lets seek bar moves take
                // effect.
                attachmentSizes = bucketSizes;

                // Other space is what is neither free nor used by this app. Example: total 32 GB,
                // free 10 GB and app 2 GB give other 20 GB and slices of 0.0625, 0.625 and 0.3125.
                long wasteSpace = totalSpace - appSize - freeSpace;
                float appRatio = (float) ((double) appSize / totalSpace);
                float wasteRatio = (float) ((double) wasteSpace / totalSpace);
                storagePieChart.setSlices(-90, new PieChartView.PieSlice[] {
                        new PieChartView.PieSlice(appRatio, 0xff2eb4e1),
                        new PieChartView.PieSlice(wasteRatio, 0xffddf7ff),
                        new PieChartView.PieSlice(1 - appRatio - wasteRatio, 0xffe9e9e9) });

                usedStorageText.setText(ViewUtils
                        .formatFileSize(ClearAttachmentFragment.this.getActivity(), appSize));
                otherStorageText.setText(ViewUtils.formatFileSize(
                        ClearAttachmentFragment.this.getActivity(), wasteSpace));
                freeStorageText.setText(ViewUtils
                        .formatFileSize(ClearAttachmentFragment.this.getActivity(), freeSpace));

                if (showProgress) {
                    selectDefaultBucket();

                    storageContainer.setVisibility(View.VISIBLE);
                    calculateProgress.setSpinning(false);
                    calculateProgress.setVisibility(View.GONE);
                } else {
                    // After a delete the same bucket is applied again, so the summary text
                    // reflects the new, smaller sizes.
                    selectBucket(selectedIndex);

                    sizeSeekBar.setEnabled(true);
                    clearButton.setText(R.string.general_preference_clear_attachment);
                    clearProgress.setSpinning(false);
                    clearProgress.setVisibility(View.GONE);

                    ToastManager.show(R.string.clear_attachment_success);
                }
            }
        };
        calculateTask.execute(activity, new Void[0]);
    }

    private void startDelete() {
        // selectedIndex picks both the analytics label and, inside the task, the cut-off.
        AnalyticsTracker.trackEvent(getActivity(), "setting_clear_attachment", clearOptions[selectedIndex]);
        deleteTask = new DeleteAttachmentTask();
        deleteTask.execute(activity, new Void[0]);
    }

    /**
     * Deletes the attachment content of messages older than the selected cut-off. It then
     * refreshes the figures through startCalculate(false), which also re-enables the controls.
     */
    private class DeleteAttachmentTask extends ActivityTask<Void, Float, Boolean> {
        @Override
        protected void onActivityPreExecute() {
            // The controls stay locked while deleting so the selection cannot change. The button
            // text is cleared while the spinner shows.
            sizeSeekBar.setEnabled(false);
            clearButton.setEnabled(false);
            clearButton.setText(null);
            clearProgress.setSpinning(true);
            clearProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            long timeThreshold = timeThresholds[selectedIndex];

            List<? extends MessageItem> messageItems = MailStore.getInstance().getAllMessages();
            for (MessageItem messageItem : messageItems) {
                // Strictly older than the cut-off. At position 0 the cut-off is Long.MAX_VALUE, so
                // every message qualifies.
                if (messageItem.getTimestamp() < timeThreshold) {
                    for (EmailSummary summary : messageItem.getSummaries()) {
                        if (summary.hasAttachments()) {
                            // Each summary's content is deleted and then saved, so the change is
                            // stored.
                            summary.deleteContent();
                            summary.save();
                        }
                    }
                }
            }
            return !isCancelled();
        }

        @Override
        protected void onActivityPostExecute(Boolean result) {
            if (isCancelled() || !ClearAttachmentFragment.this.isAdded()) {
                return;
            }
            startCalculate(false);
        }
    }

}
