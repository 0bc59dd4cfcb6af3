/*
 * Holds the SMTP reply codes that SmtpCmdOperator expects and the command strings it sends.
 */
package com.eldaren.email.smtp;

public class SmtpConstants {
    public static final class SmtpCode {
        public static final int CODE_221 = 221;
        public static final int CODE_235 = 235;
        public static final int CODE_250 = 250;
        public static final int CODE_251 = 251;
        public static final int CODE_220 = 220;
        public static final int CODE_334 = 334;
        public static final int CODE_354 = 354;
    }

    public static final class SmtpCommand {
        public static final String STARTTLS = "STARTTLS";
        public static final String AUTH_LOGIN = "AUTH LOGIN";
        public static final String AUTH_PLAIN= "AUTH PLAIN";
        public static final String DATA = "DATA";
        /**
         * The trailing space is needed because helo appends the client domain directly to this
         * string.
         */
        public static final String HELO = "HELO ";
        public static final String QUIT = "QUIT";
    }
}
