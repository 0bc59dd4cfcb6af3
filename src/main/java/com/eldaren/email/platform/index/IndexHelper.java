/*
 * Keeps a Lucene full-text index of mail messages on disk under the app's database directory,
 * through one shared IndexWriter opened when the singleton is first created. Each write method
 * turns the message or account into a delete term or a document, applies it, and commits at once,
 * so a searcher opened afterwards sees the change. createDocument builds exact-match ID and
 * account fields, analyzed address, subject, body and attachment fields, and stored timestamp and
 * type fields that the searcher reads back. If the writer cannot be opened, every operation
 * silently does nothing.
 */
package com.eldaren.email.platform.index;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.fetch.SearchKey;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.helper.AddressUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Version;

public class IndexHelper implements MessageIndex {
    /**
     * Created lazily by getInstance; its constructor opens the writer, so the index directory is
     * touched only on first use.
     */
    private static IndexHelper instance = null;
    /**
     * Null when opening failed in openWriter; every write method checks for that and returns
     * without doing anything.
     */
    private IndexWriter indexWriter;

    private IndexHelper() {
        openWriter();
    }

    /**
     * Synchronized so two threads calling first at the same time cannot open two writers that
     * contend for the same directory's write lock.
     */
    public synchronized static IndexHelper getInstance() {
        if (instance == null) {
            instance = new IndexHelper();
        }
        return instance;
    }

    @Override
    public void addMessage(MessageItem message) {
        if (message == null) {
            return;
        }

        IndexWriter writer = getWriter();
        if (writer == null) {
            return;
        }
        // Adds a new document without removing any existing one with the same ID, so calling this
        // twice for one message leaves two documents; updateMessage is the replacing variant.
        try {
            writer.addDocument(createDocument(message));
            if (Logger2.DEBUG) {
                Logger2.debug(TAG, "Write index for message : " + message.getId2());
            }
        } catch (IOException e) {
            Logger2.error(TAG, e, "Error occurred when creating index for message : " + message.getId2());
        } finally {
            // The commit runs even when adding failed, which also flushes any other changes
            // buffered in the shared writer; a commit failure is only logged.
            try {
                writer.commit();
            } catch (IOException e) {
                Logger2.error(TAG, e, "Error occurred when committing write index for message: " + message.getId2());
            }
        }
    }

    @Override
    public void deleteMessage(MessageItem message) {
        if (message == null) {
            return;
        }
        IndexWriter writer = getWriter();
        if (writer == null) {
            return;
        }
        try {
            // ID is indexed unanalyzed, so this term matches exactly the documents whose ID string
            // equals the message's, e.g. "42" for id 42.
            writer.deleteDocuments(new Term(SearchKey.ID.getKeyword(), String.valueOf(message.getId2())));
            if(Logger2.DEBUG) {
                Logger2.debug( TAG , "delete index for message : " + message.getId2());
            }
        } catch (IOException e) {
            Logger2.error( TAG , e , "Error occurred when deleting index for message : "  + message.getId2());
        } finally {
            try {
                writer.commit();
            } catch (IOException e) {
                Logger2.error( TAG , e , "Error occurred when committing delete index for message: " + message.getId2());
            }
        }
    }

    @Override
    public void deleteAccount(Folder account) {
        if(account == null) {
            return;
        }
        IndexWriter writer = getWriter();
        if(writer == null) {
            return;
        }
        try {
            // Removes every document of the account, since each document carries its account's id
            // in the unanalyzed ACCOUNT_ID field.
            writer.deleteDocuments(new Term (SearchKey.ACCOUNT_ID.getKeyword() , String.valueOf(account.getId2())));
            if(Logger2.DEBUG) {
                Logger2.debug( TAG , "delete index for account : " + account.getId2());
            }
        } catch (IOException e) {
            Logger2.error( TAG , e , "Error occurred when deleting index for account : "  + account.getId2());
        } finally {
            try {
                writer.commit();
            } catch (IOException e) {
                Logger2.error( TAG , e , "Error occurred when committing delete index for account: " + account.getId2());
            }
        }
    }

    @Override
    public void updateMessage(MessageItem message) {
        if(message == null) {
            return;
        }
        IndexWriter writer = getWriter();
        if(writer == null) {
            return;
        }
        try {
            List<Document> createList =  new ArrayList<Document >();
            createList.add( createDocument( message ) );
            // updateDocuments deletes the documents matching the ID term and adds the new one as a
            // single operation, so a message indexed before is replaced and one never indexed is
            // simply added.
            writer.updateDocuments( new Term(SearchKey.ID.getKeyword(),String.valueOf(message.getId2())), createList);
            if(Logger2.DEBUG) {
                Logger2.debug( TAG , "Update index for message : " + message.getId2());
            }
        } catch (IOException e) {
            Logger2.error( TAG , e , "Error occurred when updating index for message : "  + message.getId2());
        }finally {
            try {
                writer.commit();
            } catch (IOException e) {
                Logger2.error( TAG , e , "Error occurred when committing update index for message: " + message.getId2());
            }
        }
    }

    @Override
    public MessageSearcher openSearcher(Container account) throws IOException {
        // Returns a fresh searcher per call; it reads the index as committed when it opens, and
        // the caller must close it.
        return new MessageIndexSearcher(account);
    }

