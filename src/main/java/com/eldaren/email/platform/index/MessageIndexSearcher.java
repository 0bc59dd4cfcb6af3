/*
 * Runs a keyword search against the on-disk message index and loads the matching messages from
 * MailStore. The constructor opens a reader on the index directory; search builds a query from the
 * request key and text, restricts it by account, collects one page of hits sorted on the timestamp
 * field, and maps each hit's stored ID to a message. The reader stays open across searches until
 * close is called.
 */
package com.eldaren.email.platform.index;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.fetch.FetchRequest;
import com.eldaren.email.sync.fetch.SearchKey;
import com.eldaren.email.contact.AccountHelper;
import com.eldaren.email.accountsetup.AppRuntime;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Version;

public class MessageIndexSearcher implements MessageSearcher {
    private IndexSearcher searcher;
    /**
     * Either a single Folder or a MailStore; buildQuery adds account clauses only for those two
     * types and none for any other.
     */
    private Container account;

    public MessageIndexSearcher(Container account) throws IOException {
        this.account = account;
        File indexDir = AppRuntime.getContext().getDatabasePath("index");
        SimpleFSDirectory directory = new SimpleFSDirectory(indexDir);
        // The reader sees the index as last committed when it opens; later writes are invisible to
        // this searcher. Opening fails with an IOException when nothing has been committed to the
        // directory yet.
        searcher = new IndexSearcher(IndexReader.open(directory));
    }

    @Override
    public List<MessageItem> search(FetchRequest fetchRequest, int start , int count) throws IOException {
        try {
            String text = fetchRequest.getValue();
            StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_36);
            Query query = buildQuery(fetchRequest.getKey(), text, analyzer);
            if (Logger2.DEBUG) {
                Logger2.debug(TAG, "local search lucene query is : " + query.toString());
            }

            Sort sort = new Sort(new SortField(SearchKey.TIMESTAMP.getKeyword(), SortField.LONG));
            List<MessageItem> mails = new ArrayList<MessageItem>();
            // The collector keeps at most count hits and tracks no scores, because the order comes
            // from the sort. count is the end of the page, not its size: LocalSearcher asks for
            // [offset, offset + 200) as (offset, offset + 200).
            TopFieldCollector collector = TopFieldCollector.create(sort,
                    count, false, false, false, false);
            searcher.search( query , collector );
            // topDocs(start, count) returns the collected hits from position start onward, bounded
            // by the count collected; e.g. start 200 and count 400 yields hits 200 to 399, and
            // fewer when fewer matched.
            ScoreDoc[] docs = collector.topDocs(start , count).scoreDocs;
            if (Logger2.DEBUG) {
                Logger2.debug(TAG, "local search results total count : " + docs.length);
            }

            for (ScoreDoc doc : docs) {
                Document document = searcher.doc(doc.doc);
                // Every hit must have stored ID and TYPE values; a document lacking either makes
                // parseLong or parseInt throw, which the Throwable handler logs and rethrows.
                long id = Long.parseLong(document.get(SearchKey.ID.getKeyword()));
                int type = Integer.parseInt(document.get(SearchKey.TYPE.getKeyword()));
                try {
                    // type 2 documents refer to their message through MESSAGE_ID
                    long messageId = id;
                    if (type == 2) {
                        messageId = Long.parseLong(document
                                .get(SearchKey.MESSAGE_ID.getKeyword()));
                    }
                    MessageItem mailItem = MailStore.getInstance().getMessage(messageId);
                    if (Logger2.DEBUG) {
                        Logger2.debug(TAG, "message id : " + mailItem.getId2() + " , message subject : " + mailItem.getSubject());
                    }
                    mails.add(mailItem);
                } catch (EntityException e) {
                    Logger2.error(TAG, e, "message is indexed, but can't find it in entities: " + id);
                }
            }
            return mails;
        }catch ( IOException e ) {
            Logger2.error( TAG , e , "Error occurred when search for account : " + account.getId() );
            throw e;
        }catch ( ParseException e) {
            Logger2.error( TAG , e , "Error occurred when search for account : " + account.getId() );
            // Query syntax errors are wrapped so callers handle a single checked exception type.
            throw new IOException( e.getMessage() , e );
        }catch ( Throwable e ) {
            Logger2.error( TAG , e , "Error occurred when search for account : " + account.getId() );
            // Rethrowing a caught Throwable compiles with only IOException declared because Java
            // rethrows it precisely: nothing checked is left once IOException and ParseException
            // are caught above.
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        // An IndexSearcher built from a reader does not close that reader, so the reader opened in
        // the constructor is closed separately.
        if(searcher!=null) {
            searcher.close();
            searcher.getIndexReader().close();
        }
    }

