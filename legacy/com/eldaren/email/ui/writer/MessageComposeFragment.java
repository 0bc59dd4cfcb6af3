package com.eldaren.email.ui.writer;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.api.exception.OperationException;
import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.api.model.IBody;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.model.ModelConstants;
import com.eldaren.email.model.factory.ModelFactory;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.api.protocol.IAddress;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.media.JadeAudioPlayer;
import com.eldaren.email.notification.NotificationManager;
import com.eldaren.email.platform.environment.DirectoryUtils;
import com.eldaren.email.platform.security.AppKeyStoreManager;
import com.eldaren.email.protocol.mail.Address;
import com.eldaren.email.protocol.mime.MimeUtility;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.ui.dialog.ActionListDialog;
import com.eldaren.email.ui.dialog.DialogBase;
import com.eldaren.email.ui.dialog.InformationDialog;
import com.eldaren.email.ui.grid.view.AttachmentGridView;
import com.eldaren.email.ui.list.ContactAdapter;
import com.eldaren.email.ui.list.UnsendHint;
import com.eldaren.email.ui.list.item.EmailItemHelper;
import com.eldaren.email.ui.select.ContactActivity;
import com.eldaren.email.ui.setting.SMIMEActivity;
import com.eldaren.email.ui.timer.TimerActivity;
import com.eldaren.email.ui.writer.editor.MessageEditText;
import com.eldaren.email.utils.android.SystemPermissionUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.common.ConnectivityUtils;
import com.eldaren.email.utils.common.DocumentUriFallbackHelper;
import com.eldaren.email.utils.common.ToastManager;
import com.eldaren.email.utils.common.UITextUtilities;
import com.eldaren.email.utils.concurrent.JadeExecutor;
import com.eldaren.email.utils.email.AttachmentUtilities;
import com.eldaren.email.utils.email.EmailHtmlUtil;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.utils.email.ZipUtility;
import com.eldaren.email.widget.PickupAddressView;
import com.eldaren.email.widget.PickupToView;
import com.eldaren.email.widget.SingleLineEditText;
import com.eldaren.email.widget.attachment.AttachmentComposeView;
import com.eldaren.email.widget.audio.AudioRecordView;
import com.eldaren.email.widget.progress.SpinView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Compose screen for new messages, replies, forwards and drafts. Field edits are mirrored into
 * dataHelper, which supplies the state fingerprint, the saved instance state and the stored draft.
 */
