/*
 * Shows a contact-picking screen whose adapter and data come from a ContactSelectHost. Clicks
 * toggle selection in the adapter, search-box queries go to the adapter's filterContacts, and the
 * fast-scroll bar drives a floating hint label. The host refreshes data on every start and again
 * once contact permission is granted. The creatingGroup flag, set from the add-contact dialog and
 * cleared by back, changes the action bar title, the action text, the analytics labels and what
 * onSelectionFinished is told. The done or create action is visible only while at least one
 * visible item is selected.
 */
package com.eldaren.email.ui.select;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.Permissions;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.ListDialog;
import com.eldaren.email.widget.FastScrollBar;

public class ContactSelectFragment extends BaseFragment<ContactSelectFragment.ContactSelectHost>
        implements View.OnClickListener, ContactSearchBox.SearchBoxListener {

    ListView listView;
    FastScrollBar fastScrollBar;
    ContactSearchBox searchBox;
    View addContactView;
    MenuItem selectAction;
    TextView hintText;

    View emptyView;
    ListDialog contactDialog;
    /**
     * Passed to host.onSelectionFinished and chooses titles and analytics labels; the dialog's
     * group option sets it and handleBackPressed clears it.
     */
    boolean creatingGroup;
    /**
     * Captured once in bindViews so onCreateOptionsMenu always subtracts the action bar height
     * from the same base. Repeated menu rebuilds therefore give the same offset instead of
     * stacking.
     */
    private float hintBaseTranslationY;
    /**
     * Shows the dragged section's title while the bar is touched and hides it on release.
     */
    private FastScrollBar.OnLetterSelectedListener scrollListener = new FastScrollBar.OnLetterSelectedListener() {
        @Override
        public void onLetterChanged(int sectionIndex, String sectionKey, int sectionPosition, String sectionTitle, int sectionMax) {
            if(hintText.getVisibility() == View.GONE) {
                hintText.setVisibility(View.VISIBLE);
            }
            hintText.setText(sectionTitle);
        }

        @Override
        public void onTouchReleased() {
            hintText.setVisibility(View.GONE);
        }
    };

    public ContactSelectFragment() {
        className = "SEL";
    }

    public static ContactSelectFragment newInstance() {
        return new ContactSelectFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_select_fragment, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A click listener is installed only when none is set yet.
        ContactSelectAdapter adapter = host.getAdapter();
        listView.setAdapter(adapter);
        final boolean multiple = adapter.isMultiSelect();
        if(listView.getOnItemClickListener() == null) {
            if (multiple) {
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // After toggling, the menu is invalidated so onPrepareOptionsMenu recounts
                        // the selection and updates the action, then the rows are redrawn.
                        host.getAdapter().toggleContact(position);
                        activity.invalidateOptionsMenu();
                        host.getAdapter().notifyDataSetChanged();
                    }
                });
            } else {
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // In single-select mode a click finishes at once without a menu refresh;
                        // clicking the already selected row deselects it before finishing.
                        host.getAdapter().toggleContact(position);
                        if(creatingGroup) {
                            AnalyticsTracker.trackEvent(activity, "select_contact", "single_select_create_group");
                        } else {
                            AnalyticsTracker.trackEvent(activity, "select_contact", "single_select_finish");
                        }
                        host.onSelectionFinished(creatingGroup);
                    }
                });
            }
        }

        fastScrollBar.setListView(listView);
        // The answer arrives in onRequestPermissionsResult.
        Permissions.requestContactsPermission(activity, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on each start, which includes returning from the contact-insert screen started
        // by onClick.
        host.refreshData();
        updateViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Read and write request codes are handled the same way. isAdded guards both callbacks
        // because they may run after the fragment has left its activity.
        if(requestCode == Permissions.PermissionType.READ_CONTACT.getCode()
                || requestCode == Permissions.PermissionType.WRITE_CONTACT.getCode()) {
            Permissions.handleGrantResults(permissions, grantResults, new Runnable() {
                @Override
                public void run() {
                    if(isAdded()) {
                        AnalyticsTracker.trackEvent(activity, "system_permission_request", "contact_response_granted");
                        host.refreshData();
                        updateViews();
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if(isAdded()) {
                        AnalyticsTracker.trackEvent(activity, "system_permission_request", "contact_response_reject");
                        ToastManager.show(getString(R.string.permission_contact_select_contact_explanation));
                    }
                }
            });
        }
    }

    private void bindViews(View view) {
        listView = (ListView)ViewUtils.findChildView(view, android.R.id.list);
        fastScrollBar = (FastScrollBar)ViewUtils.findChildView(view, R.id.fast_scroll_bar);
        hintText = (TextView)ViewUtils.findChildView(view, R.id.hint_text);
        // Read before onCreateOptionsMenu shifts the hint.
        hintBaseTranslationY = hintText.getTranslationY();
        searchBox = (ContactSearchBox)ViewUtils.findChildView(view, R.id.search_box);
        searchBox.setDelegate(this);
        emptyView = ViewUtils.findChildView(view, R.id.empty_view);
        addContactView = ViewUtils.findChildView(view, R.id.add_contact);

        ImageView emptyIcon = (ImageView)ViewUtils.findChildView(emptyView, R.id.emptyIcon);
        emptyIcon.setImageLevel(4);
        TextView emptyText = (TextView)ViewUtils.findChildView(emptyView, R.id.emptyText);
        emptyText.setText(R.string.contact_empty);

        listView.setVerticalScrollBarEnabled(false);
        listView.setDivider(null);
        // ListView shows emptyView by itself whenever the adapter is empty.
        listView.setEmptyView(emptyView);
        fastScrollBar.setListener(scrollListener);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void updateViews() {
        // The add-contact entry needs both the host's consent and available platform services.
        if(host.canAddContact() && PlatformServices.getInstance().isAvailable()) {
            addContactView.setVisibility(View.VISIBLE);
            addContactView.setOnClickListener(this);
        } else {
            addContactView.setVisibility(View.GONE);
        }
        ContactSelectAdapter adapter = host.getAdapter();
        if(adapter != null) {
            // An empty list hides the fast-scroll bar.
            if(adapter.getCount() == 0) {
                fastScrollBar.setVisibility(View.GONE);
            } else {
                fastScrollBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart(getActivity(), "ShareContact");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(getActivity(), "ShareContact");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_contact_list, menu);
        selectAction = menu.findItem(R.id.action);
        View actionView = createActionView();
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(creatingGroup) {
                    AnalyticsTracker.trackEvent(activity, "select_contact", "click_create_group");
                } else {
                    AnalyticsTracker.trackEvent(activity, "select_contact", "click_finish");
                }
                host.onSelectionFinished(creatingGroup);
            }
        });
        selectAction.setActionView(actionView);
        if(activity.getSupportActionBar() != null) {
            // Moves the hint up by the action bar height, measured from the base captured in
            // bindViews.
            hintText.setTranslationY(hintBaseTranslationY - activity.getSupportActionBar().getHeight());
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        ContactSelectAdapter adapter = host.getAdapter();
        ActionBar actionBar = activity.getSupportActionBar();
        // Without an action bar, the title, action text and action visibility are all left as they
        // were.
        if(actionBar != null) {
            TextView actionView = (TextView)selectAction.getActionView().findViewById(R.id.action_text);
            if(creatingGroup) {
                actionBar.setTitle(getString(R.string.contact_add_group_title));
                // For example, 3 checked items are formatted into the create-group label as "3".
                actionView.setText(getString(R.string.action_create_group, String.valueOf(adapter.getCheckedCount())));
                addContactView.setVisibility(View.GONE);
            } else {
                // For example, 2 selected visible items out of 10 loaded gives "<selected> 2/10".
                actionBar.setTitle(getString(R.string.selected) + " " + adapter.getCheckedCount() + "/" + adapter.getTotalCount());
                actionView.setText(getString(R.string.done));
                if(host.canAddContact() && PlatformServices.getInstance().isAvailable()) {
                    addContactView.setVisibility(View.VISIBLE);
                } else {
                    addContactView.setVisibility(View.GONE);
                }
            }

            // The action is hidden when the list is empty or nothing visible is selected.
            if(host.getAdapter().getCount() == 0) {
                selectAction.setVisible(false);
            } else if(host.getAdapter().getCheckedCount() == 0) {
                selectAction.setVisible(false);
            } else {
                selectAction.setVisible(true);
            }
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Returns true only when leaving group mode, which consumes the press and keeps the
        // screen; false lets the press go on.
        boolean handled = false;
        if(creatingGroup) {
            AnalyticsTracker.trackEvent(getActivity(), "select_contact", "click_back_from_create_group");
            creatingGroup = false;
            getActivity().invalidateOptionsMenu();
            host.refreshData();
            handled = true;
        } else {
            AnalyticsTracker.trackEvent(getActivity(), "select_contact", "click_back");
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.add_contact) {
            // Both contact permissions are required; otherwise a toast explains why nothing
            // happens.
            if(Permissions.hasReadContacts(getActivity()) && Permissions.hasWriteContacts(getActivity())) {
                if (PlatformServices.getInstance().isAvailable()) {
                    // A dialog that is still showing is dismissed first, so repeated taps do not
                    // stack dialogs.
                    if (contactDialog != null && contactDialog.isShowingDialog()) {
                        contactDialog.dismiss();
                    }
                    contactDialog = new ListDialog()
                            .addAction(1, R.string.contact_options_create_new, new BaseDialog.DialogClickListener() {
                                @Override
                                public void onButtonClick(BaseDialog dialog, int which) {
                                    AnalyticsTracker.trackEvent(activity, "select_contact_create", "create_contact_dialog");
                                    Intent intent = createContactIntent();
                                    if (ViewUtils.hasActivityFor(intent)) {
                                        startActivity(intent);
                                    } else {
                                        ToastManager.show(R.string.add_contact_no_contacts_app);
                                    }
                                }
                            })
                            .addAction(2, R.string.contact_options_create_group, new BaseDialog.DialogClickListener() {
                                @Override
                                public void onButtonClick(BaseDialog dialog, int which) {
                                    AnalyticsTracker.trackEvent(activity, "select_contact_create", "create_group_dialog");
                                    // The group option only switches mode and refreshes the menu;
                                    // the loaded contacts stay as they are.
                                    creatingGroup = true;
                                    getActivity().invalidateOptionsMenu();
                                }
                            });
                    // The same listener serves the negative button and cancellation, so both paths
                    // log the same event.
                    BaseDialog.DialogClickListener cancelListener = new BaseDialog.DialogClickListener() {
                        @Override
                        public void onButtonClick(BaseDialog dialog, int which) {
                            AnalyticsTracker.trackEvent(activity, "contact_history_ops", "add_contact_cancel");
                        }
                    };
                    contactDialog.setNegativeButton(R.string.dialog_negative_label, cancelListener)
                            .setCancelListener(cancelListener)
                            .showInActivity(activity);
                    AnalyticsTracker.trackEvent(activity, "select_contact_create", "create_show_dialog");
                } else {
                    // Without platform services, the insert screen is opened directly with no
                    // dialog.
                    AnalyticsTracker.trackEvent(activity, "select_contact_create", "create_contact_direct");
                    Intent intent = createContactIntent();
                    if(ViewUtils.hasActivityFor(intent)) {
                        startActivity(intent);
                    } else {
                        ToastManager.show(R.string.add_contact_no_contacts_app);
                    }
                }
            } else {
                ToastManager.show(getString(R.string.permission_contact_add_contact_explanation));
            }
        }
    }

    private Intent createContactIntent() {
        // An insert intent for the contacts content type; callers check hasActivityFor before
        // starting it.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        return intent;
    }

    private View createActionView() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout v = new LinearLayout(getActivity());
        // The LinearLayout only supplies layout params for inflation; attachToRoot is false, so it
        // never becomes the parent.
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return inflater.inflate(R.layout.menu_select_contact, v, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu selection is consumed here; the action view's own click listener does the
        // work.
        return true;
    }

    @Override
    public void onQueryChanged(String query) {
        // The adapter decides whether to narrow the visible list or restart from all contacts.
        host.getAdapter().filterContacts(query);
    }

    @Override
    public void onSubmit(String query) {
    }

    /**
     * The fragment asks getAdapter on each use instead of caching the result.
     */
    public interface ContactSelectHost {
        ContactSelectAdapter getAdapter();

        void onSelectionFinished(boolean creatingGroup);

        void refreshData();

        boolean canAddContact();
    }
}
