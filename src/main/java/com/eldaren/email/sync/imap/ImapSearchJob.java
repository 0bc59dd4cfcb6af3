/*
 * Runs a server-side search over every named folder of an IMAP account and delivers the hits one
 * page at a time. Results are kept per account id in a static map of SearchState, so later pages
 * reuse them, and a request starting at offset 0 always gets a fresh state. A run searches the
 * folders again only when the state is stale. It then sorts the distinct uids in descending order,
 * cuts out the page for the requested offset and count, takes the hits already stored locally from
 * their folder and loads the rest through ImapMessageLoader. All of them go to the callback, and
 * runPrepared reports whether more pages remain.
 */
package com.eldaren.email.sync.imap;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.fetch.SearchKey;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.MailException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.d.protocol.SearchFilter;
import com.eldaren.email.imap.ImapMailStore;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.imap.ImapSearchTerms.SearchHeaderKey;
import com.eldaren.email.search.term.SearchTerm;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.smtp.error.LoginSecurityException;
import com.eldaren.email.sync.PreparedJob;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ImapSearchJob extends PreparedJob {    
    private SearchState searchState;
    /**
     * Shared by all instances and keyed by account id; entries are replaced but never removed.
     */
    private static final Map<Long, SearchState> searchStates = new HashMap<>();
    
    public ImapSearchJob(Account2 account2, SearchFilter filter, Container.ContainerCallback connectionParams, Mailbox mailbox2) {
        super(account2, connectionParams, filter, mailbox2);
    }

    @Override
    public boolean runPrepared(){
        // False before any run, and false once a collected page has reached the last hit.
        return (searchState != null && searchState.hasMore);
    }
    
    @Override
    protected boolean execute() throws LoginException, MailException, StorageException, RemoteException2, ConfigException,
    ProtocolException2, ImapException, PopServerException, PopParseException, StoreException,
    LoginSecurityException, IOException {

        ImapMailStore imapStore = (ImapMailStore) getTransport();
        long accountId = getAccount().getId2();

        imapStore.open();
        try {
        this.searchState = searchStates.get(accountId);
        // A start of 0 means a new search, so any earlier results for the account are replaced.
        if(syncOptions.getStart() == 0 || this.searchState == null) {
            this.searchState = new SearchState();
            searchStates.put(accountId, searchState);
        }
        
        // The check compares against the query and type stored by the previous applyParams, which
        // is why applyParams runs only after it.
        if(searchState.isStale(syncOptions)) {
            searchState.clearResults();
            
            SearchKey type = syncOptions.getType();
            
            for(Mailbox mailbox2 : getAccount().getNamedMailboxes()) {
                String path = mailbox2.getSubject();
                String query = type.getImapName();
                Collection<String> uids = null;
                // ALL passes the whole filter to the store. A type with an IMAP name searches that
                // header field for the query text. A type without one yields no hits.
                if(SearchKey.ALL.equals(type)) {
                    uids = imapStore.searchMessages(path, syncOptions);
                } else if(!TextUtils2.isEmpty(query)){
                    uids = imapStore.searchMessagesByQuery(path, SearchTerm.factory().field(
                            SearchHeaderKey.valueOf(query), syncOptions.getQuery()));
                } else {
                    uids = new ArrayList<>();
                }
                // Only folders with hits become groups, keyed by the folder's server path.
                if(uids.size() > 0) {
                    searchState.addGroup(path, uids);
                }
            }
        }
        
        searchState.applyParams(syncOptions);
        // The sorted list is built only after clearResults has dropped it, so a state that is not
        // stale keeps its order and total.
        searchState.buildSortedUids();
        
            if (isCancelRequested()) {
                return false;
            }

            List<MessageItem> messages = new ArrayList<MessageItem>();

            // Without a target mailbox no page is collected: the callback gets an empty list and
            // hasMore is not updated.
            if (mailbox != null) {
                for (ResultGroup result : searchState.collectPage()) {
                    String folderDir = result.folderName;
                    // Uids are per folder, so a hit is looked up in the folder it was found in.
                    Mailbox folder = getAccount().findMailboxByServerId(folderDir);
                    List<String> unsearchedInFolder = new ArrayList<String>();

                    for (String uid : result.uids) {
                        MessageItem msg = folder.findMessage(uid);

                        if (msg == null) {
                            unsearchedInFolder.add(uid);
                        } else {
                            messages.add(msg);
                        }
                    }

                    // Uids not found locally are fetched into the search mailbox, where the loader
                    // records this folder on each new message.
                    messages.addAll(new ImapMessageLoader(imapStore, folderDir, mailbox).setUids(unsearchedInFolder).loadMessages());
                }
            }

            if (connectionParams != null) {
                if (Logger2.TRACE_SEARCH) {
                    Logger2.info("ImapSearchJob", "imap remote search results total count : " + messages.size());
                    for (MessageItem message : messages) {
                        Logger2.info("ImapSearchJob", "remote search message : " + message.getIdentifier());
                    }
                }

                connectionParams.onLoaded(messages);
            }
        } finally {
            imapStore.close();
        }

        return true;
    }
    
    
    /**
     * One account's search: the hits per folder, their merged and sorted uid list with its total,
     * and the bounds of the current page.
     */
    private final static class SearchState {
        private int pageSize;
        private int offset;
        private int totalCount;
        private String nextKey;
        private String searchKey;
        private SearchKey searchType;
        private long lastQueryTime;
        private List<String> sortedUids;
        private Comparator<String> uidComparator;
        /**
         * Cleared by collectPage once the offset plus the page's hit count reaches totalCount.
         */
        private boolean hasMore = true;
        
        private List<ResultGroup> groups = new ArrayList<ResultGroup>();
        {
            uidComparator = new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return compareNumeric(o1, o2);
                }
            };
        }
        
        /**
         * Compares uids by descending numeric value; an empty uid sorts last
         * and a uid that is not a number counts as -1.
         */
        private int compareNumeric(String uid1, String uid2) {
            int result;
            
            if(TextUtils2.isEmpty(uid2)) {
                result = -1;
            } else if(TextUtils2.isEmpty(uid1)) {
                result = 1;
            } else {
                long id1 = -1, id2 = -1;
                try {
                    id1 = Long.valueOf(uid1);
                } catch(NumberFormatException e) {
                    // not a number, stays -1
                }
                
                try {
                    id2 = Long.valueOf(uid2);
                } catch(NumberFormatException e) {
                    // not a number, stays -1
                }
                
                // Example: compareNumeric("5", "9") is positive, so "9" sorts before "5".
                result = Long.compare(id2, id1);
            }
            
            return result;
        }
        
        /**
         * Stale when no key is stored yet, when the query or type differs from the stored one, or
         * when the stored query time is more than one day old.
         */
        private boolean isStale(SearchFilter options) {
            boolean refresh = true;
            
            if(TextUtils2.isEmpty(searchKey) || !searchKey.equals(options.getQuery())
                    || !searchType.equals(options.getType())) {
                refresh = true;
            } else {
                long now = System.currentTimeMillis();
                if(now - lastQueryTime > TimeUnit.DAYS.toMillis(1)) {
                    lastQueryTime = now;
                    refresh = true;
                } else {
                    refresh = false;
                }
            }
            
            return refresh;
        }
        
        private void applyParams(SearchFilter options) {
            this.pageSize = options.getCount();
            this.offset = options.getStart();
            this.searchKey = options.getQuery();
            this.searchType = options.getType();
            this.lastQueryTime = System.currentTimeMillis();
        }
        
        private void addGroup(String folderName, Collection<String> uids) {
            groups.add(new ResultGroup(folderName, uids));
        }
        
        private void clearResults() {
            groups.clear();
            if(sortedUids != null) {
                sortedUids.clear();
                sortedUids = null;
            }
        }
        
        /**
         * Uids are merged across groups by string equality, so a uid present in two folders counts
         * once in totalCount. Example: groups {10, 4} and {7, 4} give [10, 7, 4] with a total of
         * 3.
         */
        private void buildSortedUids() {
            if(sortedUids == null) {
                sortedUids = new ArrayList<String>();
                for(ResultGroup group : groups) {
                    for(String uid : group.uids) {
                        if(!sortedUids.contains(uid)) {
                            sortedUids.add(uid);
                        }
                    }
                }
                
                totalCount = sortedUids.size();
                Collections.sort(sortedUids, uidComparator);
            }
        }
        
        /**
         * Sets nextKey to the uid at offset, which is the page's highest, and returns the uid
         * pageSize-1 places later, which is the lowest, or the last uid when fewer remain.
         * Example: sorted [9, 7, 5, 3] with offset 1 and pageSize 2 gives nextKey "7" and returns
         * "5". When offset is at or past the end, both are empty.
         */
        private String computeNextKey() {
            nextKey = "";
            
            if(sortedUids != null && sortedUids.size() > offset) {
                int pos = 0;
                int count = 0;
                for(String uid : sortedUids) {
                    if(pos >= offset) {
                        count++;
                        if(pos == offset) {
                            nextKey = uid;
                        }
                    }
                    pos++;
                    
                    if(count == pageSize) {
                        return uid;
                    }
                }
                
                return sortedUids.get(sortedUids.size() - 1);
            } else {
                return "";
            }
        }
        
        /**
         * Keeps, group by group, each uid lying numerically between the two bounds from
         * computeNextKey, and stops once pageSize uids are taken. Example: bounds 7 and 5 with
         * groups {9, 5} and {7, 3} give pages {5} and {7}.
         */
        private List<ResultGroup> collectPage() {
            List<ResultGroup> page = new ArrayList<ResultGroup>();
            String nextUid = computeNextKey();
            int count = 0;
                
            for(ResultGroup group : groups) {
                List<String> unsearchedInFolder = new ArrayList<String>();
                for(String uid : group.uids) {
                    // Skips uids below the page's lowest uid.
                    if(compareNumeric(uid, nextUid) > 0) {
                        continue;
                    }

                    // Skips uids above the page's highest uid. An empty nextKey makes this true
                    // for every non-empty uid, so an offset past the end yields an empty page.
                    if(compareNumeric(nextKey, uid) > 0) {
                        continue;
                    }

                    unsearchedInFolder.add(uid);
                    count++;
                    if(count >= pageSize) {
                        break;
                    }
                }

                if(unsearchedInFolder.size() > 0) {
                    page.add(new ResultGroup(group.folderName, unsearchedInFolder));
                    if(count >= pageSize) {
                        break;
                    }
                }
            }
            
            // Example: totalCount 4, offset 2 and count 2 give 4 >= 4, so there are no more pages.
            if(offset + count >= totalCount) {
                this.hasMore = false;
            }
            
            return page;
        }
        
    }

    private static final class ResultGroup {
        private final String folderName;
        /**
         * Left as an empty list when the constructor gets null uids.
         */
        private Collection<String> uids = new ArrayList<String>();
        
        private ResultGroup(String folderName, Collection<String> uids) {
            this.folderName = folderName;
            if(uids != null) {
                this.uids = uids;
            }
        }
    }

}
