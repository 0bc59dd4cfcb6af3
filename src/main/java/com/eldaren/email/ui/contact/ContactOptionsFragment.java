/*
 * Shows an options screen for one contact supplied by the host, with rows to compose mail, toggle
 * VIP, mark or clear a junk sender, view a certificate, list messages and add the address to
 * device contacts. Clicks reach onClick and are dispatched by view id to private actions. Each
 * action reads the contact and account from the host and, after changing state, calls the matching
 * refresh method. onResume recomputes every label and row. Junk status is not stored here; it is
 * derived each time from the per-account rule lists.
 */
package com.eldaren.email.ui.contact;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.Permissions;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.contact.ContactNames;
import com.eldaren.email.contact.ContactUtils;
import com.eldaren.email.contact.IntentLauncher;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.platform.security.AppKeyStoreManager;
import com.eldaren.email.rule.EqualRule;
import com.eldaren.email.rule.RuleList;
import com.eldaren.email.rule.action.Action;
import com.eldaren.email.rule.action.DeleteAction;
import com.eldaren.email.rule.action.MoveAction;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.Tag;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.dialog.ListDialog;
import com.eldaren.email.ui.setting.smime.CertificateActivity;
import com.eldaren.email.ui.setting.smime.CertificateInfo;

import java.security.cert.X509Certificate;
import java.util.List;

public class ContactOptionsFragment extends BaseFragment<ContactOptionsFragment.ContactOptionsHost> implements View.OnClickListener{
    private TextView fromNameView;
    private TextView fromAddressView;
    private ImageView vipIcon;
    private TextView markVipView;
    private TextView markJunkView;
    private View certificateRow;
    private View addContactRow;

    /**
     * The dialogs are kept in fields so that a repeated tap, or onStop, can dismiss a showing
     * dialog before a new one is built.
     */
    private InfoDialog junkSenderDialog;
    private ListDialog addContactDialog;

    public ContactOptionsFragment() {
        className = "OPT";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called, which is where the up button and the title
        // are set.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // When the host is finishing, no layout is inflated and null is returned, so none of the
        // view fields are assigned.
        View parent = isHostFinishing() ? null : inflater.inflate(R.layout.contact_options_fragment, container, false);
        if (parent != null) {
            fromNameView = (TextView) ViewUtils.findChildView(parent, R.id.from_name_options);
            fromAddressView = (TextView) ViewUtils.findChildView(parent, R.id.from_address_options);
            vipIcon = (ImageView) ViewUtils.findChildView(parent, R.id.toggle_vip_options);

            // The compose and show-messages rows are not kept in fields because only their clicks
            // matter. The other rows are changed by the refresh methods, so they are stored.
            ViewUtils.findChildView(parent, R.id.create_email_options).setOnClickListener(this);
            markVipView = (TextView) ViewUtils.findChildView(parent, R.id.mark_vip_options);
            markVipView.setOnClickListener(this);
            markJunkView = (TextView) ViewUtils.findChildView(parent, R.id.mark_junk_sender_options);
            markJunkView.setOnClickListener(this);
            certificateRow = ViewUtils.findChildView(parent, R.id.certificate_details_options);
            certificateRow.setOnClickListener(this);
            ViewUtils.findChildView(parent, R.id.show_messages_options).setOnClickListener(this);

            addContactRow = ViewUtils.findChildView(parent, R.id.add_to_contact_options);
            addContactRow.setOnClickListener(this);
        }

        return parent;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ActionBar actionBar = activity.getSupportActionBar();
        // Without a support action bar, the title and the up button are left unchanged.
        if (actionBar == null) {
            return;
        }

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.contact_info_activity_actionbar_title);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every row is recomputed on each resume, so changes made in other screens show up on
        // return. For example, after the address is saved in an external contacts app,
        // refreshAddContactRow hides the add row.
        refreshHeader();
        refreshJunkLabel();
        refreshVipLabel();
        refreshCertificateRow();
        refreshAddContactRow();
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.onPageStart(getActivity(), "ContactHistoryOptions");
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsTracker.onPageStop(getActivity(), "ContactHistoryOptions");
        // A dialog still showing at stop is passed to dismiss() and its field cleared. The next tap
        // builds a fresh dialog.
        if (junkSenderDialog != null && junkSenderDialog.isShowingDialog()) {
            junkSenderDialog.dismiss();
            junkSenderDialog = null;
        }
        if (addContactDialog != null && addContactDialog.isShowingDialog()) {
            addContactDialog.dismiss();
            addContactDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here fall through and do nothing.
        switch (v.getId()) {
            case R.id.create_email_options:
                composeEmail();
                break;
            case R.id.mark_vip_options:
                toggleVip();
                break;
            case R.id.mark_junk_sender_options:
                toggleJunkSender();
                break;
            case R.id.certificate_details_options:
                showCertificate();
                break;
            case R.id.show_messages_options:
                showMessages();
                break;
            case R.id.add_to_contact_options:
                addToContact();
                break;
        }
    }

