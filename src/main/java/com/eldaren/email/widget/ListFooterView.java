/*
 * Footer for a message list that shows either a loading indicator or a line of text, chosen from a
 * load state and the mailbox. updateState is the main entry: it stores the state, switches the
 * loading view, picks the footer text and color, and enables the footer only when more can be
 * loaded or after an error. setLoading swaps the visibility of indicator and text, so only one of
 * them shows at a time.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.utils.email.UiUtilities;

public class ListFooterView extends LinearLayout{
    protected Context context;
    private LoadingView loadingView;
    private TextView footerText;
    /**
     * Mirrors what the views show; it starts false, so the layout's own visibility stands until
     * the first change to true.
     */
    private boolean loading = false;
    protected int activeTextColor;
    protected int idleTextColor;
    /**
     * Last state passed to updateState; starts as WAITING and is kept when updateState receives
     * null.
     */
    private LoadState loadState = LoadState.WAITING;

    public ListFooterView(Context context) {
        this(context, null);
    }

    public ListFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflates the footer layout into this view and looks up the loading indicator and the
        // text by id; both colors are read once here.
        View root = LayoutInflater.from(context).inflate(2130968700, this, true);
        this.loadingView = (LoadingView) UiUtilities.getView(root, 2131755310);
        this.footerText = (TextView) UiUtilities.getView(root, 2131755293);
        Resources resources = context.getResources();
        this.activeTextColor = resources.getColor(2131689535);
        this.idleTextColor = resources.getColor(2131689513);
    }

    public void setLoading(boolean loading) {
        // XOR is true only when the requested value differs from the current one, so repeated
        // calls with the same value leave the views untouched.
        if(this.loading ^ loading) {
            this.loading = loading;
            this.loadingView.setLoading(loading);
            this.loadingView.setVisibility(loading ? VISIBLE : GONE);
            this.footerText.setVisibility(loading ? GONE : VISIBLE);
        }
    }

    public void showSyncingText() {
        // Uses the idle color, like showLoadMoreText.
        footerText.setText(2131231250);
        footerText.setTextColor(idleTextColor);
    }

    public void showLoadMoreText() {
        footerText.setText(2131231094);
        footerText.setTextColor(idleTextColor);
    }

    /**
     * The combined mailbox keeps the default text and idle color; any other mailbox is cast to
     * Mailbox to read its type and subtype.
     */
    public void setLoadMoreText(IMailbox mailbox) {
        int resId = 2131231094;
        int textColor = idleTextColor;
        if(mailbox != UnitedAccount.getInstance().getCombinedMailbox()) {
            Mailbox realMailbox = (Mailbox) mailbox;
            int type = realMailbox.getType();
            int subtype = realMailbox.getSubtype();
            // Type is checked before subtype, so type 9 gets its own text and the active color
            // whatever its subtype; subtypes 2 to 9 each select a text with the idle color, and
            // any other subtype keeps the default text.
            if (type == 9) {
                resId = 2131231248;
                textColor = activeTextColor;
            } else {
                switch (subtype) {
                    case 2: {
                        resId = 2131231090;
                        break;
                    }
                    case 3: {
                        resId = 2131231087;
                        break;
                    }
                    case 4: {
                        resId = 2131231089;
                        break;
                    }
                    case 5: {
                        resId = 2131231086;
                        break;
                    }
                    case 6: {
                        resId = 2131231091;
                        break;
                    }
                    case 7: {
                        resId = 2131231092;
                        break;
                    }
                    case 8: {
                        resId = 2131231088;
                        break;
                    }
                    case 9: {
                        resId = 2131231093;
                        break;
                    }
                }
            }
        }
        footerText.setText(resId);
        footerText.setTextColor(textColor);
    }

    public void showErrorText() {
        // Only the text changes; the color stays whatever was last set.
        footerText.setText(2131231247);
    }

    /**
     * A null state re-applies the stored one. The mailbox is read only for WAITING and NOMORE,
     * where canLoadMore decides whether the footer is enabled.
     */
    public void updateState(LoadState state, IMailbox mailbox) {
        if(null != state) {
            this.loadState = state;
        }
        switch(loadState) {
            case WAITING:
            case NOMORE: {
                setLoading(false);
                setLoadMoreText(mailbox);
                if(mailbox.canLoadMore()) {
                    setEnabled(true);
                } else {
                    setEnabled(false);
                }
                break;
            }
            case ERROR: {
                setLoading(false);
                showErrorText();
                setEnabled(true);
                break;
            }
            // The text is left as is, since setLoading(true) hides it.
            case SYNCING: {
                setLoading(true);
                setEnabled(false);
                break;
            }
            default: break;
        }
    }

    /**
     * WAITING and NOMORE render the same way; whether the footer is enabled then depends on the
     * mailbox, not on which of the two states it is.
     */
    public enum LoadState {
        WAITING, SYNCING, NOMORE, ERROR;
    }
}
