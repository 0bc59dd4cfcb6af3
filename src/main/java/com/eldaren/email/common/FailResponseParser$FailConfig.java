package com.eldaren.email.common;

import com.google.gson.annotations.SerializedName;

/**
 * Root of fail_response.json. A missing key leaves its array null, and loading stops there.
 */
class FailResponseParser$FailConfig {
    @SerializedName("smtp")
    FailResponseParser$SmtpAddress[] smtp;
    @SerializedName("imap_login")
    FailResponseParser$ImapPopAddress[] imapLogin;
    @SerializedName("pop_login")
    FailResponseParser$ImapPopAddress[] popLogin;
}