    /**
     * Combines an account restriction with a keyword query that every token of the text must match
     * in at least one of the searched fields.
     */
    private Query buildQuery(SearchKey key, String text, Analyzer analyzer) throws ParseException {
        String[] keywords;
        // ALL searches the subject, address, body and attachment fields; any other key searches
        // only its own field.
        if (key == SearchKey.ALL) {
            keywords = new String[]{SearchKey.SUBJECT.getKeyword(),
                    SearchKey.FROM.getKeyword(),
                    SearchKey.TO.getKeyword(),
                    SearchKey.CC.getKeyword(),
                    SearchKey.BCC.getKeyword(),
                    SearchKey.BODY.getKeyword(),
                    SearchKey.ATTACHMENT.getKeyword()};
        } else {
            keywords = new String[]{key.getKeyword()};
        }
        BooleanQuery fullQuery = new BooleanQuery();
        // Build account query
        if (account instanceof Folder) {
            String id = String.valueOf(account.getId());
            // A range from id to id, both ends inclusive, matches exactly the documents of this
            // account.
            TermRangeQuery accountQuery = new TermRangeQuery(SearchKey.ACCOUNT_ID.getKeyword(), id, id , true , true );
            fullQuery.add(accountQuery, BooleanClause.Occur.MUST);
        } else if (account instanceof MailStore) {
            for (Folder fa : ((MailStore)account).getAccounts()) {
                if( AccountHelper.isSupportedAccount(fa) ) {
                    String id = String.valueOf( fa.getId2());
                    TermRangeQuery accountQuery = new TermRangeQuery(SearchKey.ACCOUNT_ID.getKeyword(), id, id, true, true);
                    fullQuery.add(accountQuery, BooleanClause.Occur.MUST_NOT);
                }
            }
        }

        BooleanQuery keywordQuery = new BooleanQuery();
        TokenStream tokenStream = analyzer.tokenStream("content", new StringReader(text));
        CharTermAttribute termAtt = tokenStream.addAttribute(CharTermAttribute.class);
        String token = null;
        try {
            // Each token is added one step late so the loop knows which one is last: every earlier
            // token must match as a whole term and the last one as a prefix. E.g. "john smi"
            // yields john AND smi*.
            while(tokenStream.incrementToken()) {
                if (token != null) {
                    MultiFieldQueryParser parser = new MultiFieldQueryParser(Version.LUCENE_36, keywords, analyzer);
                    Query sub = parser.parse(token);
                    keywordQuery.add(sub, BooleanClause.Occur.MUST);
                }
                token = termAtt.toString().toLowerCase();
            }
            if (token != null) {
                MultiFieldQueryParser parser = new MultiFieldQueryParser(Version.LUCENE_36, keywords, analyzer);
                Query sub = parser.parse(token + "*");
                keywordQuery.add(sub, BooleanClause.Occur.MUST);
            }
        }catch (IOException e) {
            // A tokenizing failure is only logged; the query keeps whatever token clauses were
            // added before it.
            Logger2.error( TAG , e , "create search query error : " + e.getMessage() );
        }

        fullQuery.add(keywordQuery, BooleanClause.Occur.MUST);
        return fullQuery;
    }

    private static final String TAG = "MessageIndexSearcher";
}
