/*
 * Search field for the contact picker that starts as a hint row and turns into a text input when
 * tapped. Tapping the hint slides the search icon and hint text left, then hides the hint, shows
 * the input and raises the soft keyboard. Each edit toggles a clear button and reports the new
 * query to a SearchBoxListener delegate, and Enter submits the query. Only the hint's visibility
 * is saved across state changes, which is enough to put the box back into input mode.
 */
package com.eldaren.email.ui.select;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.eldaren.himail.R;

public class ContactSearchBox extends FrameLayout {
    private View hintView;
    private View hintTextView;
    private View searchIcon;
    private EditText searchInput;
    private ImageView cancelButton;
    private SearchBoxListener delegate;

    public ContactSearchBox(Context context) {
        super(context);
    }

    public ContactSearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactSearchBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        // All child lookups must come before the three setup calls, because each setup method uses
        // these fields.
        super.onFinishInflate();
        hintView = findViewById(R.id.hint_view);
        hintTextView = findViewById(R.id.hint_text_view);
        searchIcon = findViewById(R.id.search_img);
        searchInput = (EditText) findViewById(R.id.input_view);
        cancelButton = (ImageView) findViewById(R.id.cancel_button);

        revealSearchInput();
        setupTextWatchers();
        setupCancelButton();
    }

    private void revealSearchInput() {
        hintView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The offset equals the icon's left position in its parent, so animating to
                // -offsetX moves it to the parent's left edge. For example, an icon at 48px slides
                // from 0 to -48.
                final int offsetX = searchIcon.getLeft();
                ObjectAnimator iconOffsetAnimator = ObjectAnimator.ofFloat(searchIcon, "translationX", 0, -offsetX);
                iconOffsetAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                iconOffsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // The hint text takes the same translation so that both slide together.
                        Float x = (Float) animation.getAnimatedValue();
                        hintTextView.setTranslationX(x);
                    }
                });

                iconOffsetAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hintView.setVisibility(GONE);

                        // Translations are reset because the hint is now hidden; a later visible
                        // hint would otherwise appear shifted.
                        searchIcon.setTranslationX(0);
                        hintTextView.setTranslationX(0);

                        searchInput.setVisibility(VISIBLE);
                        searchInput.requestFocus();
                        // Focus is requested first so that the soft keyboard attaches to the
                        // search field.
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                iconOffsetAnimator.setDuration(200).start();
            }
        });
    }

    private void setupTextWatchers() {
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Computes the length the text will have after the change: the current length
                // minus removed characters plus added ones. Example: deleting all of "abc" gives 3
                // - 3 + 0 = 0, which hides the clear button.
                if (s.length() - count + after == 0) {
                    cancelButton.setVisibility(GONE);
                } else {
                    cancelButton.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Called after every edit, including clearing with the cancel button, so the
                // delegate also receives an empty query.
                if (delegate != null) {
                    delegate.onQueryChanged(s.toString());
                }
            }
        });

        searchInput.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down Enter submits, so one press submits once; returning true
                // consumes that event, and other keys pass through.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (delegate != null) {
                        delegate.onSubmit(searchInput.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void setupCancelButton() {
        cancelButton = (ImageView) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing goes through the text watcher, which hides this button and reports the
                // empty query.
                searchInput.setText("");
            }
        });
    }

    public void setDelegate(SearchBoxListener delegate) {
        this.delegate = delegate;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SearchBoxSavedState savedState = new SearchBoxSavedState(superState);
        // Only the hint visibility is added to the superclass state.
        savedState.hintVisibility = hintView.getVisibility();
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State not written by this class is passed straight to the superclass.
        if (!(state instanceof SearchBoxSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SearchBoxSavedState ss = (SearchBoxSavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        hintView.setVisibility(ss.hintVisibility);
        // A hidden hint means the box had already been opened, so the input is shown again without
        // replaying the animation.
        if (ss.hintVisibility != VISIBLE) {
            searchInput.setVisibility(VISIBLE);
        }
    }

    /**
     * The Parcel format is the superclass state followed by one int for hint visibility, and the
     * Parcel constructor reads them in that same order.
     */
    public static class SearchBoxSavedState extends View.BaseSavedState {
        int hintVisibility;

        SearchBoxSavedState(Parcel in) {
            super(in);
            hintVisibility = in.readInt();
        }

        protected SearchBoxSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(hintVisibility);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Required by Parcelable so the framework can rebuild this state from a Parcel.
         */
        public static final Creator<SearchBoxSavedState> CREATOR = new Creator<SearchBoxSavedState>() {
            @Override
            public SearchBoxSavedState createFromParcel(Parcel source) {
                return new SearchBoxSavedState(source);
            }

            @Override
            public SearchBoxSavedState[] newArray(int size) {
                return new SearchBoxSavedState[size];
            }
        };
    }

    /**
     * onQueryChanged fires after each edit with the full text; onSubmit fires on Enter with the
     * current text.
     */
    public interface SearchBoxListener {
        void onQueryChanged(String query);

        void onSubmit(String query);
    }
}
