/*
 * Footer row for the recipient dropdown that shows either a spinning progress view or a text
 * message, not both once a state has been applied. setState maps a LoadStateHolder state to
 * loading on or off plus the matching message text, and setLoading swaps the visibility of the two
 * child views.
 */
package com.eldaren.email.ui.writer.recipient;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.LoadingView;

class DropdownFooter extends FrameLayout {
    private LoadingView progress;
    private TextView message;
    /**
     * Starts false, so a first setLoading(false) changes nothing and the layout's own visibility
     * stands.
     */
    private boolean loading;

    public DropdownFooter(Context context) {
        this(context, null);
    }

    public DropdownFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.recipient_dropdown_footer, this, true);
        progress = (LoadingView) ViewUtils.findChildView(view, R.id.progress);
        message = (TextView) ViewUtils.findChildView(view, R.id.message);
    }

    void setState(LoadStateHolder prop) {
        // A null holder leaves the footer as it is, and LOADING keeps whatever message text was
        // last set.
        if (prop != null) {
            switch (prop.getState()) {
                case LOADING:
                    setLoading(true);
                    break;
                case IDLE:
                    setLoading(false);
                    message.setText(R.string.recipient_dropdown_load_more);
                    break;
                case ERROR:
                    setLoading(false);
                    message.setText(R.string.recipient_dropdown_load_error);
                    break;
            }
        }
    }

    public void setLoading(boolean loading) {
        // The XOR passes only when the requested value differs from the current one, so repeated
        // calls with the same value do no view work.
        if (this.loading ^ loading) {
            this.loading = loading;
            progress.setSpinning(loading);
            progress.setVisibility(loading ? View.VISIBLE : View.GONE);
            message.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
    }
}
