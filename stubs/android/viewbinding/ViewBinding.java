// Stand-in for android.viewbinding.ViewBinding of data binding 9.5 (Google's Maven only, not on Maven Central):
// the one-method interface that data binding's ViewDataBinding implements.
package android.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
