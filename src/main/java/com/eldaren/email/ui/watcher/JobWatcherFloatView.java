/*
 * Builds the job watcher panel: a list of jobs with a status spinner, a type spinner and a clear
 * button. Jobs reported through jobObserver are kept in the jobs history. The adapter shows a copy
 * of that history filtered by filterGroup, which combines the status filter with a class filter.
 * refresh rebuilds the copy in full, while single job updates are reconciled one at a time through
 * the handler.
 */
package com.eldaren.email.ui.watcher;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.eldaren.email.R;
import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.job.Job.Status;
import com.eldaren.email.api.job.JobObserver;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.model.UnitedAccountObserver;
import com.eldaren.email.utils.email.UiUtilities;

import java.util.ArrayList;
import java.util.List;

public class JobWatcherFloatView extends FrameLayout {



    public static final String TAG = JobWatcherFloatView.class.getSimpleName();
    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, which is
     * where list updates are posted.
     */
    Handler handler = new Handler();
    private ListView listView;
    /**
     * Holds jobs in the order they were first seen, oldest first, and it is capped at 500 by the
     * job observer.
     */
    List<Job> jobs = new ArrayList<Job>();
    JobListAdapter adapter;
    private Spinner statusSpinner;
    JobFilter.JobStatusFilter statusFilter;
    private Spinner typeSpinner;
    private View clearButton;
    private JobFilter.JobClassFilter classFilter;
    JobFilter.JobFilterGroup filterGroup;
    /**
     * statusLabels and statusValues must stay the same length and order, because the spinner
     * position indexes both.
     */
    private static final String[] statusLabels = {
            "ALL",
            "PENDING",
            "READY",
            "RUNNING",
            "FINISHED"};
    static final Job.Status[] statusValues = {
            null,
            Job.Status.PENDING,
            Job.Status.READY,
            Job.Status.RUNNING,
            Job.Status.FINISHED};

    private static final String[] typeLabels = {
            "ALL",
            "ACCOUNT",
            "MAILBOX",
            "MESSAGE",
            "ATTACHMENT"
    };

    public JobWatcherFloatView(Context context) {
        super(context);
        View view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.eldaren_job_watcher, this, true);
        // Filtering by Job.class lets every job through, so at first only the status filter
        // narrows the list.
        classFilter = new JobFilter.JobClassFilter(Job.class);
        statusFilter = new JobFilter.JobStatusFilter(null);
        filterGroup = new JobFilter.JobFilterGroup(statusFilter, classFilter);

        listView = (ListView) UiUtilities.findView(view, android.R.id.list);
        // The adapter starts on the history list itself, and refresh below replaces it with a
        // filtered copy.
        adapter = new JobListAdapter(context, jobs);
        listView.setAdapter(adapter);
        statusSpinner = (Spinner) UiUtilities.findView(view, R.id.status);
        typeSpinner = (Spinner) UiUtilities.findView(view, R.id.type);
        clearButton = UiUtilities.findView(view, R.id.clear);

        clearButton.setOnClickListener(new JobWatcherFloatView$1(this));
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(context,
                R.layout.simple_spinner_dropdown_item,
                statusLabels);
        statusSpinner.setAdapter(statusAdapter);
        statusSpinner.setOnItemSelectedListener(new JobWatcherFloatView$2(this));
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(context,
                R.layout.simple_spinner_dropdown_item,
                typeLabels);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(new JobWatcherFloatView$3(this));

        // accountObserver and jobObserver are field initializers, which Java runs before this
        // constructor body, so they are already set here.
        UnitedAccount.getInstance().addObserver(accountObserver);
        attachObserver();
        // Shows the history that exists at this point. Later jobs arrive one at a time through
        // jobObserver.
        refresh();
    }

    final void refresh() {
        // Builds a new list on each call, so later history changes reach the screen only through
        // jobObserver or another refresh.
        List<Job> filtered = filterGroup.filter(jobs);
        adapter.setJobs(filtered);
    }

    // Not attached to the list view.
    private AbsListView.MultiChoiceModeListener multiChoiceListener = new JobWatcherFloatView$4(this);

    private void attachObserver() {
        // Registers on accounts that already exist, while accountObserver covers accounts added
        // later.
        for(IAccount account : UnitedAccount.getInstance().getAccounts()){
            account.addJobObserver(jobObserver);
        }
    }

    private UnitedAccountObserver accountObserver = new JobWatcherFloatView$5(this);

    public JobObserver jobObserver = new JobWatcherFloatView$6(this);

}
