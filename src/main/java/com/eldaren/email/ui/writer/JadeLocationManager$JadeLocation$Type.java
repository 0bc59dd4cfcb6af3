package com.eldaren.email.ui.writer;

/**
 * Only SUCCEED carries coordinates and a source. The other types are built with the type alone.
 */
public enum JadeLocationManager$JadeLocation$Type {
    SUCCEED, DISABLED, NO_PERMISSION, TIME_OUT, FAIL
}
