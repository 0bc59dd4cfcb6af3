/*
 * Base fragment that stores its host, cast to EmailActivity, when it attaches; a host of any other
 * type makes onAttach throw ClassCastException.
 */
package com.eldaren.email.ui.context;

import android.app.Activity;

public abstract class EmailFragment<A extends EmailActivity,T> extends EffectFragment<A,T> {
    public EmailActivity emailActivity;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.emailActivity = (EmailActivity) activity;
    }
}
