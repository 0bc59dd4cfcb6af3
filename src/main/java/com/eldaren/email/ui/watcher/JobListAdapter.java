/*
 * Backs the watcher's ListView with a list of jobs, showing each job's toString in a single-choice
 * row layout. The adapter holds the list it is given by reference rather than copying it, so
 * addJob and removeJob change the caller's list.
 */
package com.eldaren.email.ui.watcher;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.api.job.Job;

import java.util.List;

public class JobListAdapter extends BaseAdapter {
    private Context context;
    private List<Job> jobs;

    public JobListAdapter(Context context, List<Job> jobs) {
        this.context = context;
        this.jobs = jobs;
    }

    public boolean contains(Job job) {
        return jobs.contains(job);
    }

    public void addJob(Job job) {
        jobs.add(job);
        notifyDataSetChanged();
    }

    public void removeJob(Job job) {
        jobs.remove(job);
        notifyDataSetChanged();
    }

    /**
     * Swaps in a new list reference; later addJob and removeJob calls then change that list, not
     * the one passed earlier.
     */
    public void setJobs(List<Job> jobs) {
        this.jobs = jobs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return jobs.size();
    }

    @Override
    public Object getItem(int position) {
        return jobs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id stops matching its job once the list shifts.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is offered and inflates a new one only otherwise.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.simple_list_item_single_choice, parent, false);
        }

        TextView typeView = (TextView) convertView.findViewById(android.R.id.text1);
        Job job = (Job)getItem(position);
        typeView.setText(job.toString());

        return convertView;
    }
}
