// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh), which no Maven registry serves.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Entry point: from(activity) returns a SetupWizard that collects the pullable views, the options
 * and the listener, and setup(layout) hands them to the layout.
 */
public class ActionBarPullToRefresh {
    public static SetupWizard from(Activity activity) {
        return new SetupWizard(activity);
    }

    public static class SetupWizard {
        private final Activity activity;
        private int[] viewIds;
        private View[] views;
        private boolean allChildren;
        private Options options;
        private OnRefreshListener listener;

        SetupWizard(Activity activity) {
            this.activity = activity;
        }

        public SetupWizard theseChildrenArePullable(int... viewIds) {
            this.viewIds = viewIds;
            this.views = null;
            this.allChildren = false;
            return this;
        }

        public SetupWizard theseChildrenArePullable(View... views) {
            this.views = views;
            this.viewIds = null;
            this.allChildren = false;
            return this;
        }

        public SetupWizard allChildrenArePullable() {
            this.allChildren = true;
            this.viewIds = null;
            this.views = null;
            return this;
        }

        public SetupWizard options(Options options) {
            this.options = options;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Ids are looked up below the layout first, then in the activity. Without any pullable
         * views given, all children of the layout are pullable.
         */
        public void setup(PullToRefreshLayout layout) {
            List<View> pullable = new ArrayList<View>();
            if (viewIds != null) {
                for (int id : viewIds) {
                    View view = layout.findViewById(id);
                    if (view == null && activity != null) {
                        view = activity.findViewById(id);
                    }
                    if (view != null) {
                        pullable.add(view);
                    }
                }
            } else if (views != null) {
                for (View view : views) {
                    if (view != null) {
                        pullable.add(view);
                    }
                }
            }
            layout.setup(options != null ? options : new Options.Builder().build(), listener,
                    allChildren || (viewIds == null && views == null), pullable);
        }
    }
}
