/*
 * Manages recipient tokens inside a FlowLayout, where each Recipient in the list has one TextView
 * token and each add or remove updates both. A token shows a name or address, an optional status
 * icon and a trailing ", " separator. A click opens an options dialog, and a long click passes the
 * token and recipient to the listener and then removes them. createInputView builds the matching
 * text field, and bindLookup sets the folder and status flag and then redraws every token.
 */
package com.eldaren.email.ui.writer.recipient;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.platform.security.AppKeyStoreManager;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.ListDialog;
import com.eldaren.email.contact.ContactNames;
import com.eldaren.email.contact.ContactUtils;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.attachment.ThemeColors;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.FlowLayout;

import org.apache.commons.lang3.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

class RecipientTokens {
    private FlowLayout container;
    private TokenListener listener;
    private Folder resolver;
    private AutoCompleteTextView.Validator validator;
    private Context context;
    /**
     * Kept parallel to the token views: recipient i is drawn by container child i + 1.
     */
    private List<Recipient> recipients = new ArrayList<>();
    /**
     * Two dp in pixels, used for both the input field and each token.
     */
    private final int padding;
    private boolean showStatus;

    RecipientTokens(FlowLayout container, AutoCompleteTextView.Validator validator, TokenListener listener) {
        this.context = container.getContext();
        this.container = container;
        this.validator = validator;
        this.listener = listener;
        padding = ViewUtils.dpToPx(context, 2.0F);
    }

    RecipientInputView createInputView() {
        RecipientInputView input = new RecipientInputView(context);
        input.setBackground(null);
        input.setTextColor(ThemeColors.getPrimaryTextColor());
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
        // Sets TextView's private cursor drawable field by reflection; on any failure the default
        // cursor stays.
        try {
            Field cursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorDrawableRes.setAccessible(true);
            cursorDrawableRes.set(input, R.drawable.text_cursor);
        } catch (Exception e) {
            // ignore
        }
        FlowLayout.FlowLayoutParams params = new FlowLayout.FlowLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.fillWidth = true;
        input.setLayoutParams(params);
        input.setPadding(padding, padding, padding, padding);
        input.setValidator(validator);
        return input;
    }

    int count() {
        return recipients.size();
    }

    /**
     * Returns a new list, so callers can't change the token order, though the Recipient objects
     * are shared.
     */
    List<Recipient> getRecipients() {
        return new ArrayList<>(recipients);
    }

