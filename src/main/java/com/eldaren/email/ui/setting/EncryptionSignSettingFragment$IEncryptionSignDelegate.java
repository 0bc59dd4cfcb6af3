/*
 * Declares an empty package-private interface with no methods or constants.
 */
package com.eldaren.email.ui.setting;

interface EncryptionSignSettingFragment$IEncryptionSignDelegate {
}
