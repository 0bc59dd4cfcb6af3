/*
 * Searches an account's local messages, either by a timestamp window or by a case-insensitive
 * substring match on a chosen field. Both paths sort the message list newest first and walk it.
 * They hand matches to the callback in lists of pageSize, then end with one onSearchFinished call.
 * All results arrive during the single search call, so there is no later page to load.
 */
package com.eldaren.email.model.search;

import android.text.TextUtils;
import com.eldaren.email.api.job.Job.FinishResult;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IBaseAccount.SearchCallback;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.model.search.FieldQuery;
import com.eldaren.email.api.model.search.Query;
import com.eldaren.email.api.model.search.RangeQuery;
import com.eldaren.email.protocol.mail.Address;
import com.eldaren.email.utils.common.TextUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalExactSearcher extends AbstractSearcher {

    private IAccount account;
    /**
     * Outcome of the last range search, set before each onSearchFinished on that path.
     */
    private FinishResult finishResult;

    public LocalExactSearcher(IAccount account){
        this.account = account;
    }

    /**
     * A query of any other type gets no callback at all, not even onSearchFinished.
     */
    @Override public void search(Query query, int pageSize, SearchCallback callback){
        if(query instanceof RangeQuery) {
            searchByRange((RangeQuery) query, pageSize, callback);
        }else if(query instanceof FieldQuery){
            searchByField((FieldQuery) query, pageSize, callback);
        }
    }
    /**
     * Every result is already delivered by search, so paging on demand throws instead.
     */
    @Override public void loadMore(SearchCallback callback){
        throw new UnsupportedOperationException();
    }

    private void searchByRange(RangeQuery query, int pageSize, SearchCallback callback){
        List<IMessage> messages = account.getMessages();
        // Orders newest first: a positive difference means msg1 is later, so it sorts ahead. Both
        // bound scans below depend on this order.
        Collections.sort(messages, new Comparator<IMessage>(){
            @Override
            public int compare(IMessage msg1, IMessage msg2){
                long diff = msg1.getTimestamp() - msg2.getTimestamp();
                return diff > 0 ? -1 : (diff == 0 ? 0 : 1);
            }
        });
        int index = -1;
        Long from = query.getFrom();
        Long to = query.getTo();
        int info = 0;
        // info ends at the first, and so newest, message no later than 'to'; with no 'to', the
        // window starts at index 0.
        if(to != null){//Skip all messages whose timestamp later than 'to'
            for(info = 0; info < messages.size(); info++){
                if(messages.get(info).getTimestamp() <= to){
                    index = info;
                    break;
                }
            }
        }else{
            index = info;
        }
        // No message is at or before 'to', so the search ends with no results.
        if(index == -1) {
            finishResult = FinishResult.SUCCESS;
            callback.onSearchFinished(finishResult, false);
        }else{
            index = -1;
            if(from == null){
                index = messages.size() - 1;
            }else {
                // Last message not earlier than 'from'
                int i = messages.size() - 1;
                // Scans back from the oldest message only as far as info, stopping at the first
                // one not earlier than 'from'. Example: timestamps 50,40,30,20,10 with to=35 and
                // from=15 give info=2 and index=3, so 30 and 20 are returned.
                while (i >= info && index == -1) {
                    index = messages.get(i).getTimestamp() >= from ? i : index;
                    i--;
                }
            }
            // No message from info onward reaches 'from', or the list is empty.
            if(index == -1){
                finishResult = FinishResult.SUCCESS;
                callback.onSearchFinished(finishResult, false);
            }else{
                List<IMessage> batch = new ArrayList<IMessage>();
                for(int i = info; i <= index; i++){
                    batch.add(messages.get(i));
                    // A pageSize of zero or less never equals the batch size, so all results then
                    // arrive in the one final list.
                    if(batch.size() == pageSize){
                        callback.onResults(batch);
                        // A fresh list is started instead of clearing the old one, since the
                        // callback may keep the list it was given.
                        batch = new ArrayList<IMessage>();
                    }
                }
                if(batch.size() > 0){
                    callback.onResults(batch);
                }
                finishResult = FinishResult.SUCCESS;
                callback.onSearchFinished(finishResult, false);
            }
        }
    }

    private void searchByField(FieldQuery query, int pageSize, SearchCallback callback){
        List<IMessage> messages = account.getMessages();
        Collections.sort(messages, new Comparator<IMessage>(){
            @Override
            public int compare(IMessage msg1, IMessage msg2){
                long diff = msg1.getTimestamp() - msg2.getTimestamp();
                return diff > 0 ? -1 : (diff == 0 ? 0 : 1);
            }
        });
        List<IMessage> batch = new ArrayList<IMessage>();
        for(IMessage message:messages){
            // Checked before each message so a cancel stops the scan promptly; batches already
            // delivered stay delivered.
            if(isCancelled()){
                break;
            }
            if(matches(query, message)){
                batch.add(message);
                if(batch.size() == pageSize){
                    callback.onResults(batch);
                    batch = new ArrayList<IMessage>();
                }
            }
        }
        // A cancelled search drops the partly filled last batch and reports CANCELED instead of
        // SUCCESS.
        if(!isCancelled() && batch.size() > 0){
            callback.onResults(batch);
        }
        if(isCancelled()){
            callback.onSearchFinished(FinishResult.CANCELED, false);
        }else{
            callback.onSearchFinished(FinishResult.SUCCESS, false);
        }
    }

    private boolean matches(FieldQuery query, IMessage message){
        // The query value is lowercased, and each field text is lowercased too, so matching
        // ignores case; a null value throws here.
        String value = query.getValue().toLowerCase();
        boolean result = false;
        switch (query.getField()){
            // ALL stops at the first field that contains the value, trying the body last.
            case ALL: result = fromContains(message, value) ||
                    subjectContains(message, value) ||
                    toContains(message, value) ||
                    ccContains(message, value) ||
                    bccContains(message, value) ||
                    bodyContains(message, value);break;
            case BODY: result = bodyContains(message, value);break;
            case SUBJECT: result = subjectContains(message, value);break;
            case FROM: result = fromContains(message, value);break;
            case TO: result = toContains(message, value);break;
            case CC: result = ccContains(message, value);break;
            case BCC: result = bccContains(message, value);break;
        }
        return result;
    }

    private boolean bodyContains(IMessage message, String s){
        // The body content goes through TextUtilities.toPlainText before matching, and is then
        // matched as a substring like every other field.
        String text = TextUtilities.toPlainText(message.getBody().getContent()).toLowerCase();
        return text.contains(s);
    }

    private boolean fromContains(IMessage message, String s){
        String fromText = addressText(message.getFrom()).toLowerCase();
        return fromText.contains(s);
    }

    private boolean toContains(IMessage message, String s){
        String toText = addressText(message.getToText()).toLowerCase();
        return toText.contains(s);
    }

    private boolean ccContains(IMessage message, String s){
        String ccText = addressText(message.getSenderName()).toLowerCase();
        return ccText.contains(s);
    }

    private boolean bccContains(IMessage message, String s){
        String bccText = addressText(message.getCcText()).toLowerCase();
        return bccText.contains(s);
    }

    private boolean subjectContains(IMessage message, String s){
        return message.getSubject().toLowerCase().contains(s);
    }

    private String addressText(String text){
        Address[] addresses = Address.parseAddresses(text);
        StringBuilder result = new StringBuilder();
        for(Address address:addresses){
            if(!TextUtils.isEmpty(address.getPersonal())){
                result.append(" ").append(address.getPersonal());
            }
            if(!TextUtils.isEmpty(address.getAddress())){
                result.append(" ").append(address.getAddress());
            }
        }

        return result.toString();
    }
}
