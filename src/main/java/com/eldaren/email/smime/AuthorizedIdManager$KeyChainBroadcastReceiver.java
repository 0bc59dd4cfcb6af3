package com.eldaren.email.smime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AuthorizedIdManager$KeyChainBroadcastReceiver extends BroadcastReceiver {
    public AuthorizedIdManager$KeyChainBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AuthorizedIdManager.reload();
    }
}
