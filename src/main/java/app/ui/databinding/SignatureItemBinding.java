/*
 * Binds a signature list item (a card holding a name label and a container) to a SignatureItem and
 * a SignatureListener. Setting either one, or a change reported by the observed SignatureItem, ORs
 * a bit into mDirtyFlags and requests a rebind. executeBindings then takes and clears the bits and
 * updates only the views whose inputs changed. The label shows the signature text, or a fallback
 * string when that text is empty. The container is visible only while the item is selected, and a
 * card click passes the current item to the callback.
 */
package app.ui.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.signature.SignatureItem;
import com.eldaren.email.ui.signature.SignatureListener;

public class SignatureItemBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    private SignatureItem mSignature;
    private SignatureListener mCallback;
    /**
     * Bits: 0x1 item replaced, 0x2 callback, 0x4 text, 0x8 selection, 0x10 full rebind. It starts
     * at -1 until invalidateAll sets 0x10.
     */
    private long mDirtyFlags = -1L;

    private final ConstraintLayout root;
    private final CardView cardView;
    public final FrameLayout container;
    public final TextView nameText;

    public SignatureItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        
        // Index 0 is the root, 1 the card, 2 the name label and 3 the container.
        Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        
        this.root = (ConstraintLayout) bindings[0];
        this.root.setTag(null);
        this.cardView = (CardView) bindings[1];
        this.cardView.setTag(null);
        this.container = (FrameLayout) bindings[3];
        this.container.setTag(null);
        this.nameText = (TextView) bindings[2];
        this.nameText.setTag(null);
        setRootTag(root);
        this.mClickListener = new android.databinding.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // 0x10 is part of every mask in executeBindings (0x1d, 0x15, 0x19) and is the only bit
            // that attaches the click listener.
            mDirtyFlags = 16L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        switch (variableId) {
            case 3:
                setCallback((SignatureListener) variable);
                break;
            case 5:
                setSignature((SignatureItem) variable);
                break;
            default:
                variableSet = false;
                break;
        }
        return variableSet;
    }

    public void setSignature(SignatureItem signature) {
        // Moves observable slot 0 to the new item, so its property changes reach onFieldChange.
        updateRegistration(0, signature);
        this.mSignature = signature;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    public void setCallback(SignatureListener callback) {
        this.mCallback = callback;
        synchronized (this) {
            // 0x2 is outside mask 0x1d, so a callback change alone updates no view; the click
            // handler reads the callback when the card is clicked.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int localFieldId2) {
        switch (localFieldId) {
            case 0:
                return onChangeSignature((SignatureItem) object, localFieldId2);
        }
        return false;
    }
    /**
     * Property 9 sets 0x4 (text, label) and 7 sets 0x8 (selection, container), while 0 sets 0x1
     * like a new item. Any other id returns false and asks for no rebind.
     */
    private boolean onChangeSignature(SignatureItem signature, int localFieldId) {
        boolean result = true;
        switch (localFieldId) {
            case 0:
                synchronized (this) {
                    mDirtyFlags |= 0x1L;
                }
                break;
            case 7:
                synchronized (this) {
                    mDirtyFlags |= 0x8L;
                }
                break;
            case 9:
                synchronized (this) {
                    mDirtyFlags |= 0x4L;
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    protected void executeBindings() {
        long flags = 0;
        synchronized (this) {
            // The bits are taken and cleared under the lock, so changes made during the rebind
            // wait for the next pass.
            flags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        SignatureItem signature = mSignature;
        CharSequence signatureText = null;
        boolean signatureTextEmpty = false;
        int signatureSelectedViewVISIBLEViewGONE = 0;
        SignatureListener callback = mCallback;

        if ((flags & 0x1dL) != 0) {
                if (((flags & 0x15L) != 0)) {

                        // A null item leaves the text null, which TextUtils.isEmpty counts as
                        // empty, so the fallback string is shown.
                        if (signature != null) {
                            // read signature.text
                            signatureText = signature.getText();
                        }

                    // read TextUtils.isEmpty(signature.text)
                    signatureTextEmpty = TextUtils.isEmpty(signatureText);
                    if((flags & 0x15L) != 0) {
                        if(signatureTextEmpty) {
                                flags |= 0x100L;
                        }
                        else {
                                flags |= 0x80L;
                        }
                    }
                } else {
                    signatureText = null;
                }
                if (((flags & 0x19L) != 0)) {
                        boolean signatureSelected;
                        // Without an item the container is hidden.
                        if (signature != null) {
                            // read signature.selected
                            signatureSelected = signature.isSelected();
                        } else {
                            signatureSelected = false;
                        }

                    if((flags & 0x19L) != 0) {
                        if(signatureSelected) {
                                flags |= 0x40L;
                        }
                        else {
                                flags |= 0x20L;
                        }
                    }

                        // read signature.selected ? VISIBLE : GONE
                        signatureSelectedViewVISIBLEViewGONE = signatureSelected ? android.view.View.VISIBLE : android.view.View.GONE;
                }
        }
        if ((flags & 0x15L) != 0) {
            // For example, an item with empty text, or no item at all, shows the
            // select_signature_no_signature string instead.
            if (signatureTextEmpty) {
                signatureText = nameText.getResources().getString(R.string.select_signature_no_signature);
            }
        } else {
            signatureText = null;
        }
        // The click listener never changes, so it is attached only on a full rebind.
        if ((flags & 0x10L) != 0) {
            this.cardView.setOnClickListener(mClickListener);
        }
        if ((flags & 0x19L) != 0) {
            this.container.setVisibility(signatureSelectedViewVISIBLEViewGONE);
        }
        if ((flags & 0x15L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.nameText, signatureText);
        }
    }
    private final View.OnClickListener mClickListener;
    /**
     * Reads the item and the callback at click time, so the callback receives the item bound at
     * that moment, which may be null. Nothing happens if no callback is set.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        // localize variables for thread safety
        // signature
        SignatureItem signature = mSignature;
        // callback != null
        boolean callbackJavaLangObjectNull = false;
        // callback
        SignatureListener callback = mCallback;


        // callback != null

        callbackJavaLangObjectNull = (callback) != (null);
        if (callbackJavaLangObjectNull) {


            callback.onSignatureSelected(signature);
        }
    }
    public static SignatureItemBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // Throws RuntimeException for any view whose tag is not the signature_item layout's tag.
        if (!"layout/signature_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new SignatureItemBinding(bindingComponent, view);
    }
}
