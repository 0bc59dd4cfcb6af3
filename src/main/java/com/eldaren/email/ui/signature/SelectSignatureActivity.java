/*
 * Hosts a SignatureFragment for picking an account's signature and is started for a result. launch
 * passes the account id and whether a signature is enabled as extras. initFragment reads them
 * back, with defaults of -1 and false, and adds the fragment into the container. The other
 * lifecycle hooks do nothing.
 */
package com.eldaren.email.ui.signature;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.eldaren.himail.R;

import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.ui.base.BaseActivity;

public class SelectSignatureActivity extends BaseActivity {

    public static void launch(Activity activity, Folder account, boolean signatureEnable, int requestCode) {
        Intent intent = new Intent(activity, SelectSignatureActivity.class);
        intent.putExtra("extra_account_id", account.getId2());
        intent.putExtra("extra_has_signature", signatureEnable);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.activity_select_signature);
    }

    @Override
    protected void resolveIntent(Intent intent) {

    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initFragment() {
        Intent intent = getIntent();
        // The extra keys must match those written in launch; the fragment then stores the values
        // under its own argument keys.
        SignatureFragment fragment = SignatureFragment.newInstance(intent.getLongExtra("extra_account_id", -1),
                intent.getBooleanExtra("extra_has_signature", false));

        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
    }

    @Override
    protected void saveState(Bundle outState) {

    }
}
