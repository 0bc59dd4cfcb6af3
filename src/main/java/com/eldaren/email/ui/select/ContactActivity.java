/*
 * Contact picker activity started for a result, set by intent extras to one of three modes: all
 * contacts, multi-select or single-select. resolveIntent reads the mode, loadData builds the
 * matching adapter once, and refreshData loads contacts into it. When selection ends,
 * single-select returns the chosen ContactItems to the caller. Multi-select instead asks for a
 * group name and adds the selected contacts to that group in the background before leaving.
 */
package com.eldaren.email.ui.select;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.eldaren.himail.R;

import com.eldaren.email.contact.ContactUtils;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.EditDialog;
import com.eldaren.email.ui.dialog.ProgressDialog;

import java.util.ArrayList;

public class ContactActivity extends ContactBaseActivity {

    /**
     * Leaves multiSelected unset, so resolveIntent falls back to true; the key "loadAllContract"
     * must match the one read there.
     */
    public static void startLoadAll(BaseActivity from, boolean loadAll, int requestCode){
        Intent intent = new Intent(from, ContactActivity.class);
        intent.putExtra("loadAllContract", loadAll);
        intent.putExtra("activityTrack", from.getTrack());
        from.startActivityForResult(intent, requestCode);
    }

    /**
     * Leaves loadAllContract unset, so it reads as false and loadData picks the single-select
     * adapter.
     */
    public static void startSingleSelect(BaseActivity from, int requestCode){
        Intent intent = new Intent(from, ContactActivity.class);
        intent.putExtra("multiSelected", false);
        intent.putExtra("activityTrack", Breadcrumb.forContext(from));
        from.startActivityForResult(intent, requestCode);
    }

    private boolean multiSelected;
    private boolean loadAllContacts;

    public ContactActivity() {
        className = "CON";
    }

    @Override
    protected void resolveIntent(Intent intent) {
        // With neither extra present, the activity runs as multi-select with loadAllContacts
        // false.
        multiSelected = intent.getBooleanExtra("multiSelected", true);
        loadAllContacts = intent.getBooleanExtra("loadAllContract", false);
    }

    @Override
    protected void loadData() {
        // Creates the adapter only if none exists, so one rebuilt in restoreState is kept.
        // All-contacts mode and multi-select share the same adapter type; only single-select uses
        // SingleSelectAdapter.
        if(contactAdapter == null) {
            if(loadAllContacts){
                contactAdapter = new ContactSelectAdapter(this);
            } else if(multiSelected) {
                contactAdapter = new ContactSelectAdapter(this);
            }else{
                contactAdapter = new ContactSelectAdapter.SingleSelectAdapter(this);
            }
        }
    }

    @Override
    public void refreshData() {
        if(contactAdapter != null) {
            // Passes the mode flag so the adapter decides which contacts to load; does nothing
            // before an adapter exists.
            contactAdapter.loadContacts(loadAllContacts);
        }
    }

    @Override
    public boolean canAddContact() {
        return !loadAllContacts;
    }

    @Override
    public void onSelectionFinished(boolean multiSelect) {
        // In the single-select branch, only items whose isSelected() is true are returned under
        // the ContactData extra, so with none selected the caller gets an empty list with
        // RESULT_OK.
        if(multiSelect){
            showAddGroupDialog();
        }else{
            Intent intent = new Intent();
            ArrayList<ContactItem> list = new ArrayList<ContactItem>();
            for(ContactItem item : contactAdapter.getContactArray()){
                if(item.isSelected()){
                    list.add(item);
                }
            }
            intent.putParcelableArrayListExtra("com.eldaren.email.ui.select.ContactData", list);
            intent.putExtra("activityTrack", getTrack());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Shows a text-entry dialog for the group name. The interceptor checks the name first, and the
     * positive button starts the background add.
     */
    private void showAddGroupDialog() {
        BaseDialog.DialogClickListener clickListener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(final BaseDialog dialog, int button) {
                // Read on the main thread and captured as final, so the background task uses the
                // name exactly as typed when the button was pressed.
                final String groupName = ((EditDialog)dialog).getText().toString();
                final ProgressDialog progressDialog = new ProgressDialog();
                new AsyncTask<Void, Void, Void>(){
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Runs off the main thread. Only selected ContactItem2s are
                        // collected, and their sortOrder is what gets passed as the raw id.
                        ArrayList<Long> rawIds = new ArrayList<Long>();
                        for(ContactItem item : contactAdapter.getContactArray()){
                            if(item.isSelected() && (item instanceof ContactItem2)){
                                if(((ContactItem2) item).sortOrder != -1)
                                    rawIds.add(((ContactItem2) item).sortOrder);
                            }
                        }
                        ContactUtils.addContactsToGroup(groupName, rawIds);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // Back goes through the fragment's handleBackPressed before the activity's
                        // default, and then the progress dialog shown in onPreExecute is closed.
                        onBackPressed();
                        progressDialog.dismiss();
                    }

                    @Override
                    protected void onPreExecute() {
                        progressDialog.showInActivity(ContactActivity.this);
                    }
                }.execute();
            }
        };

        BaseDialog.ClickInterceptor clickInterceptor = new BaseDialog.ClickInterceptor() {
            @Override
            public boolean canProceed(BaseDialog dialog) {
                // Returns false for an empty name, after a toast that explains why.
                boolean isEmpty = TextUtils.isEmpty(((EditDialog)dialog).getText().toString());
                if(isEmpty){
                    ToastManager.show(R.string.contact_add_group_error_title_empty);
                }
                return !isEmpty;
            }
        };

        EditDialog dialog = new EditDialog();
        dialog.setInputType(1).setTitleRes(R.string.contact_add_group_dialog_title)
                .setPositiveButton(R.string.dialog_positive_label, clickListener)
                .setNegativeButton(R.string.dialog_negative_label, null)
                .setClickInterceptor(clickInterceptor).showInActivity(this);
    }
}
