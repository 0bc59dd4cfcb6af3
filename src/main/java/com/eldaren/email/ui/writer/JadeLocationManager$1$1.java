package com.eldaren.email.ui.writer;

import com.baidu.location.BDLocation;

/**
 * Hands the Baidu result to the manager on the main thread, where all state is kept.
 */
class JadeLocationManager$1$1 implements Runnable {
    final JadeLocationManager$1 outer;
    final BDLocation location;

    JadeLocationManager$1$1(final JadeLocationManager$1 listener,
            final BDLocation location) {
        outer = listener;
        this.location = location;
    }

    @Override
    public void run() {
        outer.manager.handleBaiduLocation(location);
    }
}
