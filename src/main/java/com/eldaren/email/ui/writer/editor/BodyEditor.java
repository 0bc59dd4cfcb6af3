/*
 * Frame layout that inflates the body editor data-binding layout into itself and passes the
 * ComposeBodyEditor view model and the EditorListener into the binding's variables, which the
 * layout uses to drive its views and events.
 */
package com.eldaren.email.ui.writer.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import app.ui.databinding.BodyEditorBinding;

public class BodyEditor extends FrameLayout {
    private BodyEditorBinding binding;

    public BodyEditor(Context context) {
        this(context, null);
    }

    public BodyEditor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BodyEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing true attaches the inflated views as children of this frame.
        binding = BodyEditorBinding.inflate(LayoutInflater.from(context), this, true);
    }

    public void setEditModel(ComposeBodyEditor viewModel) {
        binding.setViewModel(viewModel);
    }

    public void setDelegate(EditorListener listener) {
        binding.setCallback(listener);
    }

    public interface EditorListener {
        void onFocusChanged(View v, boolean hasFocus);

        void onSelectedChanged(View v, boolean isSelected);

        void onSignatureClick(View v);

        void onAddSignatureClick(View v);

        void onClearClick(View v);
    }
}
