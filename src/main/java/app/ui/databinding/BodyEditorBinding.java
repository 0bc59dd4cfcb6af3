/*
 * Binds the body editor layout (a body text field, an add-signature label, a signature icon and a
 * clear icon) to a ComposeBodyEditor view model and a BodyEditor.EditorListener callback. Setters
 * and change notices from the observed view model OR bits into mDirtyFlags under the object lock
 * and request a rebind. executeBindings later takes and clears those bits in one step and pushes
 * onto the views only the values whose bits are set. View events come back through five listener
 * objects, each tagged with a source id, and go to whatever callback is set when the event fires.
 * Three nested handlers forward text, selection and detach events from the body field to the view
 * model.
 */
package app.ui.databinding;

import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.base.AttachListeners;
import com.eldaren.email.ui.textbinding.WidgetBinder;
import com.eldaren.email.ui.writer.editor.BodyEditText;
import com.eldaren.email.ui.writer.editor.BodyEditor;
import com.eldaren.email.ui.writer.editor.ComposeBodyEditor;
import com.eldaren.email.widget.SelectionEditText;

public class BodyEditorBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener, android.databinding.generated.callback.OnFocusChangeListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    private BodyEditor.EditorListener mCallback;
    private ComposeBodyEditor mViewModel;
    /**
     * Created on the first rebind that has a view model and reused afterwards; each such rebind
     * points it at the current view model, as with the two handler fields below.
     */
    private EditorSelectionHandler mSelectionHandler;
    private EditorClickHandler mClickHandler;
    private EditorTextHandler mTextHandler;
    /**
     * Pending-work bits: 0x1 view model replaced, 0x2 callback, 0x4 body text, 0x8 image resolver,
     * 0x10 signature selection, 0x20 has-signature, 0x40 label text, 0x80 signature enabled, 0x100
     * text color, 0x200 full rebind. It starts at -1, so hasPendingBindings reports true until the
     * constructor's invalidateAll narrows it.
     */
    private long mDirtyFlags = -1L;

    public final BodyEditText bodyEdit;
    public final TextView addSignatureText;
    public final ImageView clearIcon;
    private final ConstraintLayout root;
    public final ImageView signatureIcon;

    public BodyEditorBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 1 reserves one observable slot, slot 0, which setViewModel fills with the view
        // model.
        super(bindingComponent, root, 1);
        // Collects the five tagged views: index 0 is the root, 1 the body field, 2 the
        // add-signature label, 3 the signature icon and 4 the clear icon.
        Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.bodyEdit = (BodyEditText) bindings[1];
        this.bodyEdit.setTag(null);
        this.signatureIcon = (ImageView) bindings[3];
        this.signatureIcon.setTag(null);
        this.root = (ConstraintLayout) bindings[0];
        this.root.setTag(null);
        this.clearIcon = (ImageView) bindings[4];
        this.clearIcon.setTag(null);
        this.addSignatureText = (TextView) bindings[2];
        this.addSignatureText.setTag(null);
        setRootTag(root);
        // Source ids 1 to 5 are the values _internalCallbackOnFocusChange and
        // _internalCallbackOnClick switch on to tell the views apart.
        this.mAddSignatureFocusListener = new android.databinding.generated.callback.OnFocusChangeListener(this, 2);
        this.mBodyFocusListener = new android.databinding.generated.callback.OnFocusChangeListener(this, 1);
        this.mClearClickListener = new android.databinding.generated.callback.OnClickListener(this, 5);
        this.mSignatureClickListener = new android.databinding.generated.callback.OnClickListener(this, 4);
        this.mAddSignatureClickListener = new android.databinding.generated.callback.OnClickListener(this, 3);
        // Marks everything dirty, so the first rebind fills every view and attaches the listeners.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // This is an assignment, not an OR. 0x200 alone is part of every mask tested in
            // executeBindings, and it is the only bit that attaches the fixed listeners.
            mDirtyFlags = 512L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True while any change is still waiting for executeBindings.
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for any id other than 3 (callback) and 6 (view model), so the caller can
        // tell the variable was not taken.
        boolean variableSet = true;
        switch (variableId) {
            case 3:
                setCallback((BodyEditor.EditorListener) variable);
                break;
            case 6:
                setViewModel((ComposeBodyEditor) variable);
                break;
            default:
                variableSet = false;
                break;
        }
        return variableSet;
    }

    public void setViewModel(ComposeBodyEditor viewModel) {
        // Moves observable slot 0 to the new view model, so its property changes arrive in
        // onFieldChange.
        updateRegistration(0, viewModel);
        this.mViewModel = viewModel;
        synchronized (this) {
            // Bit 0x1 is in every view-model mask, so replacing the object refreshes every view
            // that depends on it.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    public void setCallback(BodyEditor.EditorListener callback) {
        // The callback is not observed; only the event handlers read it, and only when an event
        // fires.
        this.mCallback = callback;
        synchronized (this) {
            // Bit 0x2 is outside the 0x3fd test in executeBindings, so a callback change alone
            // updates no view.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int localFieldId2) {
        // Only slot 0, the view model, is observed; any other slot reports no change.
        switch (localFieldId) {
            case 0:
                return onChangeViewModel((ComposeBodyEditor) object, localFieldId2);
        }
        return false;
    }
    /**
     * Maps a view-model property id to the dirty bit of the views that depend on it; returning
     * true asks for a rebind. For example, id 4 sets 0x20, which makes executeBindings re-read
     * hasSignature and refresh the label text and both icons.
     */
    private boolean onChangeViewModel(ComposeBodyEditor viewModel, int localFieldId) {
        boolean result = true;
        switch (localFieldId) {
            // Id 0 is handled like a new view model and sets the same bit as setViewModel.
            case 0:
                synchronized (this) {
                    mDirtyFlags |= 0x1L;
                }
                break;
            case 1:
                synchronized (this) {
                    mDirtyFlags |= 0x4L;
                }
                break;
            case 2:
                synchronized (this) {
                    mDirtyFlags |= 0x80L;
                }
                break;
            case 3:
                synchronized (this) {
                    mDirtyFlags |= 0x8L;
                }
                break;
            case 4:
                synchronized (this) {
                    mDirtyFlags |= 0x20L;
                }
                break;
            case 9:
                synchronized (this) {
                    mDirtyFlags |= 0x40L;
                }
                break;
            case 10:
                synchronized (this) {
                    mDirtyFlags |= 0x100L;
                }
                break;
            case 11:
                synchronized (this) {
                    mDirtyFlags |= 0x10L;
                }
                break;
            // Unknown property ids leave the flags untouched and report false.
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    protected void executeBindings() {
        // The bits are taken and cleared under the lock. Changes that arrive during the rebind
        // then land in mDirtyFlags for the next pass and are not lost.
        long flags = 0;
        synchronized (this) {
            flags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        CharSequence addSignatureTextValue = null;
        Drawable addSignatureBackground = null;
        int addSignatureVisibility = 0;
        CharSequence editedText = null;
        ComposeBodyEditor viewModel = mViewModel;
        ComposeBodyEditor.ImageResolver imageResolver = null;
        BodyEditor.EditorListener callback = mCallback;
        boolean hasSignature = false;
        boolean signatureSelected = false;
        EditorSelectionHandler selectionHandler;
        EditorClickHandler clickHandler;
        EditorTextHandler textHandler;
        int signatureTextColor;

        // Each bit of the dirty flags marks a changed property; the high bits record the branch taken.
        if ((flags & 0x3fdL) != 0) {
            // The three handlers are rebuilt only when the view model changed or on a full rebind.
            // With no view model, all three stay null and null is passed to the binders below.
            if ((flags & 0x201L) != 0 && viewModel != null) {
                EditorSelectionHandler selectionHandlerInstance;
                if (mSelectionHandler == null) {
                    selectionHandlerInstance = new EditorSelectionHandler();
                    mSelectionHandler = selectionHandlerInstance;
                } else {
                    selectionHandlerInstance = mSelectionHandler;
                }
                selectionHandler = selectionHandlerInstance.setViewModel(viewModel);
                EditorClickHandler clickHandlerInstance;
                if (mClickHandler == null) {
                    clickHandlerInstance = new EditorClickHandler();
                    mClickHandler = clickHandlerInstance;
                } else {
                    clickHandlerInstance = mClickHandler;
                }
                clickHandler = clickHandlerInstance.setViewModel(viewModel);
                EditorTextHandler textHandlerInstance;
                if (mTextHandler == null) {
                    textHandlerInstance = new EditorTextHandler();
                    mTextHandler = textHandlerInstance;
                } else {
                    textHandlerInstance = mTextHandler;
                }
                textHandler = textHandlerInstance.setViewModel(viewModel);
            } else {
                selectionHandler = null;
                clickHandler = null;
                textHandler = null;
            }
            // Mask 0x205 covers a text change, a new view model or a full rebind.
            if ((flags & 0x205L) != 0 && viewModel != null) {
                // read viewModel.editedText
                editedText = viewModel.getText();
            }
            if ((flags & 0x209L) != 0 && viewModel != null) {
                // read viewModel.imageResolver
                imageResolver = viewModel.getListener();
            }
            // With no view model, the label counts as disabled and is hidden with GONE.
            if ((flags & 0x281L) != 0) {
                boolean signatureEnabled;
                if (viewModel != null) {
                    // read viewModel.signatureEnabled
                    signatureEnabled = viewModel.isEnabled();
                } else {
                    signatureEnabled = false;
                }
                if ((flags & 0x281L) != 0) {
                    if (signatureEnabled) {
                        // These high bits only record which branch was taken, in the local copy;
                        // mDirtyFlags never receives them.
                        flags |= 0x8000L;
                    } else {
                        flags |= 0x4000L;
                    }
                }
                addSignatureVisibility = signatureEnabled ? View.VISIBLE : View.GONE;
            }
            // hasSignature is read once for both the label text (mask 0x261) and the icons (mask
            // 0x231). Bits 0x800 and 0x80000 mark the true case, so the signature text and the
            // selection are fetched below only when a signature exists.
            if ((flags & 0x271L) != 0) {
                if (viewModel != null) {
                    hasSignature = viewModel.hasSignature();
                }
                if ((flags & 0x261L) != 0) {
                    if (hasSignature) {
                        flags |= 0x800L;
                    } else {
                        flags |= 0x400L;
                    }
                }
                if ((flags & 0x231L) != 0) {
                    if (hasSignature) {
                        flags |= 0x80000L;
                    } else {
                        flags |= 0x40000L;
                    }
                }
            }
            if ((flags & 0x211L) != 0) {
                if (viewModel != null) {
                    signatureSelected = viewModel.isSignatureSelected();
                }
                if ((flags & 0x211L) != 0) {
                    if (signatureSelected) {
                        flags |= 0x2000L;
                    } else {
                        flags |= 0x1000L;
                    }
                }
                // The label gets the border drawable only while the signature is selected;
                // otherwise its background is null.
                addSignatureBackground = signatureSelected ? getDrawableFromResource(addSignatureText, R.drawable.border) : null;
            }
            // Without a view model the color is 0.
            if ((flags & 0x301L) != 0 && viewModel != null) {
                signatureTextColor = viewModel.getSignatureTextColor();
            } else {
                signatureTextColor = 0;
            }
        } else {
            // Reached when no bit other than 0x2 is set. All values are cleared, and since no view
            // mask matches, none is applied.
            editedText = null;
            clickHandler = null;
            signatureTextColor = 0;
            selectionHandler = null;
            addSignatureBackground = null;
            addSignatureVisibility = 0;
            textHandler = null;
            imageResolver = null;
            hasSignature = false;
        }
        // The signature text is read only when a signature exists, which is branch bit 0x800.
        CharSequence signatureText = (flags & 0x800L) != 0 && viewModel != null ? viewModel.getSignature() : null;
        // When hasSignature changed but the selection did not, signatureSelected was not read
        // above, and this branch reads it so the icons use the current selection. For example,
        // flags 0x20 with a signature present: 0x20 & 0x211 is 0, so the earlier read is skipped
        // and 0x80000 triggers this one.
        if ((flags & 0x80000L) != 0) {
            if (viewModel != null) {
                signatureSelected = viewModel.isSignatureSelected();
            }
            if ((flags & 0x211L) != 0) {
                if (signatureSelected) {
                    flags |= 0x2000L;
                } else {
                    flags |= 0x1000L;
                }
            }
        }
        if ((flags & 0x261L) != 0) {
            // Without a signature the label shows the add-signature string resource; with one it
            // shows the signature text.
            addSignatureTextValue = !hasSignature ? addSignatureText.getResources().getString(R.string.message_compose_add_signature) : signatureText;
        }
        int iconVisibility;
        if ((flags & 0x231L) != 0) {
            // With no signature, both icons are hidden whatever the selection.
            if (!hasSignature) {
                signatureSelected = false;
            }
            if ((flags & 0x231L) != 0) {
                if (signatureSelected) {
                    flags |= 0x20000L;
                } else {
                    flags |= 0x10000L;
                }
            }
            iconVisibility = signatureSelected ? View.VISIBLE : View.GONE;
        } else {
            iconVisibility = 0;
        }
        if ((flags & 0x205L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.bodyEdit, editedText);
        }
        if ((flags & 0x209L) != 0) {
            this.bodyEdit.setDelegate(imageResolver);
        }
        // The handlers change only with the view model, so they are rebound only under 0x201.
        if ((flags & 0x201L) != 0) {
            AttachListeners.setOnDetachListener(this.bodyEdit, clickHandler);
            WidgetBinder.bindTextChangedListener(this.bodyEdit, textHandler);
            WidgetBinder.bindSelectionListener(this.bodyEdit, selectionHandler);
        }
        // The five event listeners never change, so they are attached only on a full rebind.
        if ((flags & 0x200L) != 0) {
            this.bodyEdit.setOnFocusChangeListener(mBodyFocusListener);
            this.signatureIcon.setOnClickListener(mSignatureClickListener);
            this.clearIcon.setOnClickListener(mClearClickListener);
            this.addSignatureText.setOnFocusChangeListener(mAddSignatureFocusListener);
            this.addSignatureText.setOnClickListener(mAddSignatureClickListener);
        }
        if ((flags & 0x231L) != 0) {
            // Both icons share one visibility: VISIBLE only when a signature exists and is
            // selected, otherwise GONE.
            this.signatureIcon.setVisibility(iconVisibility);
            this.clearIcon.setVisibility(iconVisibility);
        }
        if ((flags & 0x211L) != 0) {
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.addSignatureText, addSignatureBackground);
        }
        if ((flags & 0x261L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.addSignatureText, addSignatureTextValue);
        }
        if ((flags & 0x281L) != 0) {
            this.addSignatureText.setVisibility(addSignatureVisibility);
        }
        if ((flags & 0x301L) != 0) {
            this.addSignatureText.setTextColor(signatureTextColor);
        }
    }
    /**
     * Built once in the constructor; their source ids route events back to the callback methods
     * below.
     */
    private final View.OnFocusChangeListener mAddSignatureFocusListener;
    private final View.OnFocusChangeListener mBodyFocusListener;
    private final View.OnClickListener mClearClickListener;
    private final View.OnClickListener mSignatureClickListener;
    private final View.OnClickListener mAddSignatureClickListener;
    /**
     * Routes focus changes: id 1, the body field, goes to onSelectedChanged and id 2, the
     * add-signature label, to onFocusChanged. If no callback is set, the event is dropped.
     */
    @Override
    public final void _internalCallbackOnFocusChange(int sourceId, View callbackArg_0, boolean callbackArg_1) {
        // localize variables for thread safety
        // callback != null
        boolean callbackJavaLangObjectNull = false;


        switch(sourceId) {
            case 2: {
                // callback
                BodyEditor.EditorListener callback = mCallback;
                // callback != null

                callbackJavaLangObjectNull = (callback) != (null);
                if (callbackJavaLangObjectNull) {
                    callback.onFocusChanged(callbackArg_0, callbackArg_1);
                }
                break;
            }
            case 1: {
                // callback
                BodyEditor.EditorListener callback = mCallback;
                // callback != null

                callbackJavaLangObjectNull = (callback) != (null);
                if (callbackJavaLangObjectNull) {
                    callback.onSelectedChanged(callbackArg_0, callbackArg_1);
                }
                break;
            }
        }
    }
    /**
     * Routes clicks: id 4, the signature icon, goes to onSignatureClick, id 5, the clear icon, to
     * onClearClick, and id 3, the label, to onAddSignatureClick. The callback is copied into a
     * local once before the switch.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        // localize variables for thread safety
        // callback
        BodyEditor.EditorListener callback = mCallback;
        // callback != null
        boolean callbackJavaLangObjectNull = false;

        switch(sourceId) {
            case 4: {

                // callback != null

                callbackJavaLangObjectNull = (callback) != (null);
                if (callbackJavaLangObjectNull) {


                    callback.onSignatureClick(callbackArg_0);
                }
                break;
            }
            case 5: {

                // callback != null

                callbackJavaLangObjectNull = (callback) != (null);
                if (callbackJavaLangObjectNull) {


                    callback.onClearClick(callbackArg_0);
                }
                break;
            }
            case 3: {

                // callback != null

                callbackJavaLangObjectNull = (callback) != (null);
                if (callbackJavaLangObjectNull) {


                    callback.onAddSignatureClick(callbackArg_0);
                }
                break;
            }
        }
    }
    /**
     * Inflates the body_editor layout with the default binding component.
     */
    public static BodyEditorBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static BodyEditorBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (BodyEditorBinding)android.databinding.DataBindingUtil.inflate(inflater, R.layout.body_editor, root, attachToRoot, bindingComponent);
    }
    public static BodyEditorBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // Throws RuntimeException for any view whose tag is not the body_editor layout's tag,
        // instead of binding the wrong layout.
        if (!"layout/body_editor_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new BodyEditorBinding(bindingComponent, view);
    }
    /**
     * Forwards the body field's detach event to the view model. Like the other two handlers,
     * setViewModel returns null for a null view model and itself otherwise.
     */
    public static class EditorClickHandler implements AttachListeners.OnDetachListener {
        private ComposeBodyEditor mViewModel;
        public EditorClickHandler setViewModel(ComposeBodyEditor viewModel) {
            this.mViewModel = viewModel;
            return (viewModel == null ? null : this);
        }

        @Override
        public void onViewDetached(View arg0)
        {
            this.mViewModel.onViewDetached(arg0);
        }
    }
    /**
     * Hands the field's Editable to the view model after each text change.
     */
    public static class EditorTextHandler implements WidgetBinder.AfterTextChangedListener {
        private ComposeBodyEditor mViewModel;
        public EditorTextHandler setViewModel(ComposeBodyEditor viewModel) {
            this.mViewModel = viewModel;
            return (viewModel == null ? null : this);
        }

        @Override
        public void onAfterTextChanged(Editable arg0)
        {
            this.mViewModel.setEditable(arg0);
        }
    }
    /**
     * Reports the selection start and end to the view model as its cursor range.
     */
    public static class EditorSelectionHandler implements SelectionEditText.OnSelectionChangedListener {
        private ComposeBodyEditor mViewModel;
        public EditorSelectionHandler setViewModel(ComposeBodyEditor viewModel) {
            this.mViewModel = viewModel;
            return (viewModel == null ? null : this);
        }

        @Override
        public void onSelectionChanged(int arg0, int arg1)
        {
            this.mViewModel.setCursorRange(arg0, arg1);
        }
    }
}
