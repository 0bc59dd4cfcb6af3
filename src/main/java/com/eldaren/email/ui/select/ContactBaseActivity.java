/*
 * Base for contact-picking activities: it sets the layout, hosts a ContactSelectFragment and gives
 * the shared ContactSelectAdapter to it through getAdapter. Subclasses decide how the adapter is
 * created. This class saves the adapter's contacts and selection mode and rebuilds the adapter on
 * restore.
 */
package com.eldaren.email.ui.select;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.base.BaseFragment;

public abstract class ContactBaseActivity extends BaseActivity implements ContactSelectFragment.ContactSelectHost {
    protected ContactSelectAdapter contactAdapter;
    protected BaseFragment contactFragment;

    @Override
    protected void resolveIntent(Intent intent) {

    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.contact_activity);
    }

    @Override
    protected void initFragment() {
        // The fragment is added under the tag contact_list, and its class name is pushed onto the
        // activity track after the commit call.
        contactFragment = ContactSelectFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, contactFragment, "contact_list")
                .commit();
        pushTrack(contactFragment.getClassName());
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance at Back; the activity closes only when the fragment
        // reports the event unhandled.
        if (!contactFragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Keeps contactFragment pointing at whichever ContactSelectFragment the fragment manager
        // attaches, so Back handling reaches the live instance.
        if(fragment instanceof ContactSelectFragment){
            contactFragment = (ContactSelectFragment) fragment;
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        Parcelable[] parcels = savedInstanceState.getParcelableArray("contactData");
        // With no saved contacts the adapter is left untouched, so a subclass's loadData can
        // create it. The keys must match those in saveState.
        if(parcels != null){
            if(savedInstanceState.getBoolean("multiSelected")) {
                contactAdapter = new ContactSelectAdapter(this);
            }else {
                contactAdapter = new ContactSelectAdapter.SingleSelectAdapter(this);
            }
            ContactSelectAdapter.ContactListBuilder builder = new ContactSelectAdapter.ContactListBuilder();
            contactAdapter.updateContacts(builder.addParcelables(parcels).build());
        }
    }

    @Override
    protected void saveState(Bundle outState) {
        if(contactAdapter != null){
            outState.putParcelableArray("contactData", contactAdapter.getContactArray());
            outState.putBoolean("multiSelected", contactAdapter.isMultiSelect());
        }
    }

    @Override
    public ContactSelectAdapter getAdapter(){
        return contactAdapter;
    }
}
