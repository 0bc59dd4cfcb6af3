package com.eldaren.email.ui.help;

public interface UserHelpFragment$UploadUserInfoDelegate {
  String getUserEmail();

  /**
   * Called from a background task; returns whether the upload succeeded.
   */
  boolean uploadUserInfo(String contactInfo, String questionInfo);
}