public class MessageComposeFragment extends BaseFragment<ComposeDelegate> implements
        View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemSelectedListener,
        AddAttachmentDialog.AddCallback, MessageEditText.MessageEditDelegate,
        PickupToView.IEncryptionIndicatorListener {
    static final String TAG = MessageComposeFragment.class.getSimpleName();

    private static final long AUTO_SAVE_DELAY_MS = TimeUnit.MINUTES.toMillis(1L);

    public static String EXTRA_SHOW_UNSEND_TOAST = "show_toast_for_possible_unsend";
    public static String EXTRA_UNSEND_MESSAGE_ID = "unsend_message_id";
    private static EmailAddressValidator addressValidator = new EmailAddressValidator();
    static Integer ACTION_ITEM_ONE = 1;
    static Integer ACTION_ITEM_TWO = 2;

    @Nullable
    private UnsendHint unsendHint;

    ScrollView scrollView;

    private ViewGroup toCollapsed;
    private TextView toSummary;

    private ViewGroup toExpanded;
    PickupToView toView;

    ViewGroup ccBccRow;
    private TextView accountNameText;
    private ViewGroup ccBccExpanded;
    PickupAddressView ccAddressView;
    PickupAddressView bccAddressView;

    private ViewGroup fromContainer;
    private Spinner accountSpinner;

    private ImageView signIcon;
    SingleLineEditText subjectEdit;

    MessageEditText bodyEdit;
    private ViewGroup compactBody;
    private View detailView;
    private CheckBox includeQuotedCheck;
    private WebView htmlView;

    private AttachmentComposeAdapter attachmentAdapter;
    private VoiceAttachmentComposeAdapter voiceAdapter;

    SpinView spinView;

    IAccount account;
    private boolean tempAccount;
    private boolean autoSignature;
    private boolean includeQuotedText = false;
    private boolean sizeExceeded;

    private List<RecipientEditor> recipientEditors = new ArrayList<>();

    IMessage composeMessage;
    private IMessage sourceMessage;
    private List<IAttachment> attachments;

    private InputMethodManager inputManager;
    private ContactAdapter contactAdapter;
    ActionListDialog actionListDialog = null;

    MessageComposeDataHelper dataHelper = new MessageComposeDataHelper();

    boolean ccCollapsePending = false;
    boolean ccAutoOpened = false;

    private boolean restoredState = false;
    boolean shouldFinish = false;
    private int lastStateHash;
    boolean bodyLoadFailed;

    private final DialogBase.DialogCallback dialogCallback = new DialogBase.DialogCallback() {
        @Override
        public void onDialogPositiveButtonClick(int dialogId) {
            dataHelper.addingAttachmentUri = null;
        }

        @Override
        public void onDialogNegativeButtonClick(int dialogId) {
            dataHelper.addingAttachmentUri = null;
        }
    };

    private final AttachmentComposeView.AttachmentComposeCallback attachmentCallback =
            new AttachmentComposeView.AttachmentComposeCallback() {
                @Override
                public void onRemoveAttachment(IAttachment attachment) {
                    removeAttachment(attachment);
                }
            };

    boolean recordViewShown;
    private AudioRecordView audioRecordView;
    private final ComposeAudioPlayView.IAudioPlayComposeViewDelegate audioPlayCallback =
            new ComposeAudioPlayView.IAudioPlayComposeViewDelegate() {
                @Override
                public void onRemoveAttachment(IAttachment attachment) {
                    removeAttachment(attachment);
                }
            };

    JadeLocationManager.JadeLocationListener locationListener = new JadeLocationManager.JadeLocationListener() {
        @Override
        public void onLocationChanged(@Nullable JadeLocation location) {
            // The spinner is closed in either case. Without a fix, the user is offered the
            // location settings.
            if (spinView != null) {
                spinView.dismiss();
                spinView = null;
            }

            if (location == null) {
                openLocationSettings();
            } else {
                bodyEdit.insertLocation(location);
            }
        }
    };

    /**
     * Saves, then reposts itself every AUTO_SAVE_DELAY_MS (one minute) until cancelAutoSave
     * removes it.
     */
    private Runnable autoSaveRunnable = new Runnable() {
        @Override
        public void run() {
            saveDraftMessage();
            scheduleAutoSave();
        }
    };

    public MessageComposeFragment() {
        fragmentTag = "COM";
    }

    private static String encodeAddresses(String addresses) {
        return Address.toHeader(Address.parse(addresses.trim(), true));
    }

    private static Address[] parseAddresses(String addresses) {
        return Address.parse(addresses.trim(), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_writer, container, false);

        scrollView = (ScrollView) UiUtilities.findView(root, R.id.writer_scroll_view);

        toCollapsed = (ViewGroup) UiUtilities.findView(root, R.id.msg_to_collapsed);
        toCollapsed.setOnClickListener(this);
        toSummary = (TextView) UiUtilities.findView(root, R.id.msg_to_summary);

        toExpanded = (ViewGroup) UiUtilities.findView(root, R.id.msg_to_expanded);

        LayoutTransition transition = new LayoutTransition();
        transition.addTransitionListener(new ShowHideTransition(this));
        toExpanded.setLayoutTransition(transition);

        toView = (PickupToView) UiUtilities.findView(root, R.id.msg_to);
        toView.setIndicatorOnclickListener(this);
        recipientEditors.add(toView.getEditor());
        // Leaving a recipient field refreshes the encryption indicators for the new recipients.
        toView.getEditor().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    updateRecipientList(false);
                }
            }
        });
        // Mirrors the field into dataHelper in encoded header form, which is what the fingerprint
        // and the saved draft read.
        toView.getEditor().addOnRecipientChangedListener(new RecipientEditor.OnRecipientChangedListener() {
            @Override
            public void onRecipientChanged() {
                dataHelper.to = encodeAddresses(toView.getEditor().getAddresses());
            }
        });
        toView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toView.getEditor().requestFocus();
            }
        });
        toView.getEditor().setValidator(addressValidator);
        toView.getEditor().setDropdownAnchor(R.id.msg_to);

        ccBccRow = (ViewGroup) UiUtilities.findView(root, R.id.msg_cc_bcc_row);
        ccBccRow.setOnFocusChangeListener(this);
        ccBccRow.setOnClickListener(this);
        // Accepts only a drag that started from this row, so drops from other views are refused.
        ccBccRow.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                return view.equals(dragEvent.getLocalState());
            }
        });
        accountNameText = (TextView) UiUtilities.findView(ccBccRow, R.id.account_name_text);
        ccBccExpanded = (ViewGroup) UiUtilities.findView(root, R.id.msg_cc_bcc_expanded);
        ccAddressView = (PickupAddressView) UiUtilities.findView(root, R.id.cc_address_view);
        recipientEditors.add(ccAddressView.getEditor());
        ccAddressView.getEditor().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    updateRecipientList(false);
                }
            }
        });
        ccAddressView.getEditor().addOnRecipientChangedListener(new RecipientEditor.OnRecipientChangedListener() {
            @Override
            public void onRecipientChanged() {
                dataHelper.cc = encodeAddresses(ccAddressView.getEditor().getAddresses());
            }
        });
        ccAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ccAddressView.getEditor().requestFocus();
            }
        });
        ccAddressView.getEditor().setValidator(addressValidator);
        ccAddressView.getEditor().setDropdownAnchor(R.id.cc_address_view);
        bccAddressView = (PickupAddressView) UiUtilities.findView(root, R.id.bcc_address_view);
        recipientEditors.add(bccAddressView.getEditor());
        bccAddressView.getEditor().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    updateRecipientList(false);
                }
            }
        });
        bccAddressView.getEditor().addOnRecipientChangedListener(new RecipientEditor.OnRecipientChangedListener() {
            @Override
            public void onRecipientChanged() {
                dataHelper.bcc = encodeAddresses(bccAddressView.getEditor().getAddresses());
            }
        });
        bccAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bccAddressView.getEditor().requestFocus();
            }
        });
        bccAddressView.getEditor().setValidator(addressValidator);
        bccAddressView.getEditor().setDropdownAnchor(R.id.bcc_address_view);

        fromContainer = (ViewGroup) UiUtilities.findView(root, R.id.msg_from_container);
        accountSpinner = (Spinner) UiUtilities.findView(root, R.id.msg_account_spinner);
        accountSpinner.setOnItemSelectedListener(this);

        subjectEdit = (SingleLineEditText) UiUtilities.findView(root, R.id.msg_subject);
        subjectEdit.setOnFocusChangeListener(this);
        subjectEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the subject in dataHelper, which the fingerprint reads instead of the
                // view.
                if (s == null) {
                    return;
                }

                dataHelper.subject = s.toString();
            }

        });

        signIcon = (ImageView) UiUtilities.findView(root, R.id.msg_sign_indicator);
        signIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSign();
            }
        });

        AttachmentGridView attachmentGrid = (AttachmentGridView) UiUtilities.findView(root, R.id.msg_attachment_grid);
        attachmentAdapter = new AttachmentComposeAdapter(activity, attachmentCallback);
        attachmentGrid.setAdapter(attachmentAdapter);

        AttachmentGridView voiceGrid = (AttachmentGridView) UiUtilities.findView(root, R.id.msg_pending_grid);
        voiceAdapter = new VoiceAttachmentComposeAdapter(activity, audioPlayCallback);
        voiceGrid.setAdapter(voiceAdapter);

        bodyEdit = (MessageEditText) UiUtilities.findView(root, R.id.msg_body_text);
        bodyEdit.setDelegate(this);
        bodyEdit.setOnFocusChangeListener(this);

        compactBody = (ViewGroup) UiUtilities.findView(root, R.id.quick_response_body_container);

        ImageButton quickResponseDetail = (ImageButton) UiUtilities.findView(root, R.id.quick_response_detail);
        quickResponseDetail.setOnClickListener(this);

        detailView = UiUtilities.findView(root, R.id.msg_detail);
        detailView.setVisibility(View.GONE);

        includeQuotedCheck = (CheckBox) UiUtilities.findView(root, R.id.msg_include_quote);
        includeQuotedCheck.setOnClickListener(this);
        htmlView = (WebView) UiUtilities.findView(root, R.id.msg_html_view);
        htmlView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps every link click inside the quoted view from loading
                // anything.
                return true;
            }
        });

        ImageView addAttachmentButton = (ImageView) UiUtilities.findView(root, R.id.iv_add_attachment);
        addAttachmentButton.setOnClickListener(this);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        attachments = new ArrayList<>();

        // Compose types: 1 reply, 2 reply all, 3 forward, 4 new message, 5 edit draft.
        if (savedInstanceState == null) {
            restoredState = false;
            Bundle data = host.getComposeState();
            dataHelper.composeType = data.getInt("state_composeType", 4);
            dataHelper.sourceId = data.getLong("state_sourceId", -1L);
            dataHelper.senderId = data.getLong("state_senderId", -1L);
            dataHelper.signature = data.getString("state_signature");
            dataHelper.subject = data.getString("state_subject");

            dataHelper.to = Address.pack(host.getToAddresses());
            dataHelper.cc = Address.pack(host.getCcAddresses());
            dataHelper.bcc = Address.pack(host.getBccAddresses());

            dataHelper.content = data.getCharSequence("state_content");
        } else {
            restoredState = true;
            dataHelper.restoreState(savedInstanceState);
            dataHelper.content = UITextUtilities.trim(MessageEditText.fromHtml(dataHelper.content.toString()));

            // Restoring reloads the draft and its attachments from the model, so it waits for
            // model init. Types 4, 6 and 7 do not wait. An interrupt just stops the wait.
            if (dataHelper.composeType != 4 && dataHelper.composeType != 6 && dataHelper.composeType != 7) {
                try {
                    ModelFactory.getInstance().waitForInit();
                } catch (InterruptedException e) {
                    // ignore
                }
            }

            try {
                composeMessage = UnitedAccount.getInstance().getMessageById(dataHelper.draftId);
            } catch (EntityNotFoundException e) {
                composeMessage = null;
            }
            if (composeMessage != null) {
                sourceMessage = composeMessage.getOriginal();
            }

            // Restore the attachments
            if (dataHelper.attachmentIds != null &&
                    dataHelper.attachmentUris != null &&
                    dataHelper.attachmentIds.length == dataHelper.attachmentUris.length) {
                // The two arrays are parallel, as written by saveComposeState. A positive id names
                // a stored attachment; otherwise the entry holds a location URI. If the lengths
                // differ, nothing is restored.
                for (int i = 0; i < dataHelper.attachmentIds.length; i++) {
                    if (dataHelper.attachmentIds[i] > 0L) {
                        try {
                            IAttachment attachment = UnitedAccount.getInstance().getAttachmentById(dataHelper.attachmentIds[i]);
                            // An attachment already owned by the draft is reused as it is. Any
                            // other stored attachment is replaced by its getParentAttachment copy,
                            // flagged the same way as the copies made in setupCompose.
                            if (composeMessage != null && attachment.getMessage() == composeMessage) {
                                attachments.add(attachment);
                            } else if (AttachmentUtilities.isCopyable(attachment)) {
                                IAttachment copy = attachment.getParentAttachment();
                                copy.setFlags(4);
                                if (attachment.getAccount().isSmimeEnabled()) {
                                    copy.setFlags(256);
                                }
                                attachments.add(copy);
                            }
                        } catch (EntityNotFoundException e) {
                            // ignore
                        }
                    } else if (dataHelper.attachmentUris[i] != null) {
                        attachments.add(AttachmentUtilities.createAttachment(activity,
                                Uri.parse(dataHelper.attachmentUris[i])));
                    }
                }
            }
            // addingAttachmentUri is cleared only after a successful add or a dialog answer, so an
            // add that was cut off by recreation is retried here.
            if (dataHelper.addingAttachmentUri != null) {
                addAttachmentFromUri(dataHelper.addingAttachmentUri);
            }
        }

        // Only reply and reply all start in the compact quick-response layout.
        dataHelper.inQuickResponse = 1 == dataHelper.composeType || 2 == dataHelper.composeType;

        try {
            IMessage message = UnitedAccount.getInstance().getMessageById(dataHelper.sourceId);
            if (dataHelper.composeType == 5) {
                composeMessage = message;
            } else if (dataHelper.composeType == 1 ||
                    dataHelper.composeType == 2 ||
                    dataHelper.composeType == 3) {
                sourceMessage = message;
            }
        } catch (EntityNotFoundException e) {
            switch (dataHelper.composeType) {
                case 1:
                    shouldFinish = true;
                    ToastManager.showToast(R.string.toast_source_replied_not_found);
                    break;
                case 2:
                    shouldFinish = true;
                    ToastManager.showToast(R.string.toast_source_replied_all_not_found);
                    break;
                case 3:
                    shouldFinish = true;
                    ToastManager.showToast(R.string.toast_source_forwarded_not_found);
                    break;
                case 5:
                    shouldFinish = true;
                    ToastManager.showToast(R.string.toast_draft_not_found);
                    break;
                default:
                    break;
            }

            // Every path that sets shouldFinish here also calls delegate.onBodyLoadFailed. onPause
            // then skips the draft save.
            if (shouldFinish) {
                host.onBodyLoadFailed();
            }
        }
        Collection<IAccount> accountList = UnitedAccount.getInstance().getEnabledAccounts();
        if (accountList.isEmpty()) {
            shouldFinish = true;
            host.onBodyLoadFailed();

            ToastManager.showToast(R.string.toast_no_account_enabled);
        } else if (sourceMessage == null &&
                (dataHelper.composeType == 3 ||
                        dataHelper.composeType == 1 ||
                        dataHelper.composeType == 2)) {
            shouldFinish = true;
            host.onBodyLoadFailed();
        } else {
            if (5 == dataHelper.composeType) {
                NotificationManager.getInstance().cancelDraftNotification(composeMessage);
            }
            contactAdapter = new ContactAdapter(activity);
            contactAdapter.setAccounts(accountList);
            accountSpinner.setAdapter(contactAdapter);

            try {
                // If the stored sender id is not found, the current account is used and
                // tempAccount records the fallback, which setAccount acts on.
                account = UnitedAccount.getInstance().getAccountById(dataHelper.senderId);
            } catch (EntityNotFoundException e) {
                account = UnitedAccount.getInstance().getCurrentAccount();
                tempAccount = true;
            }
            // A sender that is not among the enabled accounts falls back to the first enabled one.
            // The list is known to be non-empty on this branch.
            if (!accountList.contains(account)) {
                account = accountList.iterator().next();
            }
            // When no signature was passed in, autoSignature lets an account switch replace the
            // signature in the body.
            autoSignature = (dataHelper.signature == null);
            // Recipients are put into the editors before loadMessageState, so the reply and draft
            // paths can clear or extend them.
            toView.getEditor().addParsedAddresses(dataHelper.to);
            ccAddressView.getEditor().addParsedAddresses(dataHelper.cc);
            bccAddressView.getEditor().addParsedAddresses(dataHelper.bcc);
            inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            loadMessageState();
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        scheduleAutoSave();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Recording and the unsend hint are closed before pausing. The draft is saved unless the
        // screen is already finishing.
        if (recordViewShown) {
            stopRecording();
        }

        if (unsendHint != null && unsendHint.isShowing()) {
            unsendHint.dismiss();
        }

        if (!shouldFinish) {
            saveDraftMessage();
        }

        // Stops the auto-save chain started in onResume.
        cancelAutoSave();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves first, so the draft id stored in the bundle refers to the latest stored message.
        saveDraftMessage();
        saveComposeState(outState);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == android.R.id.home) {
            UmengStatistics.trackEvent(activity, "writer_quit", "click_back");
            activity.onBackPressed();
        } else if (id == R.id.msg_include_quote) {
            UmengStatistics.trackEvent(activity, "writer_ops", "include_quoted_text");
            setIncludeQuotedText(includeQuotedCheck.isChecked());
        } else if (id == R.id.msg_cc_bcc_row) {
            UmengStatistics.trackEvent(activity, "writer_ops", "show_cc_bcc");
            expandCcBcc();
        } else if (id == R.id.quick_response_detail) {
            UmengStatistics.trackEvent(activity, "writer_ops", "show_body_detail");
            compactBody.setVisibility(View.GONE);
            if (dataHelper.hasQuotedText) {
                detailView.setVisibility(View.VISIBLE);
            }
            // fall back to the long form
            dataHelper.inQuickResponse = false;
        } else if (id == R.id.msg_to_collapsed) {
            UmengStatistics.trackEvent(activity, "writer_ops", "show_to_detail");
            showRecipientSummary();
        } else if (id == R.id.iv_add_attachment) {
            showAddAttachmentDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        // Request codes: 1 picks files (one URI or a multi-item ClipData), 3 takes a photo, 4
        // opens a document, 6 to 8 fill To, Cc or Bcc, 9 returns from the timer, 10 returns from
        // contacts, and 11 returns from S/MIME settings.
        switch (requestCode) {
            case 1:
                ClipData clip = data.getClipData();
                if (clip == null || clip.getItemCount() <= 0) {
                    Uri uri = data.getData();
                    addAttachmentFromUri(uri);
                } else {
                    // Multiple attachments selection.
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        Uri uri = clip.getItemAt(i).getUri();
                        addAttachmentFromUri(uri);
                    }
                }
                break;
            // Does not read data. The photo lands in the file prepared in showAddAttachmentDialog,
            // and a missing file counts as failure.
            case 3:
                if (dataHelper.outputImageFile == null || !dataHelper.outputImageFile.exists()) {
                    ToastManager.showIconToastResource(R.drawable.ic_error_outline_24dp,
                            R.string.toast_cannot_take_picture);
                } else {
                    addAttachmentFromUri(Uri.fromFile(dataHelper.outputImageFile));
                }
                break;
            case 4:
                if (UIEnvironmentUtils.supportsKitKat()) {
                    handleUriWithFlags(data.getData(), data.getFlags());
                } else {
                    Uri uri = data.getData();
                    addAttachmentFromUri(uri);
                }
                break;
            case 6:
            case 7:
            case 8:
                addRecipientsToField(ComposeHelper.getAddresses(data), requestCode);
                break;
            // Scheduling has already stored the message, so the compose screen closes.
            case 9:
                getActivity().finish();
                break;
            case 10:
                addRecipients(ComposeHelper.getAddresses(data));
                break;
            case 11:
                applySmimeResult(data == null ? null : data.getExtras());
                break;
            default:
                break;
        }
    }

    /**
     * takePersistableUriPermission accepts only the read and write grant bits, so the other intent
     * flags are masked off. If the grant is refused, DocumentUriFallbackHelper supplies another
     * URI to use instead.
     */
    private void handleUriWithFlags(Uri uri, int flags) {
        flags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getActivity().getContentResolver().takePersistableUriPermission(uri, flags);
            }
            addAttachmentFromUri(uri);
        } catch (SecurityException error) {
            uri = DocumentUriFallbackHelper.getFallbackUri(activity, uri);
            addAttachmentFromUri(uri);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        inflater.inflate(R.menu.writer_menu, menu);

        final MenuItem scheduledItem = menu.findItem(R.id.menu_schedule);
        final MenuItem sendItem = menu.findItem(R.id.menu_send);
        // Send keeps its menu item enabled with a greyed icon. The send path itself refuses
        // through checkSizeLimit.
        if (sizeExceeded) {
            scheduledItem.setEnabled(false);
            sendItem.setIcon(R.drawable.ic_send_disabled_24dp);
        } else {
            scheduledItem.setEnabled(true);
            sendItem.setIcon(R.drawable.ic_send_24dp);
        }

        actionBar.setDisplayHomeAsUpEnabled(true);

        int titleResId = getTitleResId();
        if (titleResId != -1) {
            actionBar.setTitle(titleResId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Addresses typed but not yet turned into recipients are committed first, so validation
        // and the saved state include them.
        ccAddressView.commitPendingText();
        bccAddressView.commitPendingText();
        toView.commitPendingText();

        int id = item.getItemId();
        if (id == R.id.menu_send) {
            UmengStatistics.trackEvent(activity, "writer_ops", "click_send");
            validateAndRun(new Runnable() {
                @Override
                public void run() {
                    sendOrQueueMessage();
                }
            });
        } else if (id == R.id.menu_schedule) {
            UmengStatistics.trackEvent(activity, "writer_ops", "click_schedule");
            validateAndRun(new Runnable() {
                @Override
                public void run() {
                    openTimer();
                }
            });
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        UmengStatistics.onPageStart(getActivity(), "Composer");
    }

    @Override
    public void onStop() {
        super.onStop();
        UmengStatistics.onPageStop(getActivity(), "Composer");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Later async callbacks check htmlView for null, because the view may already be gone.
        this.htmlView = null;
    }

    /**
     * Handle the press of the back key.
     *
     * @return true if the back press was handled here and the Activity should stay.
     */
    @Override
    public boolean handleBackPressed() {
        if (recordViewShown) {
            if (audioRecordView != null && audioRecordView.isReady()) {
                stopRecording();
            }
            return true;
        } else if (spinView != null && spinView.isShowing()) {
            spinView.dismiss();
            spinView = null;
            return true;
        } else if (dataHelper.originHashCode != computeStateHash()) {
            showActionList();
            return true;
        }

        if (dataHelper.composeType == 5) {
            // The state matches the opening baseline, but an auto-save may have stored a later
            // version. Saving again puts the stored draft back to the opening state.
            if (dataHelper.originHashCode != lastStateHash) {
                saveDraftMessage();
            }
        } else if (composeMessage != null) {
            try {
                composeMessage.save();
            } catch (OperationException e) {
                LogUtils.e(TAG, e.toString());
            }
        }
        // Set before returning so that onPause does not save again while the screen closes.
        shouldFinish = true;
        return false;
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_MENU == keyCode) {
            showActionList();
            return true;
        }
        return super.handleKeyUp(keyCode, event);
    }

    private void loadMessageState() {
        if (composeMessage != null && (restoredState || dataHelper.composeType == 5)) {
            if (composeMessage.getAccount() != null) {
                setAccount(composeMessage.getAccount());
                loadSmimeFromMessage(composeMessage);
                refreshRecipientDisplay(true);
            }
            composeMessage.loadBodyAsync(new LoadMessageBodyListener() {
                @Override
                public void onBodyLoaded(IBody body) {
                    MessageComposeFragment.this.onBodyLoaded(body);
                }
            });
        } else {
            loadSourceBody();
        }
    }

    final void loadSourceBody() {
        switch (dataHelper.composeType) {
            case 1:
            case 2:
            case 3:
                sourceMessage.loadBodyAsync(new LoadMessageBodyListener() {
                    @Override
                    public void onBodyLoaded(IBody body) {
                        processSourceMessage();
                    }
                });
                break;
            default:
                setupCompose();
                break;
        }
    }

    /**
     * Defaults to the reply title. Returns -1 while the activity is finishing, and the caller then
     * leaves the title unchanged.
     */
    private int getTitleResId() {
        int resId = R.string.action_reply;
        if (getActivity().isFinishing()) {
            resId = -1;
        } else {
            switch (dataHelper.composeType) {
                case 1:
                    break;
                case 2:
                    resId = R.string.action_reply_all;
                    break;
                case 3:
                    resId = R.string.action_forward;
                    break;
                case 4:
                    resId = R.string.action_compose;
                    break;
                case 5:
                    // A draft takes the title of the action it was started from.
                    if (!composeMessage.hasFlag(1)) {
                        resId = composeMessage.hasFlag(2) ? R.string.action_forward
                                : composeMessage.hasFlag(4) ? R.string.action_reply_all
                                : R.string.action_compose;
                    }
                    break;
                default:
                    resId = R.string.action_compose;
                    break;
            }
        }
        return resId;
    }

    /**
     * Set-up for compose types without a source message. Pre-attached items are added only on a
     * fresh start, because a restored state already carries them.
     */
    void setupCompose() {
        if (account != null) {
            setAccount(account);
            loadSmimeFromAccount(account);
        }
        subjectEdit.setText(dataHelper.subject);

        if (dataHelper.composeType == 6 || dataHelper.composeType == 7) {
            new BaseAsyncTask<Void>() {
                @Override
                protected Void onAsyncExecute(Void[] params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    bodyEdit.updateSignature(dataHelper.signature);
                }
            }.executeWithActivity(activity);
        }
        if (dataHelper.composeType == 7) {
            startScreenshotCapture();
            startMessageExport();
        }

        updateRecipientVisibility();

        if (!restoredState) {
            // Load initial attachment
            long[] recipients = host.getRecipientIds();
            if (recipients != null) {
                for (long aid : recipients) {
                    try {
                        IAttachment attachment = UnitedAccount.getInstance().getAttachmentById(aid);
                        if (AttachmentUtilities.isCopyable(attachment)) {
                            IAttachment copy = attachment.getParentAttachment();
                            copy.setFlags(4);
                            attachments.add(copy);
                        }
                    } catch (EntityNotFoundException e) {
                        // ignore
                    }
                }
            }

            Uri[] uris = host.getAttachmentUris();
            if (uris != null) {
                for (Uri uri : uris) {
                    addAttachmentIfSupported(uri);
                }
            }
        }
        if (attachments.size() > 0) {
            refreshAttachmentList();
            refreshPendingAttachments();
        }
        // Notifies only on a fresh start, so a restore does not show the size toast again.
        checkSizeLimit(!restoredState);

        bodyEdit.setContentWithSignature(dataHelper.content, dataHelper.signature);

        refreshLayoutState();

        // After the fields are populated, we save the baseline state for easy comparison later
        updateStateHash();
        // The baseline is taken after every field is filled, so filling the fields does not count
        // as an edit.
        focusInitialField();
        refreshRecipientDisplay(true);
    }

    /**
     * On a fresh open, the draft's own recipients, subject and attachments fill the screen. On a
     * restore, those come from the saved state and only the body content is set again.
     */
    void onBodyLoaded(IBody body) {
        EmailItemHelper.setRead(composeMessage, true);

        if (!restoredState) {
            toView.getEditor().addAddresses(composeMessage.getReplyTo());

            IAddress[] addresses = composeMessage.getCc();
            if (addresses.length > 0) {
                ccAddressView.getEditor().addAddresses(addresses);
            }

            addresses = composeMessage.getBcc();
            if (addresses.length > 0) {
                bccAddressView.getEditor().addAddresses(addresses);
            }

            subjectEdit.setText(composeMessage.getSubject());
        }
        updateRecipientVisibility();

        if (restoredState) {
            refreshAttachmentList();
            refreshPendingAttachments();
            bodyEdit.setContentWithSignature(dataHelper.content, dataHelper.signature);
        } else {
            loadMessageAttachments();
            bodyEdit.setContent(body);
        }
        checkSizeLimit(!restoredState);

        String text = body.getPlainText();
        String html = body.getQuotedText();
        if (text != null || html != null) {
            loadHtmlBody(text, html);
        }
        setIncludeQuotedText(!composeMessage.hasFlag(131072));
        refreshLayoutState();

        // After the fields are populated, we save the baseline state for easy comparison later
        updateStateHash();
        if (restoredState) {
            focusEmptyField();
        } else {
            focusInitialField();
        }
    }

    void processSourceMessage() {
        if (account != null) {
            setAccount(account);
            loadSmimeFromAccount(account);
        }
        String subject = sourceMessage.getSubject();
        if (subject == null) {
            subject = "";
        }
        if (1 == dataHelper.composeType || 2 == dataHelper.composeType) {
            populateReplyRecipients(sourceMessage, account, 2 == dataHelper.composeType);
            if (!restoredState) {
                copyReplyAttachments();
                if (sourceMessage.isFlagged2()) {
                    copyAttachmentsInBackground(attachments);
                }
            } else {
                refreshAttachmentList();
                refreshPendingAttachments();
            }
            // A case-insensitive check avoids stacking prefixes: "RE: x" stays as it is, and "x"
            // becomes "Re: x".
            if (!subject.toLowerCase(Locale.US).startsWith("re:")) {
                subjectEdit.setText(String.format("Re: %s", subject));
            } else {
                subjectEdit.setText(subject);
            }
        } else if (3 == dataHelper.composeType) {
            if (!subject.toLowerCase(Locale.US).startsWith("fwd:")) {
                subjectEdit.setText("Fwd: " + subject);
            } else {
                subjectEdit.setText(subject);
            }
            if (!restoredState) {
                // A forward takes every copyable attachment when isDraftReady is true. Otherwise
                // it takes only the inline ones and, if the source was already forwarded, sets
                // disableSmartFwd.
                if (host.isDraftReady()) {
                    copyForwardAttachments();
                } else {
                    copyReplyAttachments();
                    if (sourceMessage.isForwarded()) {
                        dataHelper.disableSmartFwd = true;
                    }
                }
                if (sourceMessage.isFlagged2()) {
                    copyAttachmentsInBackground(attachments);
                }
            } else {
                refreshAttachmentList();
                refreshPendingAttachments();
            }
            checkSizeLimit(false);
        } else {
            LogUtils.d("JadeMail", "Unexpected action for a call to processSourceMessage " + dataHelper.composeType);
        }
        checkSizeLimit(!restoredState);

        bodyEdit.setContentWithSignature(dataHelper.content, dataHelper.signature);
        IBody body = sourceMessage.getBody();
        String content = body.getContent();
        String html = body.getHtmlContent();
        String text = null;
        // Quoted text of a resolved encrypted message is not shown.
        if (sourceMessage.isStarred() && sourceMessage.getResolveResult() != null) {
            html = null;
        } else {
            text = content;
        }
        loadHtmlBody(text, html);
        setIncludeQuotedText(true);
        updateRecipientVisibility();

        refreshLayoutState();

        // After the users sees the fields in the filled-in state, we save the "baseline" view state for future
        // comparisons.
        updateStateHash();

        focusInitialField();
        refreshRecipientDisplay(true);
    }

    private void updateStateHash() {
        // A fresh screen records its baseline in originHashCode, which handleBackPressed compares
        // against. A restored screen keeps the baseline it saved and only refreshes lastStateHash.
        // Without a stored message, lastStateHash keeps its previous value, so the first
        // saveDraftMessage writes unless the state happens to hash to the same value.
        if (!restoredState) {
            dataHelper.originHashCode = computeStateHash();
            if (composeMessage != null) {
                lastStateHash = dataHelper.originHashCode;
            }
        } else {
            lastStateHash = computeStateHash();
        }
    }

    /**
     * A count of -1 means no screenshots are wanted.
     */
    private void startScreenshotCapture() {
        final int count = host.getAttachmentCount();
        if (count != -1) {
            new BaseAsyncTask<Void>() {
                private final List<IAttachment> captured = new ArrayList<>();

                @Override
                protected Void onAsyncExecute(Void[] params) {
                    for (int i = 0; i < count; ++i) {
                        IAttachment screenshot = AttachmentUtilities.captureScreenshot(getActivity());
                        if (screenshot != null) {
                            captured.add(screenshot);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    for (IAttachment screenshot : captured) {
                        addAttachment(screenshot);
                    }
                    focusInitialField();
                }
            }.executeWithActivity(activity);
        }
    }

    private void startMessageExport() {
        final long[] ids = host.getAttachmentIds();
        if (ids != null && ids.length != 0) {
            new BaseAsyncTask<Void>() {
                private final List<IAttachment> exportedList = new ArrayList<>();

                @Override
                protected Void onAsyncExecute(Void[] params) {
                    for (long id : ids) {
                        try {
                            IMessage message = UnitedAccount.getInstance().getMessageById(id);
                            IAttachment exported = AttachmentUtilities.exportMessage(getActivity(), message);
                            if (exported != null) {
                                exportedList.add(exported);
                            }
                        } catch (EntityNotFoundException e) {
                            // ignore
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    for (IAttachment exported : exportedList) {
                        addAttachment(exported);
                    }
                    focusInitialField();
                }
            }.executeWithActivity(activity);
        }
    }

    /**
     * Populate the recipient fields for a reply.
     *
     * @param message  Reference message to be parsed for data
     * @param account  Current account; its address is left out of the recipients.
     * @param replyAll Populate the cc line with all addresses from message if true
     */
    void populateReplyRecipients(IMessage message, IAccount account, boolean replyAll) {
        clearRecipientInputs();

        boolean sent = false;
        IAddress[] to = message.getReplyToList();

        if (to.length == 0) {
            to = message.getRecipients();
        }

        String replyTo = account.getSyncState();
        // A match against the first reply-to address means the source was sent by this account.
        // The reply then goes to the original recipients rather than back to this account.
        if (to.length > 0 && replyTo.equalsIgnoreCase(to[0].getAddress())) {
            // The message was sent by the current user.
            sent = true;
        }

        if (!replyAll) {
            IAddress[] recipients = sent ? message.getReplyTo() : to;
            toView.getEditor().addAddresses(recipients);
        } else {
            ArrayList<IAddress> addressList = new ArrayList<>();

            if (sent) {
                toView.getEditor().addAddressesExcluding(message.getReplyTo(), null, addressList);
                ccAddressView.getEditor().addAddressesExcluding(message.getCc(), null, addressList);
            } else {
                // In reply all, this account's own address is excluded, and addressList collects
                // what has been added, so the same address is not entered twice across To and Cc.
                toView.getEditor().addAddressesExcluding(to, replyTo, addressList);
                toView.getEditor().addAddressesExcluding(message.getReplyTo(), replyTo, addressList);
                ccAddressView.getEditor().addAddressesExcluding(message.getCc(), replyTo, addressList);
            }
        }

        updateSummaryText(replyAll);
        updateRecipientVisibility();
    }

    private CharSequence formatAddressNames(String input) {
        boolean start = true;
        Address[] addresses = Address.parse(input, true);
        StringBuilder sb = new StringBuilder();
        for (Address address : addresses) {
            if (start) {
                start = false;
            } else {
                sb.append(", ");
            }
            if (address.getPersonal() == null) {
                sb.append(address.getAddress());
            } else {
                sb.append(address.getPersonal());
            }
        }

        return sb.toString();
    }

    /**
     * Show or hide the proper views to reflect the current view state.
     */
    private void refreshLayoutState() {
        updateBodyLayout();
        updateCcVisibility();
        updateDetailViewVisibility();
    }

    private void updateBodyLayout() {
        if (dataHelper.inQuickResponse) {
            detailView.setVisibility(View.GONE);
            compactBody.setVisibility(View.VISIBLE);
        } else {
            showRecipientSummary();
            if (dataHelper.hasQuotedText) {
                detailView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateCcVisibility() {
        if (dataHelper.ccShown) {
            expandCcBcc();
        } else {
            collapseCcBcc();
        }
    }

    private void updateDetailViewVisibility() {
        if (dataHelper.hasQuotedText) {
            detailView.setVisibility(dataHelper.quotedTextShown ? View.VISIBLE : View.GONE);
        }
    }

    final void scheduleAutoSave() {
        activity.getHandler().postDelayed(autoSaveRunnable, AUTO_SAVE_DELAY_MS);
    }

    private void cancelAutoSave() {
        activity.getHandler().removeCallbacks(autoSaveRunnable);
    }

    /**
     * Add a list of addresses as recipients.
     *
     * @param addresses addresses
     */
    private void addRecipients(IAddress[] addresses) {
        toView.getEditor().addAddresses(addresses);
        updateSummaryText(dataHelper.composeType == 2);
    }

    private void updateToRecipient(String address) {
        toView.removeAddress(address);
        updateSummaryText(dataHelper.composeType == 2);
    }

    private void updateSummaryText(boolean replyAll) {
        StringBuilder input = new StringBuilder();
        input.append(toView.getEditor().getAddresses());
        if (replyAll) {
            input.append(ccAddressView.getEditor().getAddresses());
        }
        toSummary.setText(formatAddressNames(input.toString()));
    }

    /**
     * Selectively shows or hides the quoted text view based on includeQuotedText.
     *
     * @param show true if the quoted text view should be shown
     */
    private void setIncludeQuotedText(boolean show) {
        includeQuotedText = show;
        includeQuotedCheck.setChecked(show);
        if (htmlView != null) {
            htmlView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Quoted HTML is preferred. Plain text is converted to HTML, and a missing body becomes an
     * empty page. It always marks quoted text as present, shown unless the screen is in
     * quick-response mode.
     */
    private void loadHtmlBody(String text, String html) {
        boolean isPlainText = TextUtils.isEmpty(html);
        String body = isPlainText ? text : html;

        if (body == null) {
            body = "";
        }

        if (isPlainText) {
            body = EmailHtmlUtil.textToHtml(body);
        }
        dataHelper.hasQuotedText = true;
        dataHelper.quotedTextShown = !dataHelper.inQuickResponse;

        // htmlView is null once the view is destroyed. An async body load that finishes later then
        // only updates the flags.
        if (htmlView != null) {
            body = replaceInlineImages(body);
            htmlView.loadDataWithBaseURL("email://", body, "text/html", "utf-8", null);
        }
    }

    /**
     * Points inline image references in quoted HTML at each attachment's location, or else at a
     * base64 data URI of its content. getThumbnailPath is used as the content-id key here, in
     * findAttachmentByContentId and in syncAttachments.
     */
    private String replaceInlineImages(String body) {
        Map<String, IAttachment> allowedInlineAttachments = new HashMap<>(10);
        for (IAttachment attachment : attachments) {
            if (attachment.isInline()) {
                allowedInlineAttachments.put(attachment.getThumbnailPath(), attachment);
            }
        }
        // Use a regex to find the inline images. We need to match the following content-ID
        // reference strings:
        // src="cid:___"
        if (allowedInlineAttachments.size() != 0) {
            // Group 1 keeps the `<img ... src=` prefix, and group 3 is the id after "cid:". For
            // example, `<img alt="" src="cid:abc">` gives the key "abc".
            Pattern findReferences = Pattern.compile(
                    "(<\\s*img(?:[^>]*)?\\s+src\\s*=)\\s*\"(cid:([^\"]*))\"",
                    Pattern.CASE_INSENSITIVE);
            Matcher matcher = findReferences.matcher(body);
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                String label = matcher.group(3);
                IAttachment attachment = allowedInlineAttachments.get(label);
                if (attachment != null) {
                    String canonicalLocation = attachment.getLocation();
                    byte[] content = attachment.getContent();
                    String dataLocation = "data:";

                    if (canonicalLocation != null) {
                        // References with no matching attachment, or with neither a location nor
                        // content, stay unchanged, because the next appendReplacement or
                        // appendTail copies the text across.
                        matcher.appendReplacement(sb, "$1\"" + canonicalLocation + "\"");
                    } else if (content != null && content.length > 0) {
                        dataLocation += attachment.getFileName();
                        dataLocation += ";base64,";
                        dataLocation += Base64.encodeToString(attachment.getContent(), Base64.NO_WRAP);
                        matcher.appendReplacement(sb, "$1\"" + dataLocation + "\"");
                    }
                }
            }
            matcher.appendTail(sb);
            body = sb.toString();
        }
        return body;
    }

    /**
     * Selects the account's row in the spinner by id. For types other than 6 and 7, the signature
     * is recomputed. Directory search is enabled only for EAS accounts whose needsProvisioning is
     * true; all others clear it.
     */
    private void setAccount(IAccount account) {
        if (tempAccount) {
            UnitedAccount.getInstance().removeAccount(account);
        }

        this.account = account;
        dataHelper.senderId = account.getAccountId();
        accountNameText.setText(this.account.getSyncState());
        for (int i = 0; i < accountSpinner.getCount(); i++) {
            if (accountSpinner.getItemIdAtPosition(i) ==
                    this.account.getAccountId()) {
                accountSpinner.setSelection(i, true);
                break;
            }
        }
        if (6 != dataHelper.composeType && 7 != dataHelper.composeType) {
            dataHelper.signature = ComposeHelper.getSignature(activity, this.account, true);
        }

        IAccount.IEasAccount easAccount = account instanceof IAccount.IEasAccount &&
                ((IAccount.IEasAccount) account).needsProvisioning() ?
                (IAccount.IEasAccount) account :
                null;
        toView.getEditor().setSearchGalAccount(easAccount);
        ccAddressView.getEditor().setSearchGalAccount(easAccount);
        bccAddressView.getEditor().setSearchGalAccount(easAccount);
    }

    /**
     * Handle spinner state changes; the selected account is looked up by its id.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // Ignores the first callback when no account is set yet, a reselection of the current
        // account, and the invalid id -1.
        if (null == account || id == account.getAccountId() || id == -1L) {
            // if this is initialization call back, do nothing.
            return;
        }

        try {
            IAccount selected = UnitedAccount.getInstance().getAccountById(id);
            setAccount(selected);
            loadSmimeFromAccount(selected);
            refreshRecipientDisplay(true);
            if (this.autoSignature) {
                bodyEdit.updateSignature(dataHelper.signature);
            }
        } catch (EntityNotFoundException e) {
            // If the selected account has gone, the spinner is refilled and the sender stays as it
            // was.
            Collection<IAccount> accountList = UnitedAccount.getInstance().getEnabledAccounts();
            contactAdapter.setAccounts(accountList);
            contactAdapter.notifyDataSetChanged();
        }
        // The size limit depends on the account, so it is checked again after any selection.
        checkSizeLimit(true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // The account spinner will always have an item selected.
        throw new RuntimeException();
    }

    /**
     * Add a list of addresses to a specific field as recipients.
     *
     * @param addresses addresses
     * @param field     request code of the field: 6 to, 7 cc, 8 bcc
     */
    private void addRecipientsToField(IAddress[] addresses, int field) {
        if (addresses == null) {
            return;
        }

        switch (field) {
            case 6:
                toView.getEditor().addAddresses(addresses);
                break;
            case 7:
                ccAddressView.getEditor().addAddresses(addresses);
                break;
            case 8:
                bccAddressView.getEditor().addAddresses(addresses);
                break;
            default:
                break;
        }
    }

    /**
     * Check if all the mail addresses are valid
     *
     * @return true if all addresses are valid
     */
    boolean areAllAddressesValid() {
        String[] addresses = {toView.getEditor().getAddresses(), ccAddressView.getEditor().getAddresses(), bccAddressView.getEditor().getAddresses()};

        for (String address : addresses) {
            if (!Address.isAllValid(address, true)) {
                return false;
            }
        }
        return true;
    }

    private void clearRecipientInputs() {
        toView.getEditor().clearRecipients();
        ccAddressView.getEditor().clearRecipients();
        bccAddressView.getEditor().clearRecipients();
        hideAddButtons();
    }

    private void hideAddButtons() {
        toView.setShowAddButton(false);
        ccAddressView.setShowAddButton(false);
        bccAddressView.setShowAddButton(false);
    }

    /**
     * Built once and reused. Both choices close the screen, and only the first one saves the draft
     * first.
     */
    private void showActionList() {
        if (actionListDialog == null) {
            ArrayList<CharSequence> itemList = new ArrayList<>(2);
            itemList.add(getResources().getString(R.string.save_as_draft_action));
            itemList.add(getResources().getString(R.string.discard_message_action));
            ArrayList<Integer> cookieList = new ArrayList<>(2);
            cookieList.add(ACTION_ITEM_ONE);
            cookieList.add(ACTION_ITEM_TWO);
            actionListDialog = ActionListDialog
                    .newInstance(activity, null, new ActionListDialog.ActionListCallback() {
                        @Override
                        public void onActionItemSelected(int cookie) {
                            if (ACTION_ITEM_ONE.intValue() == cookie) {
                                saveDraftMessage();
                            }
                            shouldFinish = true;
                            host.onBodyLoadFailed();
                        }
                    }, itemList, cookieList);
            actionListDialog.showDialog();
        } else {
            actionListDialog.showDialog();
        }
    }

    /**
     * Saves first, so composeMessage exists and its id can be handed to the timer.
     */
    final void openTimer() {
        saveDraftMessage();
        Intent timerIntent = TimerActivity.createIntent(getActivity(), composeMessage.getId());
        startActivityForResult(timerIntent, 9);
    }

    /**
     * Fingerprint of everything that makes the draft dirty. A value left out of these entries
     * never marks the draft as changed, so neither the back-press prompt nor saveDraftMessage will
     * notice edits to it. The attachment entry depends on the list's order and on each
     * attachment's own hashCode.
     */
    private int computeStateHash() {
        ContentValues cv = new ContentValues();

        if (account != null) {
            cv.put("from", new Address(account.getSyncState(), account.getDeviceId()).getKey());
        }
        cv.put("to", dataHelper.to);
        cv.put("cc", dataHelper.cc);
        cv.put("bcc", dataHelper.bcc);
        cv.put("subject", dataHelper.subject);
        cv.put("text", bodyEdit.getHtml());
        cv.put("include_quote", includeQuotedText);
        if (attachments != null) {
            cv.put("attachment", attachments.hashCode());
        }
        /* To judge whether the state has been modified, important status
         * should be included.
         */
        cv.put("encryptionAlias", dataHelper.encryptionAlias);
        cv.put("encryptionEnabled", dataHelper.encryptionEnabled);
        cv.put("encryptionWithoutCert", dataHelper.encryptionWithoutCert);
        cv.put("signAlias", dataHelper.signAlias);
        cv.put("signEnabled", dataHelper.signEnabled);

        return cv.hashCode();
    }

    /**
     * Writes the draft only when the fingerprint differs from the last one written. lastStateHash
     * is updated before anything is written, so repeated calls with no edits in between
     * (auto-save, onPause, onSaveInstanceState, send, timer) write at most once.
     */
    final void saveDraftMessage() {
        int hashCode = computeStateHash();
        if (lastStateHash != hashCode) {
            lastStateHash = hashCode;
            // Runs before the fields are filled, so after a sender change the fields go into a
            // fresh message rather than the one tied to the old account.
            recreateMessageIfAccountChanged();
            fillMessageFields(composeMessage, dataHelper.to);

            IBody body = composeMessage.getBody();

            // A message with no mailbox has never been stored. Only then is the source message's
            // quote copied in and the message filed under drafts; later saves update the stored
            // message in place.
            boolean copiedBodyForSend = composeMessage.getMailbox() == null;
            if (copiedBodyForSend && sourceMessage != null && dataHelper.hasQuotedText) {
                composeMessage.copyFrom(sourceMessage);
                if (sourceMessage.isOutgoing()) {
                    composeMessage.setSizeLimit(4194304);
                }
                IBody newBody = sourceMessage.getBody();
                body.setHtmlContent(newBody.getHtmlContent());
                body.setPreview(newBody.getContent());
                // These bits are read back elsewhere: getTitleResId and sendOrQueueMessage test
                // hasFlag(1), hasFlag(4) and hasFlag(2), and recreateMessageIfAccountChanged
                // copies them to a new message.
                switch (dataHelper.composeType) {
                    case 1:
                        composeMessage.setSizeLimit(1);
                        break;
                    case 2:
                        composeMessage.setSizeLimit(4);
                        break;
                    case 3:
                        composeMessage.setSizeLimit(2);
                        break;
                    default:
                        break;
                }

                String recipients = Address.pack(sourceMessage.getRecipients());
                String replyTo = Address.pack(sourceMessage.getReplyTo());
                String ccStr = Address.pack(sourceMessage.getCc());
                SimpleDateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.message_compose_reply_header_fmt));
                String sendDate = dateFormat.format(new Date(sourceMessage.getTimestamp()));
                String subject = sourceMessage.getSubject();
                if (replyTo == null) {
                    replyTo = "";
                }
                String quotedText = getString(
                        R.string.message_compose_quoted_text, recipients, sendDate, replyTo);
                StringBuilder quotedTextBuilder = new StringBuilder(quotedText);
                if (!TextUtils.isEmpty(ccStr)) {
                    quotedTextBuilder.append(getString(
                            R.string.message_compose_quoted_cc, ccStr));
                }
                quotedTextBuilder.append(getString(
                        R.string.message_compose_quoted_subject, subject));
                body.setQuotedText(quotedTextBuilder.toString());
            }

            // onBodyLoaded reads this bit back: when hasFlag(131072) is set, the quoted text
            // starts unchecked when the draft is reopened.
            if (includeQuotedText) {
                composeMessage.setStatus(131072);
            } else {
                composeMessage.setSizeLimit(131072);
            }
            // The S/MIME bits written here are the ones loadSmimeFromMessage reads when the draft
            // is opened again.
            applySmimeToMessage();

            if (dataHelper.disableSmartFwd) {
                composeMessage.setSizeLimit(262144);
            }
            composeMessage.setBody(body);

            if (copiedBodyForSend) {
                saveToDrafts(account, composeMessage);
            }
        }
    }

    /**
     * Saves first, so composeMessage exists and matches the screen. If getInbox returns no
     * mailbox, the subscribed mailboxes are logged and nothing is sent.
     */
    final void sendOrQueueMessage() {
        saveDraftMessage();
        IMailbox outbox = account.getInbox();
        if (outbox == null) {
            StringBuilder msgBuilder = new StringBuilder();
            for (IMailbox item : account.getSubscribedMailboxes()) {
                msgBuilder.append("\r\n").append(item.getFolderPath()).append(": type=")
                        .append(item.getTotalCount());
            }
            LogUtils.f(LogUtils.LogCategory.ENTITY, "Outbox is not found." + msgBuilder.toString());
            ToastManager.showIconToastResource(R.drawable.ic_error_outline_24dp,
                    R.string.toast_error_cannot_find_outbox);
        } else {
            // Without hasFlag(8388608), the single draft is queued and the original is marked from
            // the reply and forward bits. With it, one copy per address is queued and the draft
            // itself is only saved.
            if (!composeMessage.hasFlag(8388608)) {
                outbox.containsMessage(composeMessage);
                composeMessage.requestSync(true);
                if (composeMessage.getOriginal() != null) {
                    if (composeMessage.hasFlag(2)) {
                        composeMessage.getOriginal().setAnswered(true);
                    } else if (composeMessage.hasFlag(1) || composeMessage.hasFlag(4)) {
                        try {
                            composeMessage.getOriginal().setStarred(true);
                        } catch (OperationException e) {
                            LogUtils.e(TAG, e.toString());
                        }
                    }
                }

                hideKeyboard(true);
                if (UIEnvironmentUtils.supportsKitKat()) {
                    unsendHint = new UnsendHint(getActivity());
                    unsendHint.showForMessage(composeMessage);
                }

                // The extras go back to the caller through the result intent, so it can offer to
                // unsend.
                this.activity.getIntent().putExtra(EXTRA_SHOW_UNSEND_TOAST, true);
                this.activity.getIntent().putExtra(EXTRA_UNSEND_MESSAGE_ID, composeMessage.getId());
                this.activity.setResult(Activity.RESULT_OK, this.activity.getIntent());
            } else {
                // One message per recipient.
                for (IAddress addr : composeMessage.getReplyTo()) {
                    IMessage newMessage = ModelFactory.getInstance().createEmptyMessage();
                    fillMessageFields(newMessage, addr.toString());
                    outbox.containsMessage(newMessage);
                    newMessage.requestSync(true);
                }
                try {
                    composeMessage.save();
                } catch (OperationException e) {
                    LogUtils.e(TAG, e.toString());
                }
            }
            shouldFinish = true;
            host.onBodyLoadFailed();
        }
    }

    /**
     * When the account changes, a new message is created from the previous one,
     * which is then discarded.
     */
    private void recreateMessageIfAccountChanged() {
        // Creates a message if none exists. If the message belongs to another account, a
        // replacement is built: its attachments are detached, and it keeps the hasFlag(8388608)
        // bit, the source link, the body parts and the reply and forward bits. The old message is
        // then saved.
        if (null == composeMessage) {
            composeMessage = ModelFactory.getInstance().createEmptyMessage();
        }

        if (composeMessage.getAccount() != null &&
                composeMessage.getAccount() != account) {
            IMessage originMessage = composeMessage;
            boolean requestSR = originMessage.hasFlag(8388608);
            IMessage sourceMessage = originMessage.getOriginal();

            for (IAttachment oldAttachment : originMessage.getAttachments()) {
                originMessage.removeAttachment(oldAttachment);
            }
            composeMessage = ModelFactory.getInstance().createEmptyMessage();
            if (requestSR) {
                composeMessage.setSizeLimit(8388608);
            }

            // Now copy
            if (sourceMessage != null) {
                composeMessage.copyFrom(sourceMessage);
                IBody originBody = originMessage.getBody();
                IBody newBody = composeMessage.getBody();
                newBody.setPreview(originBody.getPlainText());
                newBody.setHtmlContent(originBody.getQuotedText());
                newBody.setQuotedText(originBody.getSignatureText());

                if (originMessage.hasFlag(1)) {
                    composeMessage.setSizeLimit(1);
                }
                if (originMessage.hasFlag(4)) {
                    composeMessage.setSizeLimit(4);
                }
                if (originMessage.hasFlag(2)) {
                    composeMessage.setSizeLimit(2);
                }
            }

            try {
                originMessage.save();
            } catch (OperationException e) {
                LogUtils.e(TAG, e.toString());
            }
        }
    }

    /**
     * Put the message into the account's drafts mailbox.
     *
     * @param accountSaveTo account drafts will be saved to
     * @param message       message to save in draft
     * @return false if the account has no drafts mailbox
     */
    private boolean saveToDrafts(IAccount accountSaveTo, IMessage message) {
        IMailbox drafts = accountSaveTo.getMailboxOfType(3);
        if (drafts != null) {
            drafts.containsMessage(message);
        } else {
            ToastManager.showIconToastResource(R.drawable.ic_error_outline_24dp,
                    R.string.toast_error_cannot_find_drafts);
            LogUtils.d(LogUtils.LogCategory.ENTITY, "No %s folder found for account %s", "Drafts", this.account.getSyncState());
            return false;
        }
        return true;
    }

    /**
     * The sendto parameter lets sendOrQueueMessage fill each per-recipient copy with a single
     * address. Both timestamps are set to the same current time, and attachments are synchronised
     * last.
     */
    private void fillMessageFields(IMessage message, String sendto) {
        IBody body = message.getBody();
        if (TextUtils.isEmpty(message.getUid())) {
            message.setSubject(ModelConstants.generateMessageId());
        }
        long now = System.currentTimeMillis();
        message.setReceivedTime(now);
        message.setTimestamp(now);
        if (account.isSyncEnabled() && account.applyPolicy(false)) {
            message.setMailboxId(account.getSyncState());
        } else {
            message.setMailboxId(new Address(account.getSyncState(), account.getDeviceId()).getKey());
        }
        message.setFrom(sendto);
        message.setTo(dataHelper.cc);
        message.setSummary(dataHelper.bcc);
        message.setCc(dataHelper.subject);
        body.setRawContent(bodyEdit.getPlainText());
        body.setContent(bodyEdit.getHtml());
        body.clearContent();
        message.setFlags(3);
        syncAttachments(message);
    }

    /**
     * Stores the draft id and the attachment list as two parallel arrays of the same length. Entry
     * i holds either an attachment id (with a null URI) or 0 with the attachment's location. An
     * empty list stores null for both arrays.
     */
    private void saveComposeState(Bundle outState) {
        if (composeMessage != null) {
            dataHelper.draftId = composeMessage.getId();
        } else {
            dataHelper.draftId = -1L;
        }
        int attachmentCount = attachments.size();
        if (attachmentCount > 0) {
            long[] attachmentIds = new long[attachmentCount];
            String[] attachmentUris = new String[attachmentCount];
            int i = 0;
            for (IAttachment attachment : attachments) {
                // Attachments owned by the draft are saved by their own id. Others are saved by
                // the id of copy(), and if that copy has no positive id, the location is saved so
                // the attachment can be rebuilt from its URI.
                IAttachment copy = attachment.copy();
                if (composeMessage != null && attachment.getMessage() == composeMessage) {
                    copy = attachment;
                }
                if (copy != null && copy.getId() > 0L) {
                    attachmentIds[i] = copy.getId();
                    attachmentUris[i] = null;
                } else {
                    attachmentIds[i] = 0L;
                    attachmentUris[i] = attachment.getLocation();
                }
                i++;
            }
            dataHelper.attachmentIds = attachmentIds;
            dataHelper.attachmentUris = attachmentUris;
        } else {
            dataHelper.attachmentIds = null;
            dataHelper.attachmentUris = null;
        }
        // Content is saved as HTML; onActivityCreated turns it back with fromHtml and trims it.
        dataHelper.content = bodyEdit.getHtml();
        dataHelper.saveState(outState);
    }

    /**
     * Remove attachments that have been detached in the UI, add new attachments
     *
     * @param message target
     */
    private void syncAttachments(IMessage message) {
        // Drop attachments removed in the UI
        for (IAttachment oldAttachment : message.getAttachments()) {
            if (!attachments.contains(oldAttachment)) {
                oldAttachment.download();
            }
        }

        // Add new attachments
        for (IAttachment attachment : attachments) {
            if (!message.getAttachments().contains(attachment)) {
                message.addAttachment(attachment);
            }
        }

        // Keep inline attachments still referenced by the body
        List<String> inlineIds = bodyEdit.getUsedContentIds();
        // Inline attachments whose id is still used in the body keep flag 512. Unused ones are
        // treated like removals only when the quote is excluded.
        for (IAttachment attachment : message.getAttachments()) {
            if (attachment.isInline()) {
                if (inlineIds.contains(attachment.getThumbnailPath())) {
                    attachment.setFlags(512);
                    continue;
                }
                if (!includeQuotedText) {
                    attachment.download();
                }
            }
        }
    }

    /**
     * The camera file is prepared before the dialog opens, so request code 3 can find it. If there
     * is no storage, a toast is shown but the dialog still opens.
     */
    private void showAddAttachmentDialog() {
        hideKeyboard(false);
        AddAttachmentDialog dialog = AddAttachmentDialog.show(getActivity(), this);
        dataHelper.outputImageFile = dialog.prepareImageFile();
        if (dataHelper.outputImageFile == null) {
            ToastManager.showToast(R.string.msg_no_external_storage);
        }
        dialog.showDialog();
    }

    @Override
    public void onIntentSelected(Intent intent, int requestCode, String toastText) {
        startActivityForResult(intent, requestCode);

        if (!TextUtils.isEmpty(toastText)) {
            activity.showToast(toastText);
        }
    }

    /**
     * If permission is missing, the check asks for it and the result comes back through
     * onRequestPermissionsResult with code 8. Any playing audio is stopped first.
     */
    final void startRecording() {
        if (!SystemPermissionUtils.checkRecordAudioPermission(activity, this)) {
            return;
        }

        final JadeAudioPlayer player = ContextUtils.getAudioPlayer(activity);
        if (player != null) {
            player.stop();
        }

        if (audioRecordView == null) {
            audioRecordView = new AudioRecordView(getActivity(), new AudioRecordView.IAudioRecordViewDelegate() {
                @Override
                public void onFinish(IAttachment audioAttachment) {
                    addAttachment(audioAttachment);
                    stopRecording();
                }
            });
        }
        hideKeyboard(true);
        final ViewGroup decorView = getActivity() == null ?
                null : (ViewGroup) getActivity().getWindow().getDecorView();
        if (decorView != null) {
            // addView fails for a view that already has a parent, so a reused record view is
            // detached first.
            if (audioRecordView.getParent() != null) {
                ViewParent parent = audioRecordView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(audioRecordView);
                }
            }
            attachTransitionListener(decorView);
            decorView.addView(audioRecordView);
            recordViewShown = true;
        }
    }

    /**
     * recordViewShown is always cleared. The view is dropped only when it was actually removed
     * from the decor view.
     */
    final void stopRecording() {
        if (recordViewShown && audioRecordView != null) {
            final ViewGroup decorView = getActivity() == null ?
                    null : (ViewGroup) getActivity().getWindow().getDecorView();
            if (decorView != null) {
                attachTransitionListener(decorView);
                decorView.removeView(audioRecordView);
                audioRecordView = null;
            }
        }
        recordViewShown = false;
    }

    private View getFocusedView() {
        return bodyEdit != null && bodyEdit.hasFocus() ? bodyEdit :
                toView != null && toView.hasFocus() ? toView :
                        ccAddressView != null && ccAddressView.hasFocus() ? ccAddressView :
                                bccAddressView != null && bccAddressView.hasFocus() ? bccAddressView :
                                        subjectEdit != null && subjectEdit.hasFocus() ? subjectEdit :
                                                null;
    }

    private void hideKeyboard(boolean clearFocus) {
        if (null != inputManager && inputManager.isActive()) {
            View focusView = getFocusedView();
            if (focusView != null) {
                if (clearFocus) {
                    focusView.clearFocus();
                }
                inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Installs a temporary LayoutTransition for showing or hiding the record view. The decor
     * view's previous transition is put back once the record view has finished disappearing.
     */
    private void attachTransitionListener(final ViewGroup decorView) {
        if (decorView == null) {
            return;
        }
        final LayoutTransition existLayoutTransition = decorView.getLayoutTransition();
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(final LayoutTransition transition, final ViewGroup container,
                                        View view, int transitionType) {
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view,
                                      int transitionType) {
                if (transitionType == LayoutTransition.DISAPPEARING && view == audioRecordView) {
                    if (container != null && container.isAttachedToWindow()) {
                        decorView.setLayoutTransition(existLayoutTransition);
                    }
                }
            }
        });

        decorView.setLayoutTransition(layoutTransition);
    }

    @Override
    public void onAddLocation() {
        if (SystemPermissionUtils.checkLocationPermission(activity, this)) {
            if (!ConnectivityUtils.getInstance().isConnected()) {
                ToastManager.showToast(R.string.toast_no_connection);
            } else {
                spinView = new SpinView(getActivity());
                spinView.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        spinView = null;
                    }
                });
                spinView.startSpinning();
                JadeLocationManager.getInstance().requestLocation(locationListener);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission request codes are separate from the activity-result codes, even though both
        // use 6 to 8. Codes 6 and 7 retry the location request or open settings. Code 8 retries
        // recording, and a denial does nothing.
        if (requestCode != 6 && requestCode != 7) {
            if (requestCode == 8) {
                SystemPermissionUtils.runOnPermissionResult(permissions, grantResults, new Runnable() {
                    @Override
                    public void run() {
                        startRecording();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        } else {
            SystemPermissionUtils.runOnPermissionResult(permissions, grantResults, new Runnable() {
                @Override
                public void run() {
                    onAddLocation();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    openLocationSettings();
                }
            });
        }
    }

    @Override
    public void onRecordVoice() {
        startRecording();
    }

    @Override
    public void openSmimeSettings() {
        if (account != null) {
            SMIMEActivity.SMIMESettings settings = new SMIMEActivity.SMIMESettings();
            settings.signEnabled = dataHelper.signEnabled;
            settings.encryptionEnabled = dataHelper.encryptionEnabled;
            settings.encryptionWithoutCert = dataHelper.encryptionWithoutCert;
            settings.encryptionAlias = dataHelper.encryptionAlias;
            settings.signAlias = dataHelper.signAlias;
            Intent intent = SMIMEActivity.createIntent(activity, account.getAccountId(), settings);
            startActivityForResult(intent, 11);
        } else {
            ToastManager.showToast(R.string.smime_update_failed);
            LogUtils.e(TAG, "Sender is empty when setting S/MIME in writer.");
        }
    }

    @Override
    public IAttachment findAttachmentByContentId(String contentId) {
        for (IAttachment attachment : attachments) {
            if (attachment.isInline() && TextUtils.equals(attachment.getThumbnailPath(), contentId)) {
                return attachment;
            }
        }
        return null;
    }

    /**
     * Duplicates are detected by comparing the URI string with each attachment's location.
     */
    private void addAttachmentFromUri(Uri uri) {
        if (isAttachmentUriAdded(uri)) {
            ToastManager.showIconToastResource(R.drawable.ic_error_outline_24dp,
                    R.string.toast_attachment_duplicated);
            return;
        }
        // Kept until the add finishes or a dialog is answered, so onActivityCreated can retry it
        // after recreation.
        dataHelper.addingAttachmentUri = uri;

        InputStream uriStream = null;
        try {
            if (uri != null) {
                uriStream = activity.getContentResolver().openInputStream(uri);
            }
        } catch (FileNotFoundException e) {
            uriStream = null;
        } finally {
            // The stream only tests that the URI can be opened, and it is closed at once. After
            // closing, a non-null reference just means that the open succeeded.
            IOUtils.closeQuietly(uriStream);
        }

        if (uriStream == null) {
            InformationDialog dialog = InformationDialog.show(activity, null,
                    dialogCallback, activity.getString(R.string.toast_attachment_not_exist), true, false);
            dialog.setCancelable(false);
            dialog.showDialog();
        } else {
            checkAndAddAttachment(AttachmentUtilities.createAttachment(activity, uri));
        }
    }

    /**
     * A null or empty URI is never treated as a duplicate.
     */
    private boolean isAttachmentUriAdded(Uri uri) {
        String uriString = null;
        if (uri != null) {
            uriString = uri.toString();
        }
        if (!TextUtils.isEmpty(uriString)) {
            for (IAttachment att : attachments) {
                String loc = att.getLocation();
                if (uriString.equals(loc)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void addAttachmentIfSupported(Uri uri) {
        IAttachment attachment = AttachmentUtilities.createAttachment(activity, uri);
        String displayName = attachment.getFileName();
        if (!TextUtils.isEmpty(displayName) &&
                MimeUtility.mimeTypeMatches(displayName, AttachmentUtilities.ACCEPTED_TYPES)) {
            checkAndAddAttachment(attachment);
        }
    }

    private void loadMessageAttachments() {
        for (IAttachment attachment : composeMessage.getAttachments()) {
            Long attachmentId = attachment.getAttachmentId();
            // Skip attachments that have no content available locally.
            if (attachmentId != null && attachmentId > 0L && attachment.copy() == null
                    && attachment.getLocation() == null && attachment.getContent() == null) {
                continue;
            }
            attachment.setFlags(4);
            attachments.add(attachment);
        }
        refreshAttachmentList();
        refreshPendingAttachments();
    }

    /**
     * Copies made from an incoming message in an account with S/MIME enabled are flagged 256.
     */
    private void copyForwardAttachments() {
        boolean decrypt = sourceMessage.getAccount() != null &&
                sourceMessage.getAccount().isSmimeEnabled() &&
                !sourceMessage.isOutgoing();
        for (IAttachment attachment : sourceMessage.getAttachments()) {
            if (AttachmentUtilities.isCopyable(attachment)) {
                IAttachment copy = attachment.getParentAttachment();
                if (decrypt) {
                    copy.setFlags(256);
                }
                copy.setFlags(4);
                attachment.setFlags(4);
                attachments.add(copy);
            }
        }
        refreshAttachmentList();
        refreshPendingAttachments();
    }

    private void copyReplyAttachments() {
        for (IAttachment attachment : sourceMessage.getAttachments()) {
            if (attachment.isInline() && AttachmentUtilities.isCopyable(attachment)) {
                IAttachment copy = attachment.getParentAttachment();
                copy.setFlags(4);
                attachment.setFlags(4);
                attachments.add(copy);
            }
        }
        refreshAttachmentList();
        refreshPendingAttachments();
    }

    /**
     * Works on a snapshot, so later edits to attachments cannot disturb the background loop.
     * Copies run serially.
     */
    private void copyAttachmentsInBackground(List<IAttachment> attachmentsToCopy) {
        final List<IAttachment> attachmentCopy = new ArrayList<>(attachmentsToCopy);

        JadeExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                for (IAttachment attachment : attachmentCopy) {
                    attachment.cacheContent();
                }
            }
        }, Job.Priority.NORMAL);
    }

    /**
     * Attachments go through a fixed chain of checks: embedded size, then compression offer, then
     * account limit, then free memory, then addAttachment. Each dialog either resumes the chain or
     * drops the attachment.
     */
    private void checkAndAddAttachment(final IAttachment attachment) {
        if (attachment.isEmbedded()) {
            checkEmbeddedAttachment(attachment);
        } else {
            checkAttachmentType(attachment);
        }
    }

    /**
     * Embedded attachments up to 1 MiB (1048576 bytes) pass straight on. Larger ones continue only
     * if the dialog's positive button is pressed.
     */
    private void checkEmbeddedAttachment(final IAttachment attachment) {
        if (attachment.getSize() <= 1048576L) {
            checkAttachmentType(attachment);
        } else {
            DialogBase.DialogCallback callback = new DialogBase.DialogCallback() {

                @Override
                public void onDialogPositiveButtonClick(int dialogId) {
                    checkAttachmentType(attachment);
                }

                @Override
                public void onDialogNegativeButtonClick(int dialogId) {
                    // Do nothing
                }
            };
            String title = activity.getResources().getString(
                    R.string.message_compose_attachment_too_big, attachment.getMimeType());
            String tips = activity.getResources().getString(R.string.message_compose_add_anyway);
            String ignoreString = activity.getResources().getString(R.string.ignore);
            InformationDialog dialog = InformationDialog.showWithTexts(activity, null,
                    callback, title, tips, ignoreString);
            dialog.showDialog();
        }
    }

    /**
     * Files up to 1 MiB, files with no name and file types that do not compress are not offered
     * zipping. For the rest, only the positive button continues, and the zipped file replaces the
     * original. Any other answer adds nothing.
     */
    private void checkAttachmentType(final IAttachment attachment) {
        if (attachment.getSize() <= 1048576L
                || TextUtils.isEmpty(attachment.getFileName())
                || MimeUtility.mimeTypeMatches(attachment.getFileName(), AttachmentUtilities.UNCOMPRESSIBLE_TYPES)) {
            checkAttachmentSize(attachment);
            return;
        }
        DialogBase.DialogCallback callback = new DialogBase.DialogCallback() {
            @Override
            public void onDialogPositiveButtonClick(int dialogId) {
                Uri uri = zipAttachment(activity,
                        Uri.parse(attachment.getLocation()),
                        attachment.getMimeType());
                if (uri != null) {
                    checkAttachmentSize(AttachmentUtilities.createAttachment(activity, uri));
                }
            }

            @Override
            public void onDialogNegativeButtonClick(int dialogId) {

            }
        };
        String title = activity.getResources().getString(
                R.string.message_compose_zip_too_big, attachment.getMimeType());
        String tips = activity.getResources().getString(R.string.message_compose_add_anyway);
        String ignoreString = activity.getResources().getString(R.string.ignore);
        InformationDialog
                .showWithTexts(activity, null, callback, title, tips, ignoreString).showDialog();
    }

    /**
     * Any I/O failure returns null, and the caller then adds nothing. The name argument becomes
     * the zip file's name with ".zip" appended.
     */
    private Uri zipAttachment(Context context, Uri uri, String name) {
        Uri result = null;
        try {
            InputStream input = context.getContentResolver().openInputStream(uri);
            File output = new File(DirectoryUtils.getInstance().getTempDirectory(), name + ".zip");
            // Deletes any leftover file of the same name first, so createNewFile can succeed. If
            // it still returns false, nothing is zipped.
            output.delete();
            if (output.createNewFile()) {
                File zipped = ZipUtility.zip(input, output, name);
                if (zipped != null) {
                    result = Uri.fromFile(zipped);
                }
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * A limit of zero or less means the account sets no limit.
     */
    private void checkAttachmentSize(final IAttachment attachment) {
        int maxSize = AttachmentUtilities.getMaxAttachmentSize(account);
        if (maxSize > 0 && attachment.getSize() > maxSize) {
            InformationDialog.show(
                    activity, null, dialogCallback,
                    getResources().getString(R.string.message_compose_attachment_size), true, false).showDialog();
        } else {
            checkMemoryAndAdd(attachment);
        }
    }

    /**
     * Refuses an attachment whose size is at least the available memory, or any attachment while
     * the system reports low memory. If the ActivityManager is missing, the check is skipped.
     */
    private void checkMemoryAndAdd(final IAttachment attachment) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            if (memoryInfo.availMem <= attachment.getSize() || memoryInfo.lowMemory) {
                String msg = activity.getResources().getString(
                        R.string.message_compose_attachment_too_big, attachment.getMimeType());
                InformationDialog
                        .show(activity, null, dialogCallback, msg, false, true).showDialog();
                return;
            }
        }
        addAttachment(attachment);
        dataHelper.addingAttachmentUri = null;
    }

    /**
     * Attachments with isRemoved() set go to the voice grid and the rest to the main grid. An
     * empty subject is filled from the attachment's getMimeType.
     */
    private void addAttachment(IAttachment attachment) {
        attachments.add(attachment);
        if (attachment.isRemoved()) {
            refreshPendingAttachments();
        } else {
            refreshAttachmentList();
        }
        if (TextUtils.isEmpty(dataHelper.subject)) {
            dataHelper.subject = attachment.getMimeType();
            subjectEdit.setText(dataHelper.subject);
        }
        checkSizeLimit(true);
    }

    /**
     * The main grid leaves out inline, isRemoved() and isPending() attachments.
     * refreshPendingAttachments shows the non-inline isRemoved() ones.
     */
    private void refreshAttachmentList() {
        List<IAttachment> attachmentList = new LinkedList<>();
        for (IAttachment attach : attachments) {
            if (!attach.isInline() && !attach.isRemoved() && !attach.isPending()) {
                attachmentList.add(attach);
            }
        }
        attachmentAdapter.setAttachments(attachmentList);
    }

    private void removeAttachment(IAttachment attachment) {
        boolean isVoice = attachment != null && attachment.isRemoved();
        attachments.remove(attachment);
        dataHelper.disableSmartFwd |= attachment.hasFlag(256);
        if (isVoice) {
            refreshPendingAttachments();
        } else {
            refreshAttachmentList();
        }
        checkSizeLimit(false);
    }

    private void refreshPendingAttachments() {
        List<IAttachment> attachmentList = new LinkedList<>();
        for (IAttachment attach : attachments) {
            if (!attach.isInline() && attach.isRemoved()) {
                attachmentList.add(attach);
            }
        }
        voiceAdapter.setAttachments(attachmentList);
        voiceAdapter.notifyDataSetChanged();
    }

    /**
     * Only focus gains matter. When the subject gets focus, an empty Cc/Bcc block collapses;
     * otherwise the view scrolls so the subject sits about mid-screen.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            return;
        }
        switch (view.getId()) {
            case R.id.msg_body_text:
                if (dataHelper.ccShown && noRecipientsInCc()) {
                    collapseCcBcc();
                }
                break;
            case R.id.msg_subject:
                if (dataHelper.ccShown) {
                    if (noRecipientsInCc()) {
                        collapseCcBcc();
                        ccCollapsePending = true;
                    } else {
                        final int toAndCc = toView.getHeight() + ccBccHeight();
                        UiUtilities.smoothScrollTo(scrollView, scrollOffsetFor(toAndCc));
                    }
                } else {
                    final int toAndRow = toView.getHeight() + ccBccRow.getHeight();
                    UiUtilities.smoothScrollTo(scrollView, scrollOffsetFor(toAndRow));
                }
                break;
            case R.id.msg_cc_bcc_row:
                UmengStatistics.trackEvent(activity, "writer_ops", "show_cc_bcc");
                expandCcBcc();
                break;
            default:
                break;
        }
    }

    /**
     * Cc/Bcc opens when either field has an address. Opening here is not counted as automatic, so
     * ccAutoOpened is cleared.
     */
    private void updateRecipientVisibility() {
        if (ccAddressView.getEditor().getAddressCount() <= 0 &&
                bccAddressView.getEditor().getAddressCount() <= 0) {
            collapseCcBcc();
        } else {
            expandCcBcc();
            ccAutoOpened = false;
        }
    }

    /**
     * Focus any empty field.
     */
    private void focusEmptyField() {
        if (toView.getEditor().getAddressCount() == 0) {
            toView.getEditor().requestFocus();
        } else if (subjectEdit.length() == 0) {
            subjectEdit.requestFocus();
        }
    }

    /**
     * Focus goes to the first empty field among To and subject. If both are filled, the body gets
     * focus with the cursor at its start.
     */
    private void focusInitialField() {
        if (toView.getEditor().getAddressCount() == 0) {
            // To field is empty.
            showRecipientSummary();
            toView.getEditor().requestFocus();
        } else if (subjectEdit.length() == 0) {
            subjectEdit.requestFocus();
        } else {
            bodyEdit.requestFocus();
            bodyEdit.setSelection(0);
        }
    }

    private void showRecipientSummary() {
        toCollapsed.setVisibility(View.GONE);
        toExpanded.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only while the collapsed row is visible, so repeated calls change nothing.
     * collapseCcBcc has the same guard.
     */
    final void expandCcBcc() {
        if (ccBccRow.getVisibility() != View.GONE) {
            ccBccExpanded.setVisibility(View.VISIBLE);
            ccBccRow.setVisibility(View.GONE);

            ccAutoOpened = true;
            dataHelper.ccShown = true;
        }
    }

    private void collapseCcBcc() {
        if (ccBccExpanded.getVisibility() != View.GONE) {
            ccBccRow.setVisibility(View.VISIBLE);
            ccBccExpanded.setVisibility(View.GONE);

            dataHelper.ccShown = false;
        }
    }

    /**
     * For example, an offset of 900 with a 1200-pixel scroll view gives max(900 - 600, 0) = 300.
     */
    private int scrollOffsetFor(final int offset) {
        return Math.max(offset - scrollView.getHeight() / 2, 0);
    }

    private boolean noRecipientsInCc() {
        return ccAddressView.getEditor().getAddressCount() == 0 &&
                bccAddressView.getEditor().getAddressCount() == 0;
    }

    private int ccBccHeight() {
        return ccAddressView.getHeight() + bccAddressView.getHeight() + fromContainer.getHeight();
    }

    /**
     * Check that the message is in a condition where it can be sent.
     *
     * @return true if message can be sent
     */
    private boolean validateRecipients() {
        if (!areAllAddressesValid()) {
            ToastManager.showIconToastResource(R.drawable.ic_error_outline_24dp,
                    R.string.toast_recipient_error);
            return false;
        }

        if (parseAddresses(toView.getEditor().getAddresses()).length == 0 &&
                parseAddresses(ccAddressView.getEditor().getAddresses()).length == 0 &&
                parseAddresses(bccAddressView.getEditor().getAddresses()).length == 0) {
            ToastManager.showIconToastResource(R.drawable.ic_error_outline_24dp,
                    R.string.toast_recipient_empty);
            return false;
        }
        return true;
    }

    /**
     * Checks run in order: recipients, then size, then the empty-subject prompt, then the
     * certificate warning, and then the action. Any failed check or declined dialog stops the
     * chain.
     */
    private void validateAndRun(@NonNull final Runnable callback) {
        if (!validateRecipients() || !checkSizeLimit(true)) {
            return;
        }

        final Runnable executableCallback = new Runnable() {
            @Override
            public void run() {
                if (needsCertificateWarning()) {
                    showEncryptionErrorDialog(callback);
                } else {
                    callback.run();
                }
            }
        };

        if (TextUtils.isEmpty(subjectEdit.getText())) {
            showEmptySubjectDialog(executableCallback);
        } else {
            executableCallback.run();
        }
    }

    private void showEncryptionErrorDialog(final Runnable callback) {
        UmengStatistics.trackEvent(activity, "write_encryption_sign", "send_show_encryption_error");
        DialogBase.DialogCallback dialogCallback = new DialogBase.DialogCallback() {
            @Override
            public void onDialogPositiveButtonClick(int dialogId) {
                callback.run();
            }

            @Override
            public void onDialogNegativeButtonClick(int dialogId) {

            }
        };

        InformationDialog dialog = InformationDialog.showWithTexts(activity, null, dialogCallback,
                Html.fromHtml(getString(R.string.smime_confirm_self_enroll_tips)),
                getString(R.string.send_anyway),
                getString(R.string.cancel));
        dialog.setCancelable(true);
        dialog.showDialog();
    }

    private void showEncryptionWarning() {
        UmengStatistics.trackEvent(activity, "write_encryption_sign", "warning_encryption_error");
        InformationDialog dialog = InformationDialog.show(getActivity(), null, null,
                Html.fromHtml(getActivity().getString(R.string.smime_confirm_contact_security)),
                true, false);
        dialog.setCancelable(true);
        dialog.showDialog();
    }

    private void showEmptySubjectDialog(final Runnable callback) {
        DialogBase.DialogCallback dialogCallback = new DialogBase.DialogCallback() {
            @Override
            public void onDialogPositiveButtonClick(int dialogId) {
                callback.run();
            }

            @Override
            public void onDialogNegativeButtonClick(int dialogId) {

            }
        };

        InformationDialog dialog = InformationDialog.showWithTexts(activity, null, dialogCallback,
                getString(R.string.empty_subject_confirm_tips),
                getString(R.string.send_anyway),
                getString(R.string.iknow));
        dialog.setCancelable(true);
        dialog.showDialog();
    }

    final void openLocationSettings() {
        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        if (!UiUtilities.canHandleIntent(intent)) {
            ToastManager.showToast(R.string.location_not_found_title);
            return;
        }

        DialogBase.DialogCallback dialogCallback = new DialogBase.DialogCallback() {
            @Override
            public void onDialogPositiveButtonClick(int dialogId) {
                startActivity(intent);
            }

            @Override
            public void onDialogNegativeButtonClick(int dialogId) {

            }
        };

        InformationDialog dialog = InformationDialog.showWithTexts(activity, null, dialogCallback,
                getString(R.string.location_not_found_title),
                getString(R.string.location_not_found_info),
                getString(R.string.iknow));
        dialog.setCancelable(true);
        dialog.showDialog();
    }

    /**
     * Check if contents exceed limit, notify them only once
     *
     * @return true if everything is OK
     */
    private boolean checkSizeLimit(boolean notify) {
        long totalSize = 0L;
        for (IAttachment attachment : attachments) {
            totalSize += attachment.getSize();
        }
        // Size after base64 encoding
        if (totalSize > 0L) {
            // Base64 turns every 3 bytes into 4 characters, rounding up. For example, 10 bytes
            // gives ceil(10 / 3.0) = 4 groups, so 16 bytes.
            totalSize = (long) (Math.ceil(totalSize / 3.0)) * 4L;
        }
        // The default is 80 MiB (83886080 bytes). A positive getLastSyncTime from the account
        // replaces it.
        long maxSize = 80 * 1024 * 1024;
        if (account != null && account.getLastSyncTime() > 0L) {
            maxSize = account.getLastSyncTime();
        }
        boolean exceedLimit = totalSize > maxSize;
        if (exceedLimit && notify) {
            ToastManager.showIconToastResource(R.drawable.ic_error_outline_24dp,
                    R.string.message_size_exceed_account_max);
        }
        if (sizeExceeded != exceedLimit) {
            sizeExceeded = exceedLimit;
            // onCreateOptionsMenu uses sizeExceeded to disable scheduling and change the send
            // icon.
            activity.invalidateOptionsMenu();
        }
        return !exceedLimit;
    }

    @Override
    public void onAddContact() {
        UmengStatistics.trackEvent(activity, "writer_at_contact", "add_contact");
        ContactActivity.startForResult(activity, this, 10);
    }

    @Override
    public void onRemoveContact(String address) {
        UmengStatistics.trackEvent(activity, "writer_at_contact", "remove_contact");
        updateToRecipient(address);
    }

    /**
     * Insert a mailto link for the first address into the body and add the addresses as recipients.
     *
     * @param addressList addresses picked for the body
     */
    private void insertAddressLink(@Nullable final Address[] addressList) {
        if (addressList == null) {
            return;
        }

        int currentPos = bodyEdit.getSelectionEnd();
        Editable text = bodyEdit.getText();
        boolean updateShortCut = isAddressInAnyField(addressList[0]);
        String address = addressList[0].getAddress();
        String displayName = addressList[0].getDisplayName();
        String spanMATag = String.format("<a href=\"mailto:%s\">%s@%s%s</a> ",
                address == null ? null : TextUtils.htmlEncode(address),
                updateShortCut ? "" : "<jade-del-contact>",
                displayName == null ? null : TextUtils.htmlEncode(displayName),
                updateShortCut ? "" : "</jade-del-contact>");
        Spanned spanned = MessageEditText.fromHtml(spanMATag);
        text.replace(currentPos - 1, currentPos, spanned);
        bodyEdit.setText(text);
        bodyEdit.setSelection(spanned.length() + currentPos - 1);
        UiUtilities.showKeyboardDelayed(bodyEdit);

        addRecipients(addressList);
    }

    private boolean isAddressInAnyField(Address address) {
        return ccAddressView.containsAddress(address) ||
                toView.containsAddress(address) ||
                bccAddressView.containsAddress(address);
    }

    @Override
    public void onEncryptionWarning() {
        showEncryptionWarning();
    }

    @Override
    public void onEncryptionToggled() {
        dataHelper.encryptionEnabled = !dataHelper.encryptionEnabled;
        if (dataHelper.encryptionEnabled) {
            UmengStatistics.trackEvent(activity, "write_encryption_sign", "enable_encryption");
            ToastManager.showToast(R.string.self_encryption_format_1);
        } else {
            UmengStatistics.trackEvent(activity, "write_encryption_sign", "disable_encryption");
            ToastManager.showToast(R.string.self_encryption_format);
        }

        updateRecipientEditors();
        updateRecipientList(false);
    }

    final void toggleSign() {
        dataHelper.signEnabled = !dataHelper.signEnabled;
        if (dataHelper.signEnabled) {
            UmengStatistics.trackEvent(activity, "write_encryption_sign", "enable_sign");
            ToastManager.showToast(R.string.self_encryption_format_3);
        } else {
            UmengStatistics.trackEvent(activity, "write_encryption_sign", "diable_sign");
            ToastManager.showToast(R.string.self_encryption_format_2);
        }

        updateSignIcon(false);
    }

    private void applySmimeToMessage() {
        if (dataHelper.encryptionEnabled) {
            composeMessage.setSizeLimit(536870912);
            composeMessage.setDraft(!dataHelper.encryptionWithoutCert);
            if (composeMessage.isImportant2()) {
                composeMessage.setReplyTo(dataHelper.encryptionAlias);
            }
        } else {
            composeMessage.setStatus(536870912);
            composeMessage.setReplyTo(null);
        }

        if (dataHelper.signEnabled) {
            composeMessage.setSizeLimit(1073741824);
            composeMessage.setPreview(dataHelper.signAlias);
        } else {
            composeMessage.setStatus(1073741824);
            composeMessage.setPreview(null);
        }
    }

    /**
     * A warning is needed only while encryption is on and some field has an address with no
     * certificate in the key store.
     */
    final boolean needsCertificateWarning() {
        return dataHelper.encryptionEnabled && (!allRecipientsTrusted(dataHelper.to) ||
                !allRecipientsTrusted(dataHelper.cc) ||
                !allRecipientsTrusted(dataHelper.bcc));
    }

    /**
     * An empty or unparsable field counts as trusted.
     */
    private boolean allRecipientsTrusted(String recipients) {
        if (!TextUtils.isEmpty(recipients)) {
            Address[] addressObjs = Address.parseHeader(recipients);
            if (addressObjs != null && addressObjs.length > 0) {
                List<String> addresses = new ArrayList<>(addressObjs.length);
                for (Address addr : addressObjs) {
                    addresses.add(addr.getAddress());
                }
                if (!AppKeyStoreManager.getInstance().hasCertificates(addresses)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void refreshRecipientDisplay(boolean forceIcons) {
        updateRecipientEditors();
        updateRecipientList(forceIcons);
        updateSignIcon(forceIcons);
    }

    final void updateRecipientEditors() {
        RecipientEditor[] editors = new RecipientEditor[recipientEditors.size()];
        editors = recipientEditors.toArray(editors);

        for (RecipientEditor editor : editors) {
            editor.updateEncryptionState(account, dataHelper.encryptionEnabled);
        }
    }

    /**
     * The indicator on the To view covers the recipients of all three fields.
     */
    final void updateRecipientList(boolean forceIcons) {
        List<RecipientEditor.RecipientEntryWrapper> entryWrapperList = new ArrayList<>();
        entryWrapperList.addAll(toView.getEditor().getRecipientInfoList());
        entryWrapperList.addAll(ccAddressView.getEditor().getRecipientInfoList());
        entryWrapperList.addAll(bccAddressView.getEditor().getRecipientInfoList());

        toView.updateEncryptionIndicator(account, forceIcons, dataHelper.encryptionEnabled, entryWrapperList);
    }

    /**
     * Visibility changes only on a forced refresh, so toggling sign swaps the icon without hiding
     * it.
     */
    private void updateSignIcon(boolean forceRefresh) {
        signIcon.setImageResource(dataHelper.signEnabled ?
                R.drawable.write_sign_checked :
                R.drawable.write_sign_unchecked);

        if (forceRefresh) {
            signIcon.setVisibility(dataHelper.signEnabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The message's S/MIME state comes from the bits that applySmimeToMessage writes, or from
     * isStarred and isAnswered2.
     */
    private void loadSmimeFromMessage(@NonNull IMessage message) {
        dataHelper.encryptionEnabled = message.isStarred() || message.hasFlag(536870912);
        dataHelper.encryptionAlias = message.getReplyTo2();
        dataHelper.signEnabled = message.isAnswered2() || message.hasFlag(1073741824);
        dataHelper.signAlias = message.getCc2();
        dataHelper.encryptionWithoutCert = !message.isImportant2();
    }

    private void loadSmimeFromAccount(IAccount selected) {
        if (selected != null) {
            dataHelper.encryptionEnabled = account.isSearchable();
            dataHelper.encryptionAlias = account.getAccountDisplayName();
            dataHelper.signEnabled = account.isIncomingSecure();
            dataHelper.signAlias = account.getSignature();
            dataHelper.encryptionWithoutCert = Preferences.getInstance()
                    .isEncryptionWithoutCertificate(selected.getSyncState());
        } else {
            dataHelper.encryptionEnabled = false;
            dataHelper.encryptionAlias = null;
            dataHelper.signEnabled = false;
            dataHelper.signAlias = null;
            dataHelper.encryptionWithoutCert = false;
        }
    }

    private void applySmimeResult(Bundle data) {
        if (data == null) {
            return;
        }
        SMIMEActivity.SMIMESettings settings = (SMIMEActivity.SMIMESettings) data.getSerializable("resultSettings");
        if (settings != null) {
            dataHelper.encryptionEnabled = settings.encryptionEnabled;
            // Encrypting without a certificate clears the encryption alias.
            dataHelper.encryptionAlias = settings.encryptionWithoutCert ?
                    null : settings.encryptionAlias;
            dataHelper.signEnabled = settings.signEnabled;
            dataHelper.signAlias = settings.signAlias;
            dataHelper.encryptionWithoutCert = settings.encryptionWithoutCert;
            refreshRecipientDisplay(true);
        }
    }

    /**
     * Supplies the compose screen's message state, attachments and recipients to the fragment.
     */
    public interface ComposeDelegate {
        void onMessageLoaded(IMessage message);

        void onBodyLoadFailed();

        void onComposeReset();

        Bundle getComposeState();

        int getAttachmentCount();

        long[] getAttachmentIds();

        Uri[] getAttachmentUris();

        boolean isDraftReady();

        long[] getRecipientIds();

        String[] getToAddresses();

        String[] getCcAddresses();

        String[] getBccAddresses();
    }

    /**
     * Applies a height change and a focus request that were deferred until the layout animation ends.
     */
    static class ShowHideTransition implements LayoutTransition.TransitionListener {
        final MessageComposeFragment fragment;

        ShowHideTransition(MessageComposeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
        }

        @Override
        public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
            // Each flag is cleared before it is acted on, so each deferred step runs once.
            if(this.fragment.pendingHeightChange) {
                this.fragment.pendingHeightChange = false;
                // Combined header height, for example 120 px + 80 px = 200 px.
                int headerHeight = this.fragment.addressBar.getHeight() + this.fragment.headerView.getHeight();
                UiUtilities.findView(this.fragment.spacerView, MessageComposeFragment.access$5700(this.fragment, headerHeight));
            }

            if(this.fragment.pendingFocus) {
                this.fragment.pendingFocus = false;
                // Focus is requested only after the animation, once the recipient editor is laid out.
                this.fragment.recipientEditor.getEditor().requestFocus();
            }

        }
    }

    /**
     * Base callback for body loads. Its completion handler only acts while the activity is alive.
     */
    abstract static class AbsBodyLoadCallback implements IMessage.BodyLoadCallback {
        final MessageComposeFragment fragment;

        AbsBodyLoadCallback(MessageComposeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onLoadComplete() {
            if(this.fragment.activity != null && !this.fragment.activity.isFinishing()) {
                ToastManager.showIconToastResource(2130837925, 2131296669);
                // Setting this flag stops the retry runnable from loading the body again.
                this.fragment.bodyLoadFailed = true;
                ((MessageComposeFragment.ComposeDelegate) this.fragment.host).onBodyLoadFailed();
            }
        }
    }
}
