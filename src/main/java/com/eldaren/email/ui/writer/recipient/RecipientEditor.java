/*
 * Lays out recipient chips and one text input in a flowing container to edit an address field.
 * Typed text is looked up through the completion adapter. A trailing comma or space, Enter, focus
 * loss, a suggestion click or a drop turns the text into a recipient held by RecipientTokens. The
 * tokens' change callback is forwarded to AddressesListeners as one joined address string. After
 * each add the input holds a lone space as a placeholder, which the delete key uses to remove the
 * last chip. A chip drag carries the Recipient as local state, and a chip drag that no target
 * accepts adds the recipient again.
 */
package com.eldaren.email.ui.writer.recipient;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.contact.MeetingTextFormatter;
import com.eldaren.email.widget.FlowLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RecipientEditor extends FlowLayout {
  /**
   * Created by RecipientTokens and added as the last child at construction.
   */
  private RecipientInputView input;
  private CompletionAdapter completionAdapter;
  /**
   * The same wrapper object is given to RecipientTokens, so setValidator can swap the real
   * validator later without re-creating anything.
   */
  private ValidatorWrapper validator = new ValidatorWrapper();
  /**
   * Nearest ScrollView ancestor, found on attach. While it is null, adding a chip does not scroll.
   */
  private ScrollView scrollView;
  /**
   * The input's own focus listener calls every entry here, so listeners set from outside hear the
   * input's focus changes.
   */
  private List<OnFocusChangeListener> focusListeners = new ArrayList<OnFocusChangeListener>();
  private RecipientTokens recipientList;
  /**
   * True while a drag is active over this editor; drops of a Recipient are accepted only while it
   * is set.
   */
  private boolean dragging;
  /**
   * Marks a drag that began from one of this editor's chips; it is cleared when any drag ends.
   */
  private boolean dragStarted;
  private List<AddressesListener> addressListeners = new ArrayList<AddressesListener>();
  
  public interface AddressesListener {
    void onAddressesChanged(String address);
  }

  public RecipientEditor(Context context) {
    this(context, null);
  }

  public RecipientEditor(Context context, AttributeSet attrs) {
    super(context, attrs);
    recipientList = new RecipientTokens(this, validator, new RecipientTokens.TokenListener() {
      @Override
      public void onChanged() {
        notifyAddressesChanged();
      }

      @Override
      public void onRecipientSelected(TextView view, Recipient recipient) {
        // The clip text is the formatted recipient so other plain-text targets can accept it; the
        // Recipient itself travels as local state.
        view.startDrag(ClipData.newPlainText("", formatRecipient(recipient)),
            new RecipientDragShadow(view), recipient, 0);
        dragStarted = true;
        dragging = true;
      }
    });
    // getText reads input when it is called, not now, so the adapter can be created before the
    // input exists.
    completionAdapter = new CompletionAdapter(context, new RecipientAdapter.TextSource() {
      @Override
      public CharSequence getText() {
        return input.getText();
      }
    });

    input = recipientList.createInputView();
    input.setAdapter(completionAdapter);
    input.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectItem(position);
      }
    });
    input.setOnKeyListener(new OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean selected = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
              // A lone space is the input's placeholder: delete removes the last recipient and restores it.
              final Editable editText = input.getEditableText();
              if (editText.length() == 1 && editText.charAt(0) == ' ') {
                recipientList.removeLast();
                editText.clear();
                Selection.removeSelection(editText);
                // The space is re-added in a posted task, after the current key event has been
                // handled.
                post(new Runnable() {
                  @Override
                  public void run() {
                    editText.append(' ');
                    Selection.setSelection(editText, 1);
                  }
                });
                selected = true;
                break;
              }

              // A selected range is left for normal deletion. With the cursor at the very start,
              // delete removes the last chip instead.
              int selStart = input.getSelectionStart();
              int selEnd = input.getSelectionEnd();
              if (selStart != selEnd) {
                break;
              }

              if (selStart == 0) {
                recipientList.removeLast();
                selected = true;
              }
              break;
            case KeyEvent.KEYCODE_ENTER:
              // Enter commits whatever is typed and consumes the key.
              commitInput();
              selected = true;
              break;
          }
        }

        return selected;
      }
    });
    input.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Ignored.
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Ignored.
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Text inserted by picking a suggestion is not parsed here; the item click adds it.
        if (input.isPerformingCompletion()) {
          return;
        }

        if (s.length() != 0) {
          final char endChar = s.charAt(s.length() - 1);
          // The lone placeholder space neither commits nor searches.
          if (s.length() == 1 && endChar == ' ') {
            return;
          }

          if (endChar == ',' || endChar == ' ') {
            commitInput();
            return;
          }
        }
        // Every other edit starts a lookup, including clearing the field; lookupText ignores it
        // until an account is set.
        completionAdapter.lookupText(s.toString());
      }
    });
    input.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        for (OnFocusChangeListener listener : focusListeners) {
          listener.onFocusChange(v, hasFocus);
        }
      }
    });
    focusListeners.add(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (v == input) {
          if (!hasFocus) {
            onInputFocusLost();
          } else {
            // When chips exist the cursor goes to index 1, after the placeholder; otherwise it
            // goes to 0.
            recipientList.appendSeparator();
            if (recipientList.count() > 0) {
              input.setSelection(1);
            } else {
              input.setSelection(0);
            }
          }
        }
      }
    });
    input.setOnDragListener(new EditorDragListener());
    setOnDragListener(new ContainerDragListener());
    addView(input, getChildCount());
  }

  @Override
  public void setOnFocusChangeListener(OnFocusChangeListener listener) {
    // Adds rather than replaces, so earlier listeners, including the editor's own, keep firing.
    focusListeners.add(listener);
  }
  
  public void addAddressesListener(AddressesListener listener) {
    addressListeners.add(listener);
  }
  
  private void notifyAddressesChanged() {
    // The string is built once, and the same value goes to each listener.
    String addresses = getAddresses();
    for (AddressesListener listener : addressListeners) {
      listener.onAddressesChanged(addresses);
    }
  }
  
  public void setValidator(AutoCompleteTextView.Validator newValidator) {
    validator.setValidator(newValidator);
  }

  public void setDropdownAnchor(int id) {
    input.setDropDownAnchor(id);
  }

  /**
   * Addresses are added with replace false, and listeners are notified once for the whole array.
   * The editor then either expands for editing or shrinks, as it does on focus loss.
   */
  public void addRecipients(EmailAddress[] addresses) {
    if (addresses == null) {
      return;
    }

    for (EmailAddress address : addresses) {
      String name = MeetingTextFormatter.getAddressDisplayName(address);
      Recipient recipient = new Recipient(name, address.getAddress());
      addRecipient(recipient, false);
    }
    notifyAddressesChanged();
    if (input.hasFocus()) {
      focusInput();
    } else {
      onInputFocusLost();
    }
  }

  /**
   * Adds one recipient from a looked-up address; false when the address is already present.
   */
  public boolean addRecipient(ServerConfig config) {
    Recipient recipient = new Recipient(MeetingTextFormatter.getAddressDisplayName(config), config.getAddress());
    // Unlike the private addRecipient, this leaves the input text alone.
    return recipientList.addRecipient(recipient, true);
  }

  /**
   * Adds typed or picked text as a recipient, parsed the same way as committed input.
   */
  public void addAddress(String address) {
    Recipient recipient = parseRecipient(address);
    if (recipient != null) {
      addRecipient(recipient, true);
    }
  }

  public int getAddressCount() {
    return recipientList.count();
  }

  /**
   * Every recipient is followed by ", ", so the result ends with a separator and is empty when
   * there are no recipients. Example: two recipients give "A <a@x>, b@y, ".
   */
  public String getAddresses() {
    StringBuilder addresses = new StringBuilder();
    for (Recipient recipient : recipientList.getRecipients()) {
      addresses.append(formatRecipient(recipient));
      addresses.append(", ");
    }

    return addresses.toString();
  }

  public List<Recipient> getRecipientInfoList() {
    return recipientList.getRecipients();
  }

  public boolean containsAddress(EmailAddress address) {
    return recipientList.contains(address.getAddress());
  }

  public void removeAddress(String address) {
    recipientList.removeByAddress(address);
  }

  public void bindLookup(Folder folder, boolean primary) {
    recipientList.bindLookup(folder, primary);
  }

  public void setSearchGalAccount(Folder.RemoteFolder galFolder) {
    completionAdapter.setSearchAccount(galFolder);
  }
  
  public void commitInput() {
    // When suggestions exist and more characters than the threshold are typed, the first
    // suggestion is taken instead of the raw text.
    if (completionAdapter.getEntryCount() > 0 && input.getEditableText().length() > input.getThreshold()) {
      selectItem(0);
    } else {
      String address = input.getText().toString().trim();
      // Text holding several addresses (pasted, or typed with separators) gives a recipient for each.
      Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(address);
      // Math.max keeps one pass when there are no tokens. With a single token, the whole text is
      // parsed rather than the token.
      for (int i = 0; i < Math.max(tokens.length, 1); i++) {
        Recipient recipient = parseRecipient(tokens.length > 1 ? tokens[i].toString() : address);
        if (recipient != null) {
          addRecipient(recipient, true);
          RecipientHistory.getInstance().removeAddress(recipient.getAddress());
        }
      }
    }
  }

  private void selectItem(int position) {
    // The footer row is disabled, so clicks land only on entry rows, which hold Recipients.
    Recipient recipient = (Recipient) completionAdapter.getItem(position);
    if (recipient != null) {
      recipient = new Recipient(recipient);
      addRecipient(recipient, true);
    }
  }

  private void addRecipient(Recipient recipient, boolean replace) {
    // Clears the typed text and leaves the single-space placeholder that the delete handler checks
    // for.
    input.getEditableText().clear();
    input.getEditableText().append(' ');
    if (recipientList.addRecipient(recipient, replace)) {
      // Scrolling is posted so it runs after this call returns.
      post(new Runnable() {
        @Override
        public void run() {
          scrollToInput();
        }
      });
    }
  }

  private void onInputFocusLost() {
    // Committing first keeps half-typed text from being lost when focus leaves.
    commitInput();
    if (recipientList.count() > 0) {
      recipientList.stripLastSeparator();
      setShrink(true);
    }
  }

  private void focusInput() {
    setShrink(false);
    input.requestFocus();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    boolean intercept = false;
    // While shrunk, the first touch only expands the editor and focuses the input; the touch is
    // intercepted so children do not receive it.
    if (ev.getAction() == MotionEvent.ACTION_DOWN && isShrink()) {
      focusInput();
      intercept = true;
    }

    return intercept;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
      if (parent instanceof ScrollView) {
        scrollView = (ScrollView) parent;
        break;
      }
    }
  }

  private void scrollToInput() {
    if (scrollView == null) {
      return;
    }

    int[] loc = new int[2];
    Rect frame = new Rect();
    getLocationOnScreen(loc);
    getWindowVisibleDisplayFrame(frame);
    int bottom = loc[1] + getHeight();
    int center = frame.centerY();
    // Scrolls only when the editor's bottom lies below the middle of the visible frame, by the
    // difference. For example, bottom 900 and centre 600 scroll by 300.
    if (bottom > center) {
      scrollView.smoothScrollBy(0, bottom - center);
    }
  }

  private class RecipientDragShadow extends DragShadowBuilder {
    RecipientDragShadow(View v) {
      super(v);
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
      View v = getView();
      if (v != null) {
        // The shadow is 1.3 times the chip and is held at its centre. A 100x40 chip gives a 130x52
        // shadow touched at (65, 26).
        float scale = 1.3f;
        outShadowSize.set((int) (v.getWidth() * scale), (int) (v.getHeight() * scale));
        outShadowTouchPoint.set(outShadowSize.x / 2, outShadowSize.y / 2);
      } else {
        Logger2.d("View", "Asked for drag thumb metrics but no view");
      }
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
      View v = getView();
      if (v != null) {
        float scale = 1.3f;
        // Uses the same scale as the metrics so the drawn chip fills the shadow.
        canvas.scale(scale, scale);
        v.draw(canvas);
      } else {
        Logger2.d("View", "Asked to draw drag shadow but no view");
      }
    }
  }

  private class ContainerDragListener implements OnDragListener {
    @Override
    public boolean onDrag(View v, DragEvent event) {
      switch (event.getAction()) {
        case DragEvent.ACTION_DRAG_ENTERED:
          // Entering the container expands the editor; leaving it commits and shrinks, as on focus
          // loss.
          dragging = true;
          focusInput();
          break;
        case DragEvent.ACTION_DRAG_EXITED:
          dragging = false;
          onInputFocusLost();
          break;
        case DragEvent.ACTION_DROP:
          final Object localState = event.getLocalState();
          // Only a Recipient dropped during a drag seen here becomes a chip; other drops get the
          // view's default handling.
          if (dragging && ( localState instanceof Recipient)) {
            addRecipient((Recipient) localState, true);
          } else {
            v.onDragEvent(event);
          }
          break;
      }
      return true;
    }
  }

  private class EditorDragListener implements OnDragListener {
    @Override
    public boolean onDrag(View v, DragEvent event) {
      switch (event.getAction()) {
        case DragEvent.ACTION_DRAG_STARTED:
          dragging = true;
          // Returning false here stops this input from receiving further events of a drag that is
          // not plain text.
          if (!event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            return false;
          }
          break;
        case DragEvent.ACTION_DROP:
          final Object localState = event.getLocalState();
          if (dragging && ( localState instanceof Recipient)) {
            addRecipient((Recipient) localState, true);
          } else {
            v.onDragEvent(event);
          }
          break;
        case DragEvent.ACTION_DRAG_ENDED:
          // A chip drag that no target accepted adds its recipient again, in a posted task outside
          // the drag callback.
          if (!event.getResult() && dragStarted) {
            final Object state = event.getLocalState();
            if (state instanceof Recipient) {
              post(new Runnable() {
                @Override
                public void run() {
                  addRecipient((Recipient) state, true);
                }
              });

            }
          }
          dragStarted = false;
          break;
        default:
          break;
      }
      return true;
    }
  }

  private String formatRecipient(Recipient recipient) {
    String name = recipient.getName();
    String addr = recipient.getAddress();
    // A name equal to the address is dropped, so the token is just the address.
    if (TextUtils.isEmpty(name) || TextUtils.equals(name, addr)) {
        name = null;
    }
    
    Rfc822Token token = new Rfc822Token(name, addr, null);
    return token.toString().trim();
  }

  /**
   * Empty text gives null. Any other text gives a recipient, falling back to the raw text as the
   * address. Only the first RFC 822 token is used: commitInput hands each token on its own.
   */
  private Recipient parseRecipient(String text) {
    Recipient recipient = null;
    if (!TextUtils.isEmpty(text)) {
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(text);
        String address = null;
        // For valid text with a name, the address is trimmed and loses one trailing comma or
        // semicolon. Without a name, a non-empty address gives an address-only recipient.
        if (isValidText(text) && tokens != null && tokens.length > 0) {
            String name = tokens[0].getName();
            address = tokens[0].getAddress();
            if (!TextUtils.isEmpty(name)) {
                if (!TextUtils.isEmpty(address)) {
                    address = address.trim();
                }

                if (!TextUtils.isEmpty(address)) {
                    char lastChar = address.charAt(address.length() - 1);
                    if (lastChar == ',' || lastChar == ';') {
                        address = address.substring(0, address.length() - 1);
                    }
                }
                recipient = new Recipient(name, address);
            } else {
                address = tokens[0].getAddress();
                if (!TextUtils.isEmpty(address)) {
                    recipient = new Recipient(address);
                }
            }
        }

        // Rejected text counts only if the fixed text still contains it. ValidatorWrapper.fixText
        // returns the text unchanged, so this reduces to the first token's address.
        if ((validator != null && !validator.isValid(text))) {
            address = validator.fixText(text).toString();
            if (!TextUtils.isEmpty(address)) {
                if (address.contains(text)) {
                    tokens = Rfc822Tokenizer.tokenize(address);
                    if (tokens.length > 0) {
                        address = tokens[0].getAddress();
                    }
                } else {
                    address = null;
                }
            }
        }
        if (recipient == null) {
            recipient = new Recipient(TextUtils.isEmpty(address) ? text : address);
        }
    }

    return recipient;
  }

  private boolean isValidText(String text) {
    return validator == null || validator.isValid(text);
  }

  /**
   * Offers the same rows as RecipientAdapter, minus addresses already present as chips.
   */
  private class CompletionAdapter extends RecipientAdapter {
    private Filter filter;

    CompletionAdapter(Context context, RecipientAdapter.TextSource textSource) {
      super(context, textSource);
    }

    @Override
    public Filter getFilter() {
      if (filter == null) {
        filter = new CompletionFilter();
      }

      return filter;
    }

    private final class CompletionFilter extends AddressFilter {
      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults result = super.performFiltering(constraint);
        // Compares exact strings, unlike the base filter's case-insensitive duplicate check.
        Set<String> filtered = new HashSet<String>();
        List<Recipient> recipients = recipientList.getRecipients();
        for (Recipient recipient : recipients) {
          filtered.add(recipient.getAddress());
        }

        // Values are null for an empty query; then nothing is removed.
        if (result.values != null) {
          Iterator<Recipient> iterator = ((List<Recipient>) result.values).iterator();
          while (iterator.hasNext()) {
            Recipient recipient = iterator.next();
            String address = recipient.getAddress();
            if (!TextUtils.isEmpty(address) && filtered.contains(address)) {
              iterator.remove();
            }
          }
        }

        return result;
      }
    }
  }

  /**
   * Sits in front of the caller's validator: a missing validator counts as valid, and fixText
   * returns its input unchanged.
   */
  private class ValidatorWrapper implements AutoCompleteTextView.Validator {
    private AutoCompleteTextView.Validator validator = null;

    @Override
    public CharSequence fixText(CharSequence invalidText) {
      return invalidText;
    }

    @Override
    public boolean isValid(CharSequence text) {
      return validator == null || validator.isValid(text);
    }

    void setValidator(AutoCompleteTextView.Validator newValidator) {
      validator = newValidator;
    }
  }
}
