/*
 * Declares ten boolean queries about what the app permits, such as screen capture, long press,
 * sharing, saving and attachment export.
 */
package com.eldaren.email.flags;

public interface Capabilities {

    boolean isActive();

    boolean isAvailable();

    boolean isManaged();

    boolean allowsScreenCapture();

    boolean allowsLongPress();

    boolean isShareEnabled();

    boolean isSaveSupported();

    boolean canSaveImages();

    boolean isSaveEnabled();

    boolean canExportAttachments();
}