    private Document createDocument(MessageItem message) {
        Document doc = new Document();

        // ID and ACCOUNT_ID are stored and unanalyzed so deletes and updates can match them
        // exactly and the searcher can read the ID back to load the message.
        Field id = new Field(SearchKey.ID.getKeyword() , String.valueOf(message.getId2()) , Field.Store.YES , Field.Index.NOT_ANALYZED);
        doc.add(id);

        Field accountId =  new Field(SearchKey.ACCOUNT_ID.getKeyword() , String.valueOf(message.getAccount().getId2()) , Field.Store.YES , Field.Index.NOT_ANALYZED);
        doc.add(accountId);

        // Encrypted messages get no BODY field. The text comes from the recipient's nickname,
        // passed through AddressUtils.toPlainText, or else from the display name unchanged; when
        // both are empty no field is added.
        if( ! message.isEncrypted() && ( message.getRecipient() != null ) ) {
            String body = message.getRecipient().getNickname();
            if( TextUtils2.isEmpty(body) ) {
                body = message.getRecipient().getDisplayName();
                if( TextUtils2.isEmpty(body ) ) {
                    body = null;
                }
            }else {
                body = AddressUtils.toPlainText(body, true);
            }

            if( !TextUtils2.isEmpty(body)) {
                // Analyzed with positions and offsets recorded but not stored, so it can be
                // matched but not read back from a hit.
                doc.add(new Field(SearchKey.BODY.getKeyword(), body, Field.Store.NO, Field.Index.ANALYZED,
                        Field.TermVector.WITH_POSITIONS_OFFSETS));
            }
        }

        if( !TextUtils2.isEmpty( message.getFrom() ) ) {
            // Addresses are parsed and flattened to plain words first, so the analyzer sees names
            // and addresses rather than the raw header text.
            String value = segmentText(message.getFrom());
            Field from = new Field(SearchKey.FROM.getKeyword(), value, Field.Store.NO, Field.Index.ANALYZED);
            doc.add(from);
        }
        if(!TextUtils2.isEmpty( message.getTo() )) {
            String to = segmentText( message.getTo() );
            Field toField = new Field(SearchKey.TO.getKeyword(), to, Field.Store.NO, Field.Index.ANALYZED);
            doc.add(toField);
        }
        if(!TextUtils2.isEmpty( message.getCc() )) {
            String cc = segmentText( message.getCc() );
            Field ccField = new Field(SearchKey.CC.getKeyword(), cc, Field.Store.NO, Field.Index.ANALYZED);
            doc.add( ccField );
        }
        if(!TextUtils2.isEmpty( message.getBcc() )) {
            String bcc = segmentText(message.getBcc());
            Field bccField = new Field(SearchKey.BCC.getKeyword(), bcc, Field.Store.NO, Field.Index.ANALYZED);
            doc.add(bccField);
        }
        if( !TextUtils2.isEmpty(message.getSubject())) {
            Field subject = new Field(SearchKey.SUBJECT.getKeyword(), message.getSubject(), Field.Store.NO, Field.Index.ANALYZED);
            doc.add(subject);
        }

        if( !message.isEncrypted() ) {
            StringBuilder sb = new StringBuilder();
            // Each file name gets a leading separator, e.g. files a.pdf and b.txt give
            // ";a.pdf;b.txt"; with no attachments the string is empty and no field is added.
            // getAttachments must not return null here.
            for( EmailSummary attachment : message.getAttachments() ) {
                sb.append(";").append(attachment.getFileName());
            }
            String attachments = sb.toString();
            if( !TextUtils2.isEmpty( attachments ) ) {
                Field attachField = new Field(SearchKey.ATTACHMENT.getKeyword(), attachments, Field.Store.NO, Field.Index.ANALYZED);
                doc.add(attachField);
            }
        }

        // Stored but not indexed: it cannot be searched on and is kept only as a value in the
        // stored document.
        Field timestamp = new Field(SearchKey.TIMESTAMP.getKeyword(), String.valueOf(message.getTimestamp()), Field.Store.YES, Field.Index.NO);
        doc.add(timestamp);

        // type 1 marks a message document
        Field typeField = new Field(SearchKey.TYPE.getKeyword() , String.valueOf( 1 ) , Field.Store.YES , Field.Index.NOT_ANALYZED);
        doc.add(typeField);

        return doc;
    }

    private String segmentText(String text) {
        EmailAddress[] addresses = EmailAddress.parseAddresses(text);
        StringBuilder sb = new StringBuilder();
        for (EmailAddress address : addresses) {
            if (!TextUtils2.isEmpty(address.getPersonal())) {
                sb.append(" ").append(address.getPersonal());
            }
            if (!TextUtils2.isEmpty(address.getAddress())) {
                sb.append(" ").append(address.getAddress());
            }
        }
        return sb.toString();
    }

    private File getIndexDir() {
        // The searcher opens the same "index" path, so both sides must keep it in step. mkdir
        // creates only the last directory level and its result is ignored.
        File parentPath = AppRuntime.getContext().getDatabasePath("index");
        if(!parentPath.exists()) {
            parentPath.mkdir();
        }
        return parentPath;
    }

    private void openWriter() {
        IndexWriter writer = null;
        try {
            SimpleFSDirectory directory = new SimpleFSDirectory(getIndexDir());
            // Documents are analyzed with StandardAnalyzer, the same analyzer the searcher applies
            // to query text, so indexed and queried terms line up.
            IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_36 , new StandardAnalyzer(Version.LUCENE_36) );
            writer = new IndexWriter(directory , config);
        } catch (IOException e) {
            // On failure the writer stays null and is never retried, because openWriter runs only
            // from the constructor of the single instance.
            Logger2.error( TAG , e , "Error occurred when initializing index writer : " );
        }
        indexWriter = writer;
    }

    private IndexWriter getWriter() {
        return indexWriter;
    }

    private static final String TAG = "IndexHelper";

}
