/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.eldaren.email.ui.setting;

class NotificationRingtoneSettingFragment$1 {}
