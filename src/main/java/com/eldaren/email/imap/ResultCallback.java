/*
 * A generic one-method callback that delivers a single result. The nested interfaces only fix P to
 * the payload a store method produces, such as Pair2<String, Long> for LongPairCallback, and each
 * remains usable as a lambda.
 */
package com.eldaren.email.imap;

import com.eldaren.email.codec.Pair2;
import com.eldaren.email.send.dto.MailMessage;
import com.eldaren.email.send.dto.SendContext;

public interface ResultCallback<P> {
    void onResult(P result);

    interface FlagCallback extends ResultCallback<SendContext> {}
    interface ListCallback extends ResultCallback<ImapModels.MessageInfo> {}
    interface PairCallback extends ResultCallback<Pair2<String, String>> {}
    interface LongPairCallback extends ResultCallback<Pair2<String, Long>> {}
    interface MessageCallback extends ResultCallback<MailMessage> {}
}