    private void showMessages() {
        AnalyticsTracker.trackEvent(activity, "contact_history_ops", "show_messages");
        host.showMessages();
    }

    /**
     * 1) 如果已是垃圾发件人，则清除垃圾发件人
     * 2) 如果不是垃圾发件人，则显示是否确认是垃圾发件人的对话框
     */
    private void toggleJunkSender() {
        // Clearing happens at once with no dialog, while marking waits for confirmation in
        // showMarkJunkDialog. The label is refreshed after clearing so that it switches back to
        // the mark text.
        if (isJunkSender()) {
            AnalyticsTracker.trackEvent(activity, "contact_history_ops", "clear_junk_sender");
            clearJunkRules();
            refreshJunkLabel();
            ToastManager.show(getResources().getString(R.string.contact_toast_clear_success));
        } else {
            showMarkJunkDialog();
        }
    }

    private void toggleVip() {
        // The state is read before it is flipped, so the event names the action taken: a VIP
        // contact logs clear_vip and becomes non-VIP. With no contact, the event is still logged
        // and only the label is redrawn.
        boolean vip = isVip();
        if (vip) {
            AnalyticsTracker.trackEvent(activity, "contact_history_ops", "clear_vip");
        } else {
            AnalyticsTracker.trackEvent(activity, "contact_history_ops", "mark_vip");
        }
        if (host.getContact() != null) {
            host.getContact().setVip(!vip);
        }
        refreshVipLabel();
    }

    private void addToContact() {
        AnalyticsTracker.trackEvent(activity, "contact_history_ops", "add_contact");
        // When this returns false, the same dialog can still be opened later from
        // onRequestPermissionsResult once permission is granted.
        if (Permissions.requestContactsPermission(activity, this)) {
            showAddContactDialog();
        }
    }