    /**
     * Returns false with no change when the address is already present, compared ignoring case.
     * sync decides whether onChanged fires, while removals always fire it.
     */
    boolean addRecipient(final Recipient recipient, boolean sync) {
        if (contains(recipient.getAddress())) {
            return false;
        }

        // Makes sure the token before the new one ends with ", ", since stripLastSeparator may
        // have removed it.
        appendSeparator();

        final TextView tokenView = new TextView(context);
        tokenView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tokenView.setSingleLine(true);
        tokenView.setEllipsize(TextUtils.TruncateAt.END);
        FlowLayout.FlowLayoutParams params = new FlowLayout.FlowLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.centerVertically = true;
        tokenView.setLayoutParams(params);
        tokenView.setPadding(padding, padding, padding, padding);
        renderRecipient(tokenView, recipient);

        tokenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptions(tokenView, recipient);
            }
        });

        tokenView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                selectRecipient(tokenView, recipient);
                return true;
            }
        });

        // The list grows first, so size() - 1 is the new token's index and its view goes in at
        // child index size().
        recipients.add(recipient);
        addTokenView(tokenView, recipients.size() - 1);
        if (sync) {
            listener.onChanged();
        }

        return true;
    }


    // Token views sit after the container's first child.
    private void addTokenView(TextView tokenView, int tokenIndex) {
        int viewIndex = tokenIndex + 1;
        container.addView(tokenView, viewIndex);
    }

    private TextView getTokenView(int tokenIndex) {
        int viewIndex = tokenIndex + 1;
        return (TextView) container.getChildAt(viewIndex);
    }

    private void removeTokenView(int tokenIndex) {
        int viewIndex = tokenIndex + 1;
        container.removeViewAt(viewIndex);
    }

    /**
     * Null or empty addresses never match.
     */
    boolean contains(String address) {
        if (!TextUtils.isEmpty(address)) {
            for (Recipient recipient : recipients) {
                if (address.equalsIgnoreCase(recipient.getAddress())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only the last token is checked; the others keep the separator that renderRecipient appended.
     */
    void appendSeparator() {
        if (recipients.size() > 0) {
            TextView token = getTokenView(recipients.size() - 1);
            CharSequence tokenText = token.getText();
            if (!StringUtils.endsWith(tokenText, ", ")) {
                token.append(", ");
            }
        }
    }

    void stripLastSeparator() {
        if (recipients.size() > 0) {
            TextView token = getTokenView(recipients.size() - 1);
            stripSeparator(token);
        }
    }

    private void stripSeparator(TextView token) {
        CharSequence tokenText = token.getText();
        if (StringUtils.endsWith(tokenText, ", ")) {
            // Drops exactly the two characters of ", " from the end of the text.
            token.setText(tokenText.subSequence(0, tokenText.length() - ", ".length()));
        }
    }

    /**
     * Does nothing when there are no tokens.
     */
    void removeLast() {
        if (recipients.size() > 0) {
            removeAt(recipients.size() - 1);
        }
    }

    /**
     * Removes only the first case-insensitive match; addRecipient keeps addresses unique, so there
     * is at most one.
     */
    void removeByAddress(String address) {
        if (!TextUtils.isEmpty(address)) {
            for (int i = 0; i < recipients.size(); i++) {
                if (address.equalsIgnoreCase(recipients.get(i).getAddress())) {
                    removeAt(i);
                    break;
                }
            }
        }
    }

    /**
     * indexOf falls back to Object.equals, which Recipient does not override, so this finds the
     * exact instance.
     */
    private void removeRecipient(Recipient recipient) {
        int recipientIndex = recipients.indexOf(recipient);
        if (recipientIndex != -1) {
            removeAt(recipientIndex);
        }
    }

    /**
     * Both removals use the same index, so the list and the views stay aligned.
     */
    private void removeAt(int index) {
        recipients.remove(index);
        removeTokenView(index);
        listener.onChanged();
    }

    /**
     * Redraws every token, which may start status lookups for recipients whose status is still
     * null.
     */
    void bindLookup(Folder resolver, boolean showStatus) {
        this.resolver = resolver;
        this.showStatus = showStatus;
        for (int i = 0; i < recipients.size(); i++) {
            Recipient recipient = recipients.get(i);
            renderRecipient(getTokenView(i), recipient);
        }
    }

    private void renderRecipient(final TextView tokenView, final Recipient recipient) {
        // setText replaces any earlier icon and separator, so every redraw starts clean and ends
        // with exactly one ", ".
        String displayText = TextUtils.isEmpty(recipient.getName()) ? recipient.getAddress() : recipient.getName();
        tokenView.setText(displayText);

        boolean statusIconShown = false;
        if (showStatus) {
            int statusDrawable;
            final String address = recipient.getAddress();
            // Trusted addresses get ic_bl_small and normal colors, whatever their status.
            if (AppKeyStoreManager.getInstance().isTrusted(address)) {
                statusDrawable = R.drawable.ic_bl_small;
            } else if (recipient.getStatus() != Recipient.Status.WORKING) {
                if (recipient.getStatus() == Recipient.Status.DONE) {
                    statusIconShown = true;
                    statusDrawable = R.drawable.ic_rl_small;
                } else if (resolver.isSelectable() && resolver.isHidden() && recipient.getStatus() == null) {
                    recipient.setStatus(Recipient.Status.WORKING);
                    ((Folder.RemoteFolder) resolver).post(address, new Runnable() {
                        @Override
                        public void run() {
                            recipient.setStatus(Recipient.Status.DONE);
                            renderRecipient(tokenView, recipient);
                            listener.onChanged();
                        }
                    });
                    statusDrawable = R.drawable.ic_bl_small;
                } else {
                    // Reached when the status is null but the folder is not both selectable and
                    // hidden; the icon counts as shown, so the token gets the invalid colors.
                    statusDrawable = R.drawable.ic_rl_small;
                    statusIconShown = true;
                }
            } else {
                // A lookup still WORKING shows ic_bl_small with normal colors.
                statusDrawable = R.drawable.ic_bl_small;
            }

            Drawable dr = ContextCompat.getDrawable(context, statusDrawable);
            dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
            ImageSpan image = new ImageSpan(dr, ImageSpan.ALIGN_BASELINE);
            // The drawable is attached to a single space character, so it shows inline and aligned
            // to the text baseline.
            SpannableString imageString = new SpannableString(" ");
            imageString.setSpan(image, 0, imageString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tokenView.append(imageString);
        }

        // A shown ic_rl_small icon and an address the validator rejects both lead to the invalid
        // colors and background.
        if (statusIconShown || !validator.isValid(recipient.getAddress())) {
            tokenView.setTextColor(ContextCompat.getColor(context, R.color.recipient_text_invalidate_color));
            tokenView.setBackgroundResource(R.drawable.recipient_invalidate_background);
        } else {
            tokenView.setTextColor(ContextCompat.getColor(context, R.color.recipient_text_color));
            tokenView.setBackgroundResource(R.drawable.recipient_validete_background);
        }
        tokenView.append(", ");
    }

    private void showOptions(final TextView view, final Recipient recipient) {
        view.setSelected(true);

        // Contact actions appear only for valid addresses that no stored contact already has.
        boolean createOrAddToContact = validator.isValid(recipient.getAddress())
                                       && !ContactUtils.hasContactEmail(context, recipient.getAddress());

        ListDialog dialog = new ListDialog();
        if (createOrAddToContact) {
            dialog.addAction(1, R.string.contact_options_create_new, new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog baseDialog, int i) {
                    Intent intent = ContactNames.createInsertContactIntent(recipient.getName(), recipient.getAddress());
                    if (ViewUtils.hasActivityFor(intent)) {
                        context.startActivity(intent);
                    } else {
                        ToastManager.show(R.string.add_contact_no_contacts_app);
                    }
                    view.setSelected(false);
                }
            }).addAction(2, R.string.contact_options_add_to_existed, new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog baseDialog, int i) {
                    Intent intent = ContactNames.createInsertOrEditIntent(recipient.getAddress());
                    if (ViewUtils.hasActivityFor(intent)) {
                        context.startActivity(intent);
                    } else {
                        ToastManager.show(R.string.add_contact_no_contacts_app);
                    }
                    view.setSelected(false);
                }
            });
        }

        // Remove is always offered, and like the contact actions it clears the token's selected
        // state when chosen.
        dialog.addAction(3, R.string.remove, new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog baseDialog, int i) {
                removeRecipient(recipient);
                view.setSelected(false);
            }
        });

        BaseDialog.DialogClickListener clickListener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog baseDialog, int i) {
                view.setSelected(false);
            }
        };

        // The negative button and setCancelListener share a listener that only clears the token's
        // selected state. The cast requires the container's context to be a FragmentActivity.
        dialog.setNegativeButton(R.string.dialog_negative_label, clickListener)
                .setCancelListener(clickListener)
                .showInActivity((FragmentActivity) context);
    }

    private void selectRecipient(final TextView tokenView, final Recipient recipient) {
        // Strips this token's separator and marks it selected before the listener sees it; the
        // removal that follows drops its view from the container and fires onChanged.
        stripSeparator(tokenView);
        tokenView.setSelected(true);
        listener.onRecipientSelected(tokenView, recipient);
        removeRecipient(recipient);
    }

    /**
     * onChanged fires after removals, after additions made with sync true and after a status
     * lookup finishes. onRecipientSelected gets the token before it is removed.
     */
    interface TokenListener {
        void onChanged();
        void onRecipientSelected(TextView token, Recipient recipient);
    }
}
