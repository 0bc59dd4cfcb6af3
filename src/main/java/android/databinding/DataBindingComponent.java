package android.databinding;

/**
 * Component passed to the app's bindings, as the data-binding compiler emits it for the app. The
 * app declares no instance binding adapters, so it has no getters.
 */
public interface DataBindingComponent {
}
