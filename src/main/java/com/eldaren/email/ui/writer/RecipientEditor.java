/*
 * Implements the composer's recipient field: each committed address becomes a styled TextView chip
 * inside this FlowLayout, and a RecipientAutoCompleteText stays the last child so that chips are
 * always inserted just before it. Typed text becomes a chip when the user presses Enter, types a
 * comma or space, picks a suggestion, or the field loses focus. Every chip is kept in
 * recipientViews in display order and tagged with a RecipientEntryWrapper. Chip colour and an
 * optional certificate icon come from the validator and the account's certificate lookup. Changes
 * reach listeners as one formatted address string built by getAddresses.
 */
package com.eldaren.email.ui.writer;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IContact;
import com.eldaren.email.model.factory.ModelFactory;
import com.eldaren.email.api.protocol.IAddress;
import com.eldaren.email.exchange.eas.searchgal.GalItem;
import com.eldaren.email.platform.security.AppKeyStoreManager;
import com.eldaren.email.protocol.mail.Address;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.email.ContactUtils;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.widget.FlowLayout;
import com.eldaren.email.widget.FlowLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecipientEditor extends FlowLayout {
    /**
     * Two dp converted to pixels once, when the class loads, using the application context; used
     * as the padding on the editor and on every chip.
     */
    private static final int padding = UiUtilities.dpToPx(UIEnvironmentUtils.getContext(), 2.0f);
    /**
     * Appended to each chip's text and to each entry in getAddresses; endsWithSeparator and
     * removeTrailingSeparator rely on its two-character length.
     */
    private static final String SEPARATOR = ", ";

    boolean pendingShrink;
    boolean pendingExpand;
    /**
     * The chip chosen by a click; a DEL key press removes it before any text is deleted.
     */
    TextView selectedView;

    /**
     * Found lazily by onSizeChanged as the nearest ScrollView ancestor; scrollIntoView scrolls it.
     */
    private ScrollView parentScrollView;
    /**
     * Set after the first ancestor search so the walk runs only once, even when no ScrollView was
     * found.
     */
    private boolean scrollViewSearched;

    private IAccount account;
    /**
     * Used by the text field, chip styling, normalizeEntry and parseEntry; setValidator passes an
     * outside validator into it rather than replacing this object.
     */
    private RecipientEditor$ForwardValidator validator = new RecipientEditor$ForwardValidator(this);

    /**
     * Chips in the same order as the children placed before the editor; each tag is a
     * RecipientEntryWrapper holding the entry.
     */
    List<TextView> recipientViews;
    /**
     * The editor's single focus listener forwards to each of these in order, because
     * setOnFocusChangeListener is overridden to add listeners here.
     */
    List<OnFocusChangeListener> focusListeners = new ArrayList<>();

    private RecipientEditor$RecipientLongClickListener longClickListener = new RecipientEditor$RecipientLongClickListener(this);
    private RecipientEditor$RecipientDragListener dragListener = new RecipientEditor$RecipientDragListener(this);
    private RecipientEditor$EnterExitDragListener enterExitDragListener = new RecipientEditor$EnterExitDragListener(this);

    /**
     * Buffers reused by scrollIntoView for screen location and visible frame, so nothing is
     * allocated on each scroll.
     */
    private int[] location = new int[2];
    private Rect visibleFrame = new Rect();

    RecipientAutoCompleteText autoCompleteText;
    RecipientEditor$RecipientEditorAdapter adapter;
    SearchGalHelper searchGalHelper;
    private List<RecipientEditor$OnAddressChangeListener> addressChangeListeners = new ArrayList<>();

    /**
     * When true, styleRecipientView adds a certificate icon and may start a certificate lookup for
     * each chip.
     */
    private boolean certEnabled = false;

    /**
     * Restyles every existing chip, so icons and colours follow the new account and certificate
     * setting at once.
     */
    public void setAccount(IAccount account, boolean certEnabled) {
        this.account = account;
        this.certEnabled = certEnabled;
        refreshRecipients();
    }

    private boolean endsWithSeparator(CharSequence text) {
        boolean res = true;
        if (text.length() < SEPARATOR.length()) {
            return false;
        }
        for (int c = 1; c <= SEPARATOR.length(); c++) {
            if (text.charAt(text.length() - c) != SEPARATOR.charAt(SEPARATOR.length() - c)) {
                return false;
            }
        }
        return res;
    }

    private void refreshRecipients() {
        // Styles each chip from a snapshot array of the list.
        TextView[] recipientViews = this.recipientViews.toArray(new TextView[this.recipientViews.size()]);
        for (TextView view : recipientViews) {
            styleRecipientView(view);
        }
    }

    /**
     * Rebuilds the chip text from scratch with setText, so calling it again does not stack icons
     * or separators. When certificates are on, the branches are checked in order: a stored
     * certificate or a lookup in progress shows the hint icon; a finished lookup shows the
     * warning. An unchecked address on a synced, valid account starts a lookup. Anything else is
     * warned. Example: an address with no stored certificate and no state shows the hint and
     * becomes WORKING. The callback then sets DONE and restyles, so the chip gets the hint if the
     * certificate now exists and the warning if not.
     */
    private void styleRecipientView(final TextView view) {
        final RecipientEditor$RecipientEntryWrapper tag = (RecipientEditor$RecipientEntryWrapper) view.getTag();
        RecipientEntry recipientEntry = tag.getEntry();
        final String address = recipientEntry.getAddress();
        view.setText(recipientEntry.getDisplayName() == null ? recipientEntry.getAddress() : recipientEntry.getDisplayName());

        boolean invalidCert = false;
        if (certEnabled) {
            final Drawable drawable;
            if (AppKeyStoreManager.getInstance().hasCertificate(address)) {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.cert_enabled_hint);
                invalidCert = false;
            } else if (tag.getFetchCertState() == RecipientEditor$FetchCertState.WORKING) {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.cert_enabled_hint);
                invalidCert = false;
            } else if (tag.getFetchCertState() == RecipientEditor$FetchCertState.DONE) {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.warn_alarm);
                invalidCert = true;
            } else if (account.isSyncEnabled() && account.isValid() && tag.getFetchCertState() == null) {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.cert_enabled_hint);
                invalidCert = false;
                tag.setFetchCertState(RecipientEditor$FetchCertState.WORKING);
                ((IAccount.IEasAccount) account).validateThen(address, new Runnable() {
                    @Override
                    public void run() {
                        tag.setFetchCertState(RecipientEditor$FetchCertState.DONE);
                        styleRecipientView(view);
                        notifyAddressChanged();
                    }
                });
            } else {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.warn_alarm);
                invalidCert = true;
            }
            // The icon width comes from the hint-space dimension and its height from the warning
            // dimension, whichever drawable was chosen.
            drawable.setBounds(0, 0, getResources()
                    .getDimensionPixelOffset(R.dimen.email_optional_cert_hint_space),
                    getResources().getDimensionPixelOffset(R.dimen.email_optional_cert_hint_warn));
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            // A single space carries the ImageSpan, so the icon takes one character placed after
            // the name.
            SpannableString imageSpannableString = new SpannableString(" ");
            imageSpannableString.setSpan(imageSpan, 0, " ".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            view.append(imageSpannableString);
        }

        // A chip is blue only when its certificate is not flagged and the validator accepts the
        // address; otherwise it is red.
        if (!invalidCert && (validator != null && validator.isValid(recipientEntry.getAddress()))) {
            view.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.writer_correct_address_text_color));
            view.setBackgroundResource(R.drawable.blue_mail_editor_recipients_bg);
        } else {
            view.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.writer_wrong_address_text_color));
            view.setBackgroundResource(R.drawable.red_mail_editor_recipients_bg);
        }
        // Every freshly styled chip ends with the separator; commitAndShrink strips it from the
        // last chip and appendSeparator puts it back.
        view.append(SEPARATOR);
    }

    public RecipientEditor(Context context) {
        this(context, null);
    }

    public RecipientEditor(Context context, AttributeSet attrs) {
        super(context, attrs);

        autoCompleteText = new RecipientAutoCompleteText(context);
        autoCompleteText.setBackground(null);
        autoCompleteText.setTextColor(ContextCompat.getColor(context, R.color
                .flat_button_text_color));
        autoCompleteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        autoCompleteText.setInputType((InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                InputType.TYPE_CLASS_TEXT));
        // The cursor drawable can only be set through the hidden TextView field
        try {
            final Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(autoCompleteText, R.drawable.mail_cursor);
        } catch (Exception ignore) {}

        // Gives the adapter the exact address strings of the current chips, read from
        // recipientViews each time it is asked.
        adapter = new RecipientEditor$RecipientEditorAdapter(context, new RecipientEditor$RecipientEditorAdapter$OnGetExistedRecipients() {
            @Override
            public Set<String> getAllRecipients() {
                Set<String> recipients = new HashSet<>();
                for (TextView tv : recipientViews) {
                    RecipientEntry e = ((RecipientEditor$RecipientEntryWrapper)tv.getTag()).getEntry();
                    recipients.add(e.getAddress());
                }
                return recipients;
            }
        });

        // Assigned after the adapter is built; the adapter callback reads the field only when it
        // is invoked, by which time the list exists.
        recipientViews = new ArrayList<>();
        searchGalHelper = new SearchGalHelper(new SearchGalHelper$Callback() {
            @Override
            public void onResults(List<GalItem> items) {
                List<IContact> contacts = null;
                if (items != null) {
                    contacts = new ArrayList<>(items.size());
                    for (GalItem item : items) {
                        contacts.add(ModelFactory.getInstance().createContact(item));
                    }
                }
                adapter.setGalContacts(contacts);
            }
        });

        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Marks this child as the editor for FlowLayout, unlike chips, which are marked
        // isItemView.
        params.isEditorView = true;
        autoCompleteText.setLayoutParams(params);
        autoCompleteText.setPadding(padding, padding, padding, padding);
        autoCompleteText.setAdapter(adapter);
        autoCompleteText.setValidator(validator);
        autoCompleteText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                addRecipientFromItem(position);
            }
        });
        autoCompleteText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DEL:
                            if (selectedView != null) {
                                removeRecipientAt(recipientViews.indexOf(selectedView));
                                selectedView = null;
                                return true;
                            }
                            int beginSelection = autoCompleteText.getSelectionStart();
                            int endSelection = autoCompleteText.getSelectionEnd();
                            if (beginSelection == endSelection && beginSelection == 0) {
                                removeLastRecipient();
                                return true;
                            }
                            break;
                        case KeyEvent.KEYCODE_ENTER:
                            commitPendingText();
                            return true;
                    }
                }
                return false;
            }
        });
        autoCompleteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!autoCompleteText.isPerformingCompletion()) {
                    if (s.length() != 0) {
                        if (s.toString().endsWith(SEPARATOR)) {
                            return;
                        }
                        char lastChar = s.charAt(s.length() - 1);
                        if (lastChar == ',' || lastChar == ' ') {
                            commitPendingText();
                        }
                    }
                    clearSelection();
                    searchGalHelper.setQuery(s.toString());
                }
            }
        });
        autoCompleteText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                for (OnFocusChangeListener l : focusListeners) {
                    l.onFocusChange(v, hasFocus);
                }
            }
        });
        // Built-in listener: on losing focus, pending text is committed and the field shrinks. On
        // gaining focus, the separator removed by commitAndShrink is put back on the last chip.
        focusListeners.add(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == autoCompleteText) {
                    if (!hasFocus) {
                        commitAndShrink();
                    } else {
                        // The editor is the last child, so the child before it is the last chip;
                        // with no chips the index is -1, getChildAt gives null and contains is
                        // false.
                        TextView view = (TextView) getChildAt(getChildCount() - 2);
                        if (recipientViews.contains(view)) {
                            appendSeparator(view);
                        }
                    }
                }
            }
        });
        autoCompleteText.setOnDragListener(dragListener);
        setOnDragListener(enterExitDragListener);
        // The editor goes in last; addRecipient then inserts each chip at getChildCount() - 1,
        // just before it.
        addView(autoCompleteText, getChildCount());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getShrink()) {
                expand();
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (parentScrollView == null && !scrollViewSearched) {
            ViewParent parent = getParent();
            while (parent != null) {
                if (parent instanceof ScrollView) {
                    break;
                }
                parent = parent.getParent();
            }
            if (parent != null) {
                parentScrollView = (ScrollView) parent;
            }
            scrollViewSearched = true;
        }
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        focusListeners.add(l);
    }

    /**
     * If suggestions exist and the typed text is longer than the threshold, the top suggestion
     * wins; e.g. with threshold 1, "al" has length 2 and adds item 0. Otherwise non-blank text is
     * parsed as typed, after trimming. Blank text adds nothing.
     */
    public void commitPendingText() {
        if (adapter.getCount() > 0 && autoCompleteText.getEditableText().length() > autoCompleteText.getThreshold()) {
            addRecipientFromItem(0);
        } else if (!TextUtils.isEmpty(autoCompleteText.getText().toString().trim())) {
            RecipientEntry entry = parseEntry(autoCompleteText.getEditableText().toString().trim());
            addRecipient(new RecipientEditor$RecipientEntryWrapper(this, entry), true);
        }
    }

    /**
     * The suggestion is normalized first; a null entry adds no chip and leaves the typed text in
     * place.
     */
    private void addRecipientFromItem(int position) {
        RecipientEntry entry = normalizeEntry((RecipientEntry) adapter.getItem(position));
        if (entry != null) {
            addRecipient(new RecipientEditor$RecipientEntryWrapper(this, entry), true);
        }
    }

    /**
     * A duplicate, found by a case-insensitive address match, only clears the typed text.
     * Otherwise the previous last chip gets its separator back, and the new chip is styled,
     * tracked, inserted before the editor and the typed text is cleared. Listeners are notified
     * only when notify is true.
     */
    private void addRecipient(RecipientEditor$RecipientEntryWrapper wrapper, boolean notify) {
        if (containsRecipient(wrapper.getEntry())) {
            autoCompleteText.getEditableText().clear();
            return;
        }
        TextView view = (TextView) getChildAt(getChildCount() - 2);
        if (recipientViews.contains(view)) {
            appendSeparator(view);
        }

        final TextView recipientView = new TextView(getContext());
        // The chip uses the editor's size in pixels, so chips match the typed text.
        recipientView.setTextSize((int) TypedValue.COMPLEX_UNIT_PX, autoCompleteText.getTextSize());
        recipientView.setOnClickListener(clickListener);
        recipientView.setSingleLine(true);
        recipientView.setEllipsize(TextUtils.TruncateAt.END);

        recipientView.setTag(wrapper);
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                .WRAP_CONTENT);
        params.isItemView = true;
        recipientView.setLayoutParams(params);
        recipientView.setPadding(padding, padding, padding, padding);
        styleRecipientView(recipientView);
        recipientViews.add(recipientView);
        autoCompleteText.getEditableText().clear();
        recipientView.setOnLongClickListener(longClickListener);
        addView(recipientView, getChildCount() - 1);
        if (notify) {
            notifyAddressChanged();
        }
        // Deferred with post so scrollIntoView runs after this call returns, rather than measuring
        // the editor before the new chip has been laid out.
        post(new Runnable() {
            @Override
            public void run() {
                scrollIntoView();
            }
        });
    }

    public void setSearchGalAccount(IAccount.IEasAccount account) {
        searchGalHelper.setAccount(account);
    }

    /**
     * The address match is exact and case-sensitive, unlike the duplicate check in
     * containsRecipient; an unknown address does nothing.
     */
    public void removeRecipient(String address) {
        int index = indexOfAddress(address);
        if (index >= 0 && index < recipientViews.size()) {
            removeRecipientAt(index);
        }
    }

    final void removeLastRecipient() {
        if (!recipientViews.isEmpty()) {
            removeRecipientAt(recipientViews.size() - 1);
        }
    }

    /**
     * A position past the end is logged and clamped to the last chip. The selection is dropped if
     * it was the removed chip, the view is removed and listeners get the new address string.
     */
    private void removeRecipientAt(int position) {
        if (position >= recipientViews.size()) {
            Log.wtf("---", "why remove recipient at position [" + position + "] while it doesn't exits?");
            position = recipientViews.size() - 1;
        }

        View removed = recipientViews.remove(position);
        if (selectedView == removed) {
            selectedView = null;
        }
        removeView(removed);
        requestLayout();
        notifyAddressChanged();
    }

    /**
     * Order matters: the selection is cleared first, then typed text is committed so it becomes
     * the last chip. That chip then loses its trailing separator. The editor shrinks only if at
     * least one chip exists and the editor is still attached.
     */
    final void commitAndShrink() {
        clearSelection();
        commitPendingText();
        TextView view = (TextView) getChildAt(getChildCount() - 2);
        if (recipientViews.contains(view)) {
            removeTrailingSeparator(view);
        }
        if (recipientViews.contains(view) && autoCompleteText.getParent() != null) {
            setShrink(true);
        }
    }

    /**
     * Requesting focus fires the built-in focus listener, which puts the separator back on the
     * last chip.
     */
    final void expand() {
        setShrink(false);
        autoCompleteText.requestFocus();
    }

    /**
     * Keeps at most one chip selected: other chips are deselected, and a chip clicked again is
     * deselected. The keyboard is shown either way so a DEL press can act on the selection.
     */
    private void toggleSelection(TextView v) {
        for (TextView view : recipientViews) {
            if (view != v) {
                view.setSelected(false);
            }
        }
        if (!v.isSelected()) {
            v.setSelected(true);
            selectedView = v;
        } else {
            v.setSelected(false);
            selectedView = null;
        }
        UiUtilities.showKeyboardDelayed(autoCompleteText);
    }

    final void notifyAddressChanged() {
        // The address string is built once and the same value goes to every listener.
        String address = getAddresses();
        for (RecipientEditor$OnAddressChangeListener l : addressChangeListeners) {
            l.onAddressChanged(address);
        }
    }

    final void clearSelection() {
        if (selectedView != null) {
            selectedView.setSelected(false);
            selectedView = null;
        }
    }

    private int indexOfAddress(String address) {
        for (int c = 0; c < recipientViews.size(); c++) {
            RecipientEntry entry = ((RecipientEditor$RecipientEntryWrapper) recipientViews.get(c).getTag()).getEntry();
            if (entry.getAddress().equals(address)) {
                return c;
            }
        }
        return -1;
    }

    private boolean containsRecipient(RecipientEntry recipient) {
        for (TextView view : recipientViews) {
            if (((RecipientEditor$RecipientEntryWrapper) view.getTag()).getEntry().getAddress().equalsIgnoreCase(recipient
                    .getAddress())) {
                return true;
            }
        }
        return false;
    }

    public void setDropdownAnchor(int resId) {
        autoCompleteText.setDropDownAnchor(resId);
    }

    public void setValidator(final AutoCompleteTextView.Validator validator) {
        this.validator.setValidator(validator);
    }

    final void scrollIntoView() {
        // If the editor's bottom edge on screen lies below the centre of the visible window frame,
        // the parent scroll view scrolls by the difference. Example: top at 900 and height 300
        // give a bottom of 1200; a visible frame 0 to 1600 has centre 800, so it scrolls by 400.
        getLocationOnScreen(location);
        getWindowVisibleDisplayFrame(visibleFrame);
        int bottomLine = location[1] + getHeight();
        int centerY = visibleFrame.centerY();
        if (bottomLine > centerY) {
            parentScrollView.smoothScrollBy(0, bottomLine - centerY);
        }
    }

    private String formatRecipient(RecipientEntry entry) {
        String name = entry.getDisplayName();
        String address = entry.getAddress();
        if (TextUtils.isEmpty(name) || TextUtils.equals(name, address)) {
            name = null;
        }
        Rfc822Token token = new Rfc822Token(name, address, null);
        return token.toString().trim() + SEPARATOR;
    }

    private RecipientEntry normalizeEntry(RecipientEntry entry) {
        if (entry == null) {
            return null;
        }
        String address = entry.getAddress();
        // An entry of type -2 is rebuilt as a group entry with the same name and address.
        if (entry.getType() == -2) {
            return RecipientEntry.ofGroup(entry.getDisplayName(), address);
        }
        // A group entry with no name of its own, or whose address the validator rejects, is
        // reduced to a plain address entry; every other entry is returned as it is.
        if (entry.isGroup()) {
            if (TextUtils.isEmpty(entry.getDisplayName()) || TextUtils.equals(entry
                    .getDisplayName(), address) || (validator != null && !validator.isValid
                    (address))) {
                return RecipientEntry.ofAddress(address);
            }
        }
        return entry;
    }

    private RecipientEntry parseEntry(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        } else {
            Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(text);
            if (isValidAddress(text)) {
                if (tokens != null && tokens.length > 0) {
                    String name = tokens[0].getName();
                    String address = tokens[0].getAddress();
                    if (!TextUtils.isEmpty(name)) {
                        if (!TextUtils.isEmpty(address)) {
                            address = address.trim();
                        }
                        char lastChar = address.charAt(address.length() - 1);
                        if (lastChar == ',' || lastChar == ';') {
                            address = address.substring(0, address.length() - 1);
                        }
                        return RecipientEntry.ofGroup(name, address);
                    } else {
                        address = tokens[0].getAddress();
                        if (!TextUtils.isEmpty(address)) {
                            return RecipientEntry.ofAddress(address);
                        }
                    }
                }
            }
            // For rejected text, the validator's fix is kept only if it still contains the
            // original text, and then the first token's address is taken. Otherwise the raw text
            // becomes the address.
            String fixedText = null;
            if (validator != null && !validator.isValid(text)) {
                fixedText = validator.fixText(text).toString();
                if (!TextUtils.isEmpty(fixedText) && fixedText.contains(text)) {
                    Rfc822Token[] fixedTokens = Rfc822Tokenizer.tokenize(fixedText);
                    if (fixedTokens.length > 0) {
                        fixedText = fixedTokens[0].getAddress();
                    }
                } else {
                    fixedText = null;
                }
            }
            return RecipientEntry.ofAddress(TextUtils.isEmpty(fixedText) ? text : fixedText);
        }
    }

    /**
     * Cuts exactly the two separator characters, leaving the name and any icon span in front of
     * them intact.
     */
    private void removeTrailingSeparator(TextView view) {
        CharSequence text = view.getText();
        if (endsWithSeparator(text)) {
            view.setText(text.subSequence(0, text.length() - 2));
        }
    }

    /**
     * Checks first, so calling it repeatedly adds the separator only once.
     */
    private void appendSeparator(TextView view) {
        if (!endsWithSeparator(view.getText())) {
            view.append(SEPARATOR);
        }
    }

    /**
     * With no validator, every address counts as valid.
     */
    private boolean isValidAddress(String address) {
        return validator == null || validator.isValid(address);
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof TextView) {
                toggleSelection((TextView)v);
            }
        }
    };

    /**
     * Returns the tag only when the object is a TextView tagged with a RecipientEntryWrapper; for
     * anything else, including null, it returns null.
     */
    private RecipientEditor$RecipientEntryWrapper getEntryWrapper(Object v) {
        Object tag = null;
        boolean isTagValid = false;
        if (v != null && v instanceof TextView) {
            tag = ((TextView) v).getTag();
            if (tag != null && tag instanceof RecipientEditor$RecipientEntryWrapper) {
                isTagValid = true;
            }
        }
        return isTagValid ? (RecipientEditor$RecipientEntryWrapper) tag : null;
    }

    /**
     * Builds a contact entry from ContactUtils' display name and the raw address; duplicates are
     * still dropped by addRecipient.
     */
    private void addAddress(IAddress address, boolean notify) {
        RecipientEntry entry = RecipientEntry.ofContact(ContactUtils.getAddressDisplayName(address),
                address.getAddress());
        addRecipient(new RecipientEditor$RecipientEntryWrapper(this, entry), notify);
    }

    /**
     * Skips the excluded address (ignoring case) and any address already in the caller's added
     * list. It records each new one there, so the list carries across calls. Per-address
     * notifications are held back in favour of the single notify at the end.
     */
    public void addAddressesExcluding(IAddress[] addresses, String exclusion, ArrayList<IAddress> added) {
        for (IAddress address : addresses) {
            if (!address.getAddress().equalsIgnoreCase(exclusion) && !added.contains(address)) {
                added.add(address);
                addAddress(address, false);
            }
        }
        commitAndShrink();
        notifyAddressChanged();
    }

    /**
     * A null array does nothing; otherwise listeners are told once. The field stays expanded if
     * the editor has focus, and shrinks if not.
     */
    public void addAddresses(IAddress[] addresses) {
        if (addresses != null) {
            for (IAddress address : addresses) {
                addAddress(address, false);
            }
            notifyAddressChanged();
            if (autoCompleteText.hasFocus()) {
                expand();
            } else {
                commitAndShrink();
            }
        }
    }

    /**
     * Splits the packed string with Address.unpackAddresses, adds each address without notifying,
     * then notifies once and shrinks.
     */
    public void addParsedAddresses(String text) {
        if (text != null) {
            Address[] addresses = Address.unpackAddresses(text);
            for (Address address : addresses) {
                addAddress(address, false);
            }
            notifyAddressChanged();
            commitAndShrink();
        }
    }

    /**
     * Removes every chip view and empties the list, then turns shrink off; no address-change
     * notification is sent here.
     */
    public void clearRecipients() {
        for (View view : recipientViews) {
            removeView(view);
        }
        recipientViews.clear();
        setShrink(false);
    }

    public int getAddressCount() {
        return recipientViews.size();
    }

    public void addOnAddressChangeListener(RecipientEditor$OnAddressChangeListener l) {
        addressChangeListeners.add(l);
    }

    /**
     * A new list of the chips' wrappers in display order; changing it does not change the editor.
     */
    public List<RecipientEditor$RecipientEntryWrapper> getRecipientInfoList() {
        List<RecipientEditor$RecipientEntryWrapper> result = new ArrayList<>();
        for (TextView view : recipientViews) {
            result.add((RecipientEditor$RecipientEntryWrapper) view.getTag());
        }
        return result;
    }

    public String getAddresses() {
        StringBuilder e = new StringBuilder();
        for (TextView view : recipientViews) {
            e.append(formatRecipient(((RecipientEditor$RecipientEntryWrapper) view.getTag()).getEntry()));
        }
        return e.toString();
    }

    /**
     * Parses the address's string form and checks it against the chips, ignoring case.
     */
    public boolean containsAddress(@NonNull Address contact) {
        return containsRecipient(parseEntry(contact.toString()));
    }
}
