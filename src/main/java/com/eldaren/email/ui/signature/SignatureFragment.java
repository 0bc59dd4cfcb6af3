/*
 * Shows the two signature choices in a vertical RecyclerView and returns the picked one to the
 * calling activity. newInstance stores the account id and enable flag as arguments.
 * onActivityCreated reads them from saved state or else from the arguments, loads the account and
 * builds the adapter; it finishes the activity if loading fails. onSaveInstanceState writes the
 * same keys, so a restore reads the same values. A pick moves the selected flag, converts the
 * item's text to HTML and finishes with RESULT_OK.
 */
package com.eldaren.email.ui.signature;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.eldaren.himail.R;

import com.eldaren.email.platform.html.SpannedHtmlConverter;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.ui.base.BaseFragment;

public class SignatureFragment extends BaseFragment<Object> implements SignatureListener {
    public RecyclerView recyclerView;
    private Folder account;
    private boolean signatureEnabled;
    private SignatureAdapter adapter;

    public static SignatureFragment newInstance(long accountId, boolean enable) {
        Bundle args = new Bundle();
        args.putLong("args_account_id", accountId);
        args.putBoolean("args_account_signature", enable);
        SignatureFragment fragment = new SignatureFragment();
        fragment.setArguments(args);
        // Needed so that onCreateOptionsMenu runs and sets the action bar title.
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        View root = inflater.inflate(R.layout.select_signature_fragment, parent, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.signatureList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Falling back to the arguments works because onSaveInstanceState uses the same keys as
        // newInstance.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        // If getAccount throws EntityException the host activity is finished and no adapter is
        // set, so nothing below runs.
        long accountId = savedInstanceState.getLong("args_account_id", -1);
        try {
            account = MailStore.getInstance().getAccount(accountId);
        } catch (EntityException e) {
            getActivity().finish();
            return;
        }
        // The default of true only applies when the key is missing; newInstance and
        // onSaveInstanceState always write it.
        signatureEnabled = savedInstanceState.getBoolean("args_account_signature", true);
        adapter = new SignatureAdapter(account, signatureEnabled);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The activity field comes from BaseFragment; the title is set only when an action bar
        // exists.
        android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.select_signature_title);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("args_account_id", account.getId2());
        outState.putBoolean("args_account_signature", signatureEnabled);
    }

    @Override
    public void onSignatureSelected(SignatureItem item) {
        SignatureItem oldSelected = adapter.getSelectedItem();
        // The flags are swapped only when a different item is picked, but the result is returned
        // either way.
        if (!oldSelected.equals(item)) {
            oldSelected.setSelected(false);
            item.setSelected(true);
            adapter.setSelectedItem(item);
        }

        Intent data = new Intent();
        CharSequence text = item.getText();
        // Styled text is converted to HTML and plain text is passed as a string. Picking the empty
        // entry, whose text is null, returns a null extra.
        String html = (text instanceof Spanned ? SpannedHtmlConverter.spannedToHtml((Spanned) text) : (text != null ? text.toString() : null));
        data.putExtra("result_html_signature", html);
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }
}
