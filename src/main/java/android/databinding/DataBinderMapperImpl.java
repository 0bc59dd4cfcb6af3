package android.databinding;

import android.view.View;

import app.ui.databinding.BodyEditorBinding;
import app.ui.databinding.SignatureItemBinding;
import cn.eldaren.himail.R;

/**
 * The app's binder mapper, as the data-binding compiler emits it: DataBindingUtil creates it to
 * find the binding class of each data-bound layout (body_editor and signature_item).
 */
class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.body_editor) {
            return BodyEditorBinding.bind(view, bindingComponent);
        }
        if (layoutId == R.layout.signature_item) {
            return SignatureItemBinding.bind(view, bindingComponent);
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if ("layout/body_editor_0".equals(tag)) {
            return R.layout.body_editor;
        }
        if ("layout/signature_item_0".equals(tag)) {
            return R.layout.signature_item;
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return id == 0 ? "_all" : null;
    }
}
