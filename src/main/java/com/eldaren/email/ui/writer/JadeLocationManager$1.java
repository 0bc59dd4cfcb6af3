package com.eldaren.email.ui.writer;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

/**
 * Reposts every Baidu callback to the main handler, because manager state is only touched on the
 * main thread.
 */
class JadeLocationManager$1 implements BDLocationListener {
    final JadeLocationManager manager;

    JadeLocationManager$1(final JadeLocationManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceiveLocation(final BDLocation location) {
        manager.mainHandler.post(new JadeLocationManager$1$1(this, location));
    }
}
