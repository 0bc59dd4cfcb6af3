/*
 * An abstract LinearLayout that implements Embedder and offers itself as the view to embed.
 */
package com.eldaren.email.ui.list.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public abstract class EmbedderView extends LinearLayout implements Embedder {
    /**
     * Returns this same layout, so callers embed the view directly instead of a wrapper.
     */
    public View getEmbedView() {
        return this;
    }

    protected EmbedderView() {
        super(null);
    }

    public EmbedderView(Context context) {
        super(context);
    }

    public EmbedderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
