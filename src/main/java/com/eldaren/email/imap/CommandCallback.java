/*
 * Declares a generic single-method callback that takes one parsed result per call, plus named
 * subtypes that fix the result type for each kind of IMAP fetch.
 */
package com.eldaren.email.imap;

import com.eldaren.email.protocol.data.EmailBean;
import android.util.Pair;
import com.eldaren.email.protocol.data.MessageData;

public interface CommandCallback<P> {
    void onResult(P param);

    public interface FetchEmailCallback extends CommandCallback<EmailBean> {

    }

    /**
     * Fixes the result to a String and Long pair, the type that ImapCmdOperator.fetchInternalDates
     * hands to its callback.
     */
    public interface FetchDateCallback extends CommandCallback<Pair<String, Long>> {
    }

    /**
     * Callback type that receives one ImapParser.FlagHolder per call.
     */
    public interface FetchFlagCallback extends CommandCallback<ImapParser.FlagHolder> {

    }

    public interface EnvelopeCallback extends CommandCallback<MessageData> {

    }

    /**
     * Fixes the result to a String and Integer pair.
     */
    public interface FetchSizeCallback extends CommandCallback<Pair<String,Integer>>{

    }
}