    private void showAddContactDialog() {
        // A dialog still showing is passed to dismiss() before the field is replaced, so at most one is
        // tracked.
        if (addContactDialog != null && addContactDialog.isShowingDialog()) {
            addContactDialog.dismiss();
        }
        // Action 1 adds the address as a new contact and action 2 adds it to an existing one. Each
        // listener logs its own event before building its intent.
        addContactDialog = new ListDialog()
                .addAction(1, R.string.contact_options_create_new, new BaseDialog.DialogClickListener() {
                    @Override
                    public void onButtonClick(BaseDialog dialog, int which) {
                        AnalyticsTracker.trackEvent(activity, "contact_history_ops", "add_contact_new");
                        addToNewContact();
                    }
                })
                .addAction(2, R.string.contact_options_add_to_existed, new BaseDialog.DialogClickListener() {
                    @Override
                    public void onButtonClick(BaseDialog dialog, int which) {
                        AnalyticsTracker.trackEvent(activity, "contact_history_ops", "add_contact_existed");
                        addToExistingContact();
                    }
                });
        // The cancel button and setCancelListener share this listener, so both are tracked as
        // add_contact_cancel.
        BaseDialog.DialogClickListener negativeListener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                AnalyticsTracker.trackEvent(activity, "contact_history_ops", "add_contact_cancel");
            }
        };
        addContactDialog.setNegativeButton(R.string.dialog_negative_label, negativeListener)
                .setCancelListener(negativeListener).showInActivity(activity);
    }

    private void addToExistingContact() {
        Tag tag = host.getContact();
        if (tag != null) {
            Intent intent = ContactNames.createInsertOrEditIntent(tag.getKey());
            // Both add paths check for a handling activity before calling startActivity, so a
            // device without a contacts app gets a toast instead of a launch with no receiver.
            if (ViewUtils.hasActivityFor(intent)){
                startActivity(intent);
            } else {
                ToastManager.show(R.string.add_contact_no_contacts_app);
            }
        }
    }

    private void addToNewContact() {
        Tag tag = host.getContact();
        if (tag != null) {
            // The new-contact intent carries the resolved display name as well as the address,
            // while the existing-contact path passes only the address.
            Intent intent = ContactNames.createInsertContactIntent(ContactNames.resolveDisplayName(tag), tag.getKey());
            if (ViewUtils.hasActivityFor(intent)){
                startActivity(intent);
            } else {
                ToastManager.show(R.string.add_contact_no_contacts_app);
            }
        }
    }

    /**
     * 弹出标记垃圾发件人对话框
     */
    private void showMarkJunkDialog() {
        // The event is logged before the contact check, so it is recorded even when no dialog
        // appears.
        AnalyticsTracker.trackEvent(activity, "contact_history_ops", "mark_junk_sender");
        if (junkSenderDialog != null && junkSenderDialog.isShowingDialog()) {
            junkSenderDialog.dismiss();
        }
        if (host.getContact() != null) {
            // One listener serves the positive button, the negative button and cancel, and it
            // tells them apart by the which value.
            BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    // Only the positive button adds the rule and refreshes the label. Negative and
                    // neutral both log a cancel, and any other value does nothing.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            AnalyticsTracker.trackEvent(activity, "contact_history_ops", "mark_junk_sender_cancel");
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            AnalyticsTracker.trackEvent(activity, "contact_history_ops", "mark_junk_sender_confirm");
                            addJunkSender();
                            refreshJunkLabel();
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            AnalyticsTracker.trackEvent(activity, "contact_history_ops", "mark_junk_sender_cancel");
                            break;
                    }
                }
            };
            junkSenderDialog = (InfoDialog) new InfoDialog().setTitleRes(R.string.contact_options_mark_junk_sender)
                    .setPositiveButton(R.string.dialog_positive_label, listener)
                    .setNegativeButton(R.string.dialog_negative_label, listener)
                    .setCancelListener(listener);
            junkSenderDialog.showInActivity(activity);
        }
    }

    private void showCertificate() {
        AnalyticsTracker.trackEvent(activity, "contact_history_ops", "show_certificate");
        // open certificate details activity
        Tag tag = host.getContact();
        if (tag != null) {
            // The contact key is used as the email address to look up stored certificates.
            String email = tag.getKey();
            List<X509Certificate>  emailCerts = AppKeyStoreManager.getInstance().getCertificates(email);
            // The details screen opens only for exactly one certificate; zero or several do
            // nothing. For example, an address with two stored certificates gives size 2 and no
            // screen.
            if (emailCerts.size() == 1) {
                // The array is sized to the list, so toArray fills it in place and returns it.
                X509Certificate[] certs = new X509Certificate[emailCerts.size()];
                CertificateInfo certificateInfo = new CertificateInfo(emailCerts.toArray(certs), email,
                        host.getAccount().getId());
                Intent intent  = CertificateActivity.createUninstallIntent(activity, certificateInfo);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * 将当前的联系人加入到rule manager中去
     */
    private void addJunkSender() {
        Tag tag = host.getContact();
        if (tag != null) {
            RuleList.addJunkSender(tag.getKey());
        }
    }

    /**
     * 从所有的ruleList中清除当前联系人的MoveAction和DeleteAction
     */
    private void clearJunkRules() {
        Tag tag = host.getContact();
        if (tag != null) {
            String email = tag.getKey();
            // The same rule, matched on the display email, is the key both for looking up the
            // action and for removing it from each account's rule list.
            EqualRule rule = new EqualRule(email, "getDisplayEmail");
            // Every account is visited, so clearing removes matching rules in all accounts, not
            // only in the one from the host.
            for (Folder folder : MailStore.getInstance().getAccounts()) {
                RuleList ruleList = RuleList.getRuleList(folder);
                if (ruleList != null) {
                    Action action =  ruleList.getRuleAction(rule);
                    if (action != null) {
                        if (action instanceof DeleteAction) {
                            // A delete rule is removed outright. A move rule is removed only when
                            // its target id is non-empty and equals the subject of the message at
                            // position 7 of that account. This is the same test isJunkSender uses,
                            // so a cleared contact no longer reads as junk.
                            ruleList.removeRule(rule, true);
                        } else if (action instanceof MoveAction) {
                            String folderId = ((MoveAction) action).getMailboxServerId();
                            if (!TextUtils2.isEmpty(folderId)) {
                                Message2 message = folder.getMessageAt(7);
                                if (message != null && folderId.equals(message.getSubject())) {
                                    ruleList.removeRule(rule, true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true at the first account whose rule for this address is a delete action, or a move
     * action that passes the same target check as clearJunkRules. Returns false when there is no
     * contact or no such rule.
     */
    private boolean isJunkSender() {
        Tag tag = host.getContact();
        if (tag != null) {
            String email = tag.getKey();
            EqualRule rule = new EqualRule(email, "getDisplayEmail");
            for (Folder folder : MailStore.getInstance().getAccounts()) {
                RuleList ruleList = RuleList.getRuleList(folder);
                if (ruleList != null) {
                    Action action =  ruleList.getRuleAction(rule);
                    if (action != null) {
                        if (action instanceof DeleteAction) {
                            return true;
                        } else if (action instanceof MoveAction) {
                            String folderId = ((MoveAction) action).getMailboxServerId();
                            if (!TextUtils2.isEmpty(folderId)) {
                                Message2 message = folder.getMessageAt(7);
                                if (message != null && folderId.equals(message.getSubject())) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    private boolean isVip() {
        Tag tag = host.getContact();
        // VIP status is read from tag.isVip(). A null contact is never VIP.
        return tag != null && tag.isVip();
    }

    private void composeEmail() {
        AnalyticsTracker.trackEvent(activity, "contact_history_ops", "new_mail");
        Tag tag = host.getContact();
        Container account = host.getAccount();
        // Both the contact and the account are required, since the link is opened for that
        // account's id; otherwise the tap only logs the event.
        if (tag != null && account != null) {
            // The key and the resolved display name are combined into one address, whose string
            // form follows the mailto: prefix.
            String uri = "mailto:" + new EmailAddress(tag.getKey(), ContactNames.resolveDisplayName(tag)).toString();
            IntentLauncher.openLink(activity, uri, account.getId().longValue());
        }
    }

    private void refreshHeader() {
        Tag tag = host.getContact();
        fromNameView.setText(ContactNames.resolveDisplayName(tag));
        // A null contact shows an empty address, while the name line still comes from
        // resolveDisplayName.
        fromAddressView.setText(tag == null ? "" : tag.getKey());
    }

    private void refreshJunkLabel() {
        // The label offers the opposite of the current state: mark when the sender is not junk,
        // clear when it is.
        if (!isJunkSender()) {
            markJunkView.setText(getResources().getString(R.string.contact_mark_junk_sender));
        } else {
            markJunkView.setText(getResources().getString(R.string.contact_clear_junk_sender));
        }
    }

    private void refreshVipLabel() {
        // The VIP icon is visible only for a VIP contact, and the text offers the reverse action.
        if (isVip()) {
            vipIcon.setVisibility(View.VISIBLE);
            markVipView.setText(R.string.contact_clear_vip);
        } else {
            vipIcon.setVisibility(View.GONE);
            markVipView.setText(R.string.contact_mark_vip);
        }
    }

    private void refreshCertificateRow() {
        Tag tag = host.getContact();
        // The certificate row appears only when the key store reports the address as trusted.
        // showCertificate still needs exactly one stored certificate to open anything.
        if (tag != null && AppKeyStoreManager.getInstance().isTrusted(tag.getKey())) {
            certificateRow.setVisibility(View.VISIBLE);
        } else {
            certificateRow.setVisibility(View.GONE);
        }
    }

    private void refreshAddContactRow() {
        Tag tag = host.getContact();
        // The add row is hidden when there is no contact or when the address is already in the
        // device contacts, and shown otherwise.
        if (tag == null) {
            addContactRow.setVisibility(View.GONE);
        } else if (ContactUtils.hasContactEmail(getActivity(), tag.getKey())) {
            addContactRow.setVisibility(View.GONE);
        } else {
            addContactRow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Either contact permission code is handled the same way, and other request codes are
        // ignored.
        if (requestCode == Permissions.PermissionType.WRITE_CONTACT.getCode()
                || requestCode == Permissions.PermissionType.READ_CONTACT.getCode()) {
            Permissions.handleGrantResults(permissions, grantResults, new Runnable() {
                @Override
                public void run() {
                    // The fragment may be detached by the time the result arrives, so both
                    // callbacks act only while isAdded is true.
                    if (isAdded()) {
                        AnalyticsTracker.trackEvent(activity, "system_permission_request", "contact_response_granted");
                        // A null contact counts as existing, so it hides the row and shows the
                        // already-exists toast instead of opening the dialog.
                        boolean isExist = host.getContact() == null
                                || ContactUtils.hasContactEmail(getActivity(), host.getContact().getKey());
                        if (isExist) {
                            addContactRow.setVisibility(View.GONE);
                            ToastManager.show(R.string.permission_contact_exist);
                        } else {
                            addContactRow.setVisibility(View.VISIBLE);
                            showAddContactDialog();
                        }
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        AnalyticsTracker.trackEvent(activity, "system_permission_request", "contact_response_reject");
                        ToastManager.show(R.string.permission_contact_forbid_explanation);
                    }
                }
            });
        }
    }

    /**
     * The host supplies the contact, the account and the move to the message list. The fragment
     * calls getContact anew in each action instead of caching it, so it always sees the host's
     * current contact.
     */
    interface ContactOptionsHost {
        Tag getContact();

        Container getAccount();

        void showMessages();
    }
}
