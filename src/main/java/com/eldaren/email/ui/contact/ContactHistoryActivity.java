/*
 * Shows the mail history with one contact for one account. launch packs the address, the account
 * id and a breadcrumb into the Intent. resolveIntent, or restoreState after recreation, selects
 * the account and turns the address into a Tag, and finishes the activity when no Tag results.
 * initFragment first shows ContactOptionsFragment, and showMessages swaps in
 * ContactMessagesFragment, which reads the account and contact back through getAccount and
 * getContact. onAttachFragment re-captures either fragment when the framework attaches it, so both
 * fields stay usable for back handling, selection state and adapter release.
 */
package com.eldaren.email.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;

import cn.eldaren.himail.R;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.mailutil.AccountLookup;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.sync.model.Tag;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.ui.message.BaseMessageActivity;

import me.imid.swipebacklayout.lib.SwipeBackHelper;
import me.imid.swipebacklayout.lib.SwipeBackLayout;

public class ContactHistoryActivity extends BaseMessageActivity implements ContactMessagesFragment.ContactProvider2, ContactOptionsFragment.ContactOptionsHost {

    private ContactOptionsFragment optionsFragment;
    private ContactMessagesFragment messagesFragment;
    private SwipeBackHelper swipeBackHelper;

    private Tag contact;

    /**
     * The extra keys must match what resolveIntent reads. The breadcrumb of the calling context
     * travels under activityTrack.
     */
    public static void launch(Context context, String contact, long accountId){
        Intent intent = new Intent(context,ContactHistoryActivity.class);
        intent.putExtra("ARGUMENT_EMAIL", contact);
        intent.putExtra("ARGUMENT_ACCOUNT_ID", accountId);

        intent.putExtra("activityTrack", Breadcrumb.forContext(context));
        context.startActivity(intent);
    }

    public ContactHistoryActivity() {
        className = "HIS";
    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.contact_info_activity);
    }

    /**
     * Uses EXTRA_ keys, which differ from the launch Intent's ARGUMENT_ keys and must match
     * restoreState. A missing contact is saved as an empty string, and a missing account as -1,
     * the same default restoreState passes to selectAccount.
     */
    @Override
    protected void saveState(Bundle state) {
        super.saveState(state);
        state.putString("EXTRA_EMAIL", contact == null ? "" : contact.getKey());
        state.putLong("EXTRA_ACCOUNT_ID", account == null ? -1L : account.getId());
    }

    @Override
    protected void resolveIntent(Intent intent) {
        String address = intent.getStringExtra("ARGUMENT_EMAIL");
        selectAccount(intent.getLongExtra("ARGUMENT_ACCOUNT_ID", -1));
        resolveContact(address);
    }

    @Override
    protected void restoreState(Bundle state) {
        super.restoreState(state);
        String address = state.getString("EXTRA_EMAIL");
        selectAccount(state.getLong("EXTRA_ACCOUNT_ID", -1));
        resolveContact(address);
    }

    /**
     * Tries AccountLookup first. When that throws EntityException, a non-empty address is wrapped
     * in a new Tag from ModelFactory and an empty one leaves contact null. A null result finishes
     * the activity.
     */
    private void resolveContact(final String emailAddress){
        if (TextUtils2.isEmpty(emailAddress)) {
            contact = null;
        }

        try {
            contact = AccountLookup.getAccount(emailAddress);
        } catch (EntityException e) {
            if (!TextUtils2.isEmpty(emailAddress)) {
                contact = ModelFactory.getInstance().createTag(emailAddress);
            }else {
                contact = null;
            }
        }

        if (contact == null) {
            finish();
        }
    }

    @Override
    protected void initFragment() {
        // The options fragment is the first screen in fragment_placeholder, and its class name is
        // recorded with pushTrack.
        optionsFragment = new ContactOptionsFragment();
        commitFragment(R.id.fragment_placeholder, optionsFragment, "contactOptionsFragment", true);
        pushTrack(optionsFragment.getClassName());
    }

    @Override
    protected void loadData() {
        super.loadData();
        // The drawer toggle is turned off. The swipe-back callback refuses the gesture while the
        // END-side drawer is open.
        drawer.setToggleEnabled(false);
        drawer.setRightLockOnClose(false);
        swipeBackHelper = SwipeBackHelper.attach(this, new SwipeBackLayout.Callback() {
            @Override
            public boolean canSwipeBack() {
                return !drawer.isDrawerOpen(Gravity.END);
            }
        });
    }

    /**
     * Also runs for fragments the framework re-attaches on recreation, so each field points at the
     * attached instance even when initFragment or showMessages did not create it.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof ContactOptionsFragment) {
            optionsFragment = (ContactOptionsFragment) fragment;
        } else if (fragment instanceof  ContactMessagesFragment) {
            messagesFragment = (ContactMessagesFragment) fragment;
        }
    }

    @Override
    protected void onDestroy() {
        // messagesFragment is set only after showMessages or a matching fragment passes through
        // a(Fragment).
        if (messagesFragment != null) {
            messagesFragment.releaseAdapter();
        }
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // swipeBackHelper is only assigned in loadData, so this relies on loadData having run
        // before onPostCreate.
        swipeBackHelper.onPostCreate();
    }

    @Override
    public BaseEmailAdapter getSelectionState() {
        return messagesFragment != null ? messagesFragment.getAdapter() : null;
    }

    /**
     * Back handling goes in priority order: the base drawer, then the visible options fragment,
     * then the visible messages fragment. false means nothing consumed the event.
     */
    @Override
    protected boolean closeDrawer() {
        if (super.closeDrawer()) {
            return true;
        } else if (optionsFragment != null && optionsFragment.isVisible()) {
            return optionsFragment.handleBackPressed();
        } else if (messagesFragment != null && messagesFragment.isVisible()) {
            return messagesFragment.handleBackPressed();
        }else {
            return false;
        }
    }

    @Override
    public Container getAccount() {
        return account;
    }

    @Override
    public Tag getContact() {
        return contact;
    }

    /**
     * Replaces the options fragment in the same placeholder. The new fragment pulls the account
     * and contact through ContactProvider2.
     */
    @Override
    public void showMessages() {
        messagesFragment = new ContactMessagesFragment();
        commitFragmentReplace(R.id.fragment_placeholder, messagesFragment, "contactMessagesFragment", true);
        pushTrack(messagesFragment.getClassName());
    }
}
