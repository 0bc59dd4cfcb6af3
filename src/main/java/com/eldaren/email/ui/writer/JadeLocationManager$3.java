package com.eldaren.email.ui.writer;

/**
 * Timeout: each source still running is marked TIME_OUT, and both are then stopped so
 * notifyListeners can deliver. A source that already finished keeps its result.
 */
class JadeLocationManager$3 implements Runnable {
    final JadeLocationManager manager;

    JadeLocationManager$3(final JadeLocationManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (JadeLocationManager$3.this.manager.baiduClient != null) {
            JadeLocationManager$3.this.manager.baiduLocation = new JadeLocationManager$JadeLocation(
                    JadeLocationManager$JadeLocation$Type.TIME_OUT);
        }
        if (JadeLocationManager$3.this.manager.systemLocationManager != null) {
            JadeLocationManager$3.this.manager.systemLocation = new JadeLocationManager$JadeLocation(
                    JadeLocationManager$JadeLocation$Type.TIME_OUT);
        }
        JadeLocationManager$3.this.manager.stopBaiduClient();
        JadeLocationManager$3.this.manager.stopSystemLocation();
        JadeLocationManager$3.this.manager.notifyListeners();
    }
}
