/*
 * Immutable holder for one notification action button: its icon resource, its label and the
 * PendingIntent fired on tap.
 */
package com.eldaren.email.service;

import android.app.PendingIntent;

class NotificationBuilder$NotificationAction {
    final int iconResId;
    final String label;
    final PendingIntent intent;

    NotificationBuilder$NotificationAction(int iconResId, String label, PendingIntent intent) {
        this.iconResId = iconResId;
        this.label = label;
        this.intent = intent;
    }
}
