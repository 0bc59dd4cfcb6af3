// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh), which no Maven registry serves.
package uk.co.senab.actionbarpulltorefresh.library;

/**
 * Settings of a pull-to-refresh setup.
 */
public class Options {
    /** Default share of the layout's height that a pull must cover to start a refresh. */
    static final float DEFAULT_SCROLL_DISTANCE = 0.5f;

    final float scrollDistance;

    Options(float scrollDistance) {
        this.scrollDistance = scrollDistance;
    }

    public static class Builder {
        private float scrollDistance = DEFAULT_SCROLL_DISTANCE;

        public Builder() {
        }

        /**
         * The share of the layout's height, from 0 to 1, that a pull must cover.
         */
        public Builder scrollDistance(float scrollDistance) {
            this.scrollDistance = scrollDistance;
            return this;
        }

        public Options build() {
            return new Options(scrollDistance);
        }
    }
}
