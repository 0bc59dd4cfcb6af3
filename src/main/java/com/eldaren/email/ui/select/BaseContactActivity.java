/*
 * Hosts the contact selection fragment and supplies it with a ContactAdapter through the
 * ShareToContactDelegate interface. The adapter's contacts, with their selection flags, and its
 * multi-select mode are written to the saved bundle and rebuilt from it. Until restoreData finds
 * saved contacts, the adapter here stays null.
 */
package com.eldaren.email.ui.select;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.eldaren.email.R;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.base.BaseFragment;

public abstract class BaseContactActivity extends BaseActivity implements ContactSelectFragment.ShareToContactDelegate {
    @Override
    protected void resolveIntent(Intent intent) {

    }

    @Override
    protected void setContentView2() {
        setContentView(R.layout.layout_share_contact_activity);
    }

    @Override
    protected void initFragments() {
        BaseFragment contactSelectFragment = ContactSelectFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(R.id.share_activity_container, contactSelectFragment, "contact_list").commit();
        addTrackEvent(contactSelectFragment.getSimpleName2());
    }

    @Override
    protected void restoreData(Bundle bundle) {
        // The array is absent when saveData ran with a null adapter, and then the adapter stays
        // unset. Each element is cast back to ContactData. The Builder then removes duplicates,
        // sorts again and uses the saved flag to choose single or multiple selection.
        Parcelable[] parcelables = bundle.getParcelableArray("contactData");
        if (null != parcelables) {
            ContactData[] contactDatas = new ContactData[parcelables.length];
            for (int i = 0; i < parcelables.length; ++i) {
                contactDatas[i] = (ContactData) parcelables[i];
            }
            boolean multiSelected = bundle.getBoolean("multiSelected");
            ContactAdapter.Builder builder = new ContactAdapter.Builder(this).addContacts(contactDatas);
            adapter = builder.build(multiSelected);
        }
    }

    @Override
    protected void saveData(Bundle bundle) {
        if (adapter != null) {
            bundle.putParcelableArray("contactData", adapter.getContactsArray());
            bundle.putBoolean("multiSelected", adapter.isMultiSelect());
        }
    }

    @Override
    public ContactAdapter getAdapter() {
        return adapter;
    }

    protected ContactAdapter adapter;
}
