/*
 * Declares a message sender and the small value types passed between SmtpCommands and
 * SmtpTransport: per-recipient results, a callback for recipients and progress, and the
 * capabilities read from an EHLO reply.
 */
package com.eldaren.email.smtp;

import com.eldaren.email.contact.StepProgressListener;
import com.eldaren.email.send.MessageBody;
import com.eldaren.email.send.Openable;
import com.eldaren.email.smtp.error.LoginResultException;
import com.eldaren.email.smtp.error.LoginSecurityException;

import java.io.IOException;

public interface SmtpSender extends Openable {
    long getMaxSize();

    void send(MessageBody message, RcptCallback callback) throws LoginSecurityException, LoginResultException, IOException;

    enum RcptStatus {
        Ok,
        Forward
    }

    class RcptResult {
        public final RcptStatus status;
        /**
         * Holds the address found between angle brackets in a 251 reply, and stays null for a
         * plain 250.
         */
        public final String forward;

        public RcptResult(RcptStatus status, String forward) {
            this.status = status;
            this.forward = forward;
        }

        @Override
        public String toString() {
            return "RcptResult [status=" + status + ", forward=" + forward + "]";
        }
    }

    abstract class RcptCallback extends StepProgressListener {
        public abstract void onRecipient(RcptResult result, String addr);
    }

    class Capabilities {
        /**
         * Bit set parsed from EHLO: 1 STARTTLS, 2 AUTH LOGIN, 4 AUTH PLAIN, 8 XOAUTH2, 16 SIZE.
         * The size stays -1 when no SIZE number is parsed.
         */
        private int flags;
        private long size;

        public Capabilities(int flags, long size) {
            this.flags = flags;
            this.size = size;
        }

        public int getFlags() {
            return flags;
        }

        public long getSize() {
            return size;
        }
    }
}
