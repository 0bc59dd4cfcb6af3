/*
 * Maps MessageMeta objects to rows of the SQLite table "Message" and back, as a greenDAO
 * AbstractDao keyed by a Long "_id". Properties declares the 55 columns with ordinals 0 to 54.
 * createTable and dropTable manage the table and its ascending index on SERVER_TIME_STAMP, the two
 * bindValues overloads copy an entity into a prepared statement, and readKey and both readEntity
 * methods rebuild data from a cursor. All of them depend on one column order: ordinal n is
 * statement parameter n+1 and cursor column offset+n, so adding, removing or moving a column means
 * editing Properties, the CREATE TABLE text, both bindValues bodies and both readEntity methods
 * together. After an insert, updateKeyAfterInsert writes the new row id back into the entity.
 */
package com.eldaren.email.model.meta;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.Property;

/**
 * DAO for {@link MessageMeta}, stored in the table "Message".
 */
public class MessageMetaDao extends org.greenrobot.greendao.AbstractDao<MessageMeta, Long> {

    /**
     * The same table name is also written literally into the SQL built by createTable and
     * dropTable and into the index name "IDX_Message_SERVER_TIME_STAMP". Renaming the table means
     * changing those strings too, or the DAO and the schema will point at different tables.
     */
    public static final String TABLENAME = "Message";

    /**
     * Each Property is built as (ordinal, Java type, Java field name, isPrimaryKey, column name).
     * The ordinal is the position that bindValues and readEntity use, and greenDAO query builders
     * take these constants to name columns in WHERE and ORDER BY clauses, so the column name here
     * must match the CREATE TABLE text exactly.
     */
    public static class Properties {
        /**
         * This is the only property with the primary-key flag set to true, and its column is "_id"
         * rather than an upper-cased field name. It is a Long, so it can be null on an entity that
         * has not been inserted yet.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Ordinal 1 is statement parameter 2 in bindValues and cursor column offset+1 in
         * readEntity. Every property below keeps the same offset: parameter = ordinal + 1, cursor
         * column = offset + ordinal.
         */
        public final static Property serverId = new Property(1, String.class, "serverId", false, "SERVER_ID");
        /**
         * SERVER_TIME_STAMP is the only column with an index, created in createTable. Queries that
         * filter or sort on this property can use IDX_Message_SERVER_TIME_STAMP, while the other
         * columns have no index here.
         */
        public final static Property serverTimeStamp = new Property(2, Long.class, "serverTimeStamp", false, "SERVER_TIME_STAMP");
        public final static Property displayName = new Property(3, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property displayEmail = new Property(4, String.class, "displayEmail", false, "DISPLAY_EMAIL");
        public final static Property timeStamp = new Property(5, Long.class, "timeStamp", false, "TIME_STAMP");
        public final static Property subject = new Property(6, String.class, "subject", false, "SUBJECT");
        /**
         * Declared as Boolean, so it is stored in an INTEGER column as 1 or 0 and read back with
         * getShort(...) != 0. A null Boolean is stored as SQL NULL and read back as null, which
         * gives three states rather than two.
         */
        public final static Property flagRead = new Property(7, Boolean.class, "flagRead", false, "FLAG_READ");
        /**
         * Unlike the other flag columns, this one is an Integer, not a Boolean. Its exact
         * whole-number value is stored and read back with getInt, rather than being collapsed to 1
         * or 0.
         */
        public final static Property flagLoaded = new Property(8, Integer.class, "flagLoaded", false, "FLAG_LOADED");
        public final static Property flagFavorite = new Property(9, Boolean.class, "flagFavorite", false, "FLAG_FAVORITE");
        public final static Property flagAttachment = new Property(10, Boolean.class, "flagAttachment", false, "FLAG_ATTACHMENT");
        public final static Property flagVIP = new Property(11, Boolean.class, "flagVIP", false, "FLAG_VIP");
        /**
         * An Integer property stored in an INTEGER column. bindValues widens it to long for
         * bindLong, and readEntity narrows it back with getInt.
         */
        public final static Property flags = new Property(12, Integer.class, "flags", false, "FLAGS");
        public final static Property clientId = new Property(13, String.class, "clientId", false, "CLIENT_ID");
        public final static Property messageId = new Property(14, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property fromList = new Property(15, String.class, "fromList", false, "FROM_LIST");
        public final static Property toList = new Property(16, String.class, "toList", false, "TO_LIST");
        public final static Property ccList = new Property(17, String.class, "ccList", false, "CC_LIST");
        public final static Property bccList = new Property(18, String.class, "bccList", false, "BCC_LIST");

        public final static Property replyToList = new Property(19, String.class, "replyToList", false, "REPLY_TO_LIST");
        public final static Property meetingInfo = new Property(20, String.class, "meetingInfo", false, "MEETING_INFO");
        public final static Property snippet = new Property(21, String.class, "snippet", false, "SNIPPET");
        public final static Property protocolSearchInfo = new Property(22, String.class, "protocolSearchInfo", false, "PROTOCOL_SEARCH_INFO");
        public final static Property threadTopic = new Property(23, String.class, "threadTopic", false, "THREAD_TOPIC");
        public final static Property conversationId = new Property(24, String.class, "conversationId", false, "CONVERSATION_ID");
        public final static Property referenceId = new Property(25, String.class, "referenceId", false, "REFERENCE_ID");
        public final static Property inReplyToId = new Property(26, String.class, "inReplyToId", false, "IN_REPLY_TO_ID");
        public final static Property signAlgorithm = new Property(27, String.class, "signAlgorithm", false, "SIGN_ALGORITHM");
        public final static Property processedFlag = new Property(28, Integer.class, "processedFlag", false, "PROCESSED_FLAG");
        /**
         * A Long property, read with getLong. The neighbouring size property is an Integer and is
         * read with getInt, so each column's Java type decides which cursor getter the read code
         * uses.
         */
        public final static Property titleKey = new Property(29, Long.class, "titleKey", false, "TITLE_KEY");
        public final static Property size = new Property(30, Integer.class, "size", false, "SIZE");

        public final static Property filterInformation = new Property(31, String.class, "filterInformation", false, "FILTER_INFORMATION");
        public final static Property scheduleTime = new Property(32, Long.class, "scheduleTime", false, "SCHEDULE_TIME");
        public final static Property mailboxKey = new Property(33, Long.class, "mailboxKey", false, "MAILBOX_KEY");
        public final static Property accountKey = new Property(34, Long.class, "accountKey", false, "ACCOUNT_KEY");
        public final static Property sourceMessage = new Property(35, Long.class, "sourceMessage", false, "SOURCE_MESSAGE");
        /**
         * The only byte[] property and the only BLOB column. It is written with bindBlob and read
         * with getBlob, and its content is never interpreted here.
         */
        public final static Property signData = new Property(36, byte[].class, "signData", false, "SIGN_DATA");
        /**
         * Another Boolean stored as INTEGER 1 or 0, with the same null handling as flagRead.
         */
        public final static Property signValid = new Property(37, Boolean.class, "signValid", false, "SIGN_VALID");
        public final static Property certChainData = new Property(38, String.class, "certChainData", false, "CERT_CHAIN_DATA");
        public final static Property appReceiveTimeStamp = new Property(39, Long.class, "appReceiveTimeStamp", false, "APP_RECEIVE_TIME_STAMP");
        public final static Property markReadTimeStamp = new Property(40, Long.class, "markReadTimeStamp", false, "MARK_READ_TIME_STAMP");
        public final static Property mailboxServerUid = new Property(41, String.class, "mailboxServerUid", false, "MAILBOX_SERVER_UID");
        public final static Property extendedHeaderFields = new Property(42, String.class, "extendedHeaderFields", false, "EXTENDED_HEADER_FIELDS");
        public final static Property encryptCertAlias = new Property(43, String.class, "encryptCertAlias", false, "ENCRYPT_CERT_ALIAS");
        public final static Property signatureCertAlias = new Property(44, String.class, "signatureCertAlias", false, "SIGNATURE_CERT_ALIAS");
        public final static Property importance = new Property(45, Integer.class, "importance", false, "IMPORTANCE");
        public final static Property sensitivity = new Property(46, Integer.class, "sensitivity", false, "SENSITIVITY");
        public final static Property followUp = new Property(47, String.class, "followUp", false, "FOLLOW_UP");
        public final static Property encryptionAlgorithm = new Property(48, Integer.class, "encryptionAlgorithm", false, "ENCRYPTION_ALGORITHM");
        public final static Property signatureAlgorithm = new Property(49, Integer.class, "signatureAlgorithm", false, "SIGNATURE_ALGORITHM");
        public final static Property lastTruncationSize = new Property(50, Integer.class, "lastTruncationSize", false, "LAST_TRUNCATION_SIZE");

        public final static Property referenceItemId = new Property(51, String.class, "referenceItemId", false, "REFERENCE_ITEM_ID");
        public final static Property referenceCollectionId = new Property(52, String.class, "referenceCollectionId", false, "REFERENCE_COLLECTION_ID");
        public final static Property lastVerbExecutionTime = new Property(53, Long.class, "lastVerbExecutionTime", false, "LAST_VERB_EXECUTION_TIME");
        /**
         * This is the last ordinal, 54, so the table has 55 columns. bindValues binds up to
         * parameter 55, and readEntity reads up to cursor column offset+54.
         */
        public final static Property gmailMessageId = new Property(54, String.class, "gmailMessageId", false, "GMAIL_MESSAGE_ID");

    }

    /**
     * The DaoConfig carries the database and table metadata that the greenDAO base class uses to
     * prepare statements. The session is handed to the base class unchanged.
     */
    public MessageMetaDao(org.greenrobot.greendao.internal.DaoConfig config, MetaDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // The same prefix is reused for both the CREATE TABLE and the CREATE INDEX statement, so
        // one flag makes the whole method idempotent. With ifNotExists=true the SQL starts "CREATE
        // TABLE IF NOT EXISTS "Message" (" and "CREATE INDEX IF NOT EXISTS IDX_Message_...". With
        // false, a second call fails because the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The column order here matches the Property ordinals listed in the trailing comments.
        // SQLite has no boolean type, so the Boolean properties become INTEGER columns. "_id
        // INTEGER PRIMARY KEY AUTOINCREMENT" makes SQLite assign row ids that keep growing and are
        // not reused after deletes. Column names are double-quoted so they are taken as
        // identifiers.
        db.execSQL("CREATE TABLE " + constraint + "\"Message\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SERVER_ID\" TEXT," + // 1: serverId
                "\"SERVER_TIME_STAMP\" INTEGER," + // 2: serverTimeStamp
                "\"DISPLAY_NAME\" TEXT," + // 3: displayName
                "\"DISPLAY_EMAIL\" TEXT," + // 4: displayEmail
                "\"TIME_STAMP\" INTEGER," + // 5: timeStamp
                "\"SUBJECT\" TEXT," + // 6: subject
                "\"FLAG_READ\" INTEGER," + // 7: flagRead
                "\"FLAG_LOADED\" INTEGER," + // 8: flagLoaded
                "\"FLAG_FAVORITE\" INTEGER," + // 9: flagFavorite
                "\"FLAG_ATTACHMENT\" INTEGER," + // 10: flagAttachment
                "\"FLAG_VIP\" INTEGER," + // 11: flagVIP
                "\"FLAGS\" INTEGER," + // 12: flags
                "\"CLIENT_ID\" TEXT," + // 13: clientId
                "\"MESSAGE_ID\" TEXT," + // 14: messageId
                "\"FROM_LIST\" TEXT," + // 15: fromList
                "\"TO_LIST\" TEXT," + // 16: toList
                "\"CC_LIST\" TEXT," + // 17: ccList
                "\"BCC_LIST\" TEXT," + // 18: bccList
                "\"REPLY_TO_LIST\" TEXT," + // 19: replyToList
                "\"MEETING_INFO\" TEXT," + // 20: meetingInfo
                "\"SNIPPET\" TEXT," + // 21: snippet
                "\"PROTOCOL_SEARCH_INFO\" TEXT," + // 22: protocolSearchInfo
                "\"THREAD_TOPIC\" TEXT," + // 23: threadTopic
                "\"CONVERSATION_ID\" TEXT," + // 24: conversationId
                "\"REFERENCE_ID\" TEXT," + // 25: referenceId
                "\"IN_REPLY_TO_ID\" TEXT," + // 26: inReplyToId
                "\"SIGN_ALGORITHM\" TEXT," + // 27: signAlgorithm
                "\"PROCESSED_FLAG\" INTEGER," + // 28: processedFlag
                "\"TITLE_KEY\" INTEGER," + // 29: titleKey
                "\"SIZE\" INTEGER," + // 30: size
                "\"FILTER_INFORMATION\" TEXT," + // 31: filterInformation
                "\"SCHEDULE_TIME\" INTEGER," + // 32: scheduleTime
                "\"MAILBOX_KEY\" INTEGER," + // 33: mailboxKey
                "\"ACCOUNT_KEY\" INTEGER," + // 34: accountKey
                "\"SOURCE_MESSAGE\" INTEGER," + // 35: sourceMessage
                "\"SIGN_DATA\" BLOB," + // 36: signData
                "\"SIGN_VALID\" INTEGER," + // 37: signValid
                "\"CERT_CHAIN_DATA\" TEXT," + // 38: certChainData
                "\"APP_RECEIVE_TIME_STAMP\" INTEGER," + // 39: appReceiveTimeStamp
                "\"MARK_READ_TIME_STAMP\" INTEGER," + // 40: markReadTimeStamp
                "\"MAILBOX_SERVER_UID\" TEXT," + // 41: mailboxServerUid
                "\"EXTENDED_HEADER_FIELDS\" TEXT," + // 42: extendedHeaderFields
                "\"ENCRYPT_CERT_ALIAS\" TEXT," + // 43: encryptCertAlias
                "\"SIGNATURE_CERT_ALIAS\" TEXT," + // 44: signatureCertAlias
                "\"IMPORTANCE\" INTEGER," + // 45: importance
                "\"SENSITIVITY\" INTEGER," + // 46: sensitivity
                "\"FOLLOW_UP\" TEXT," + // 47: followUp
                "\"ENCRYPTION_ALGORITHM\" INTEGER," + // 48: encryptionAlgorithm
                "\"SIGNATURE_ALGORITHM\" INTEGER," + // 49: signatureAlgorithm
                "\"LAST_TRUNCATION_SIZE\" INTEGER," + // 50: lastTruncationSize
                "\"REFERENCE_ITEM_ID\" TEXT," + // 51: referenceItemId
                "\"REFERENCE_COLLECTION_ID\" TEXT," + // 52: referenceCollectionId
                "\"LAST_VERB_EXECUTION_TIME\" INTEGER," + // 53: lastVerbExecutionTime
                "\"GMAIL_MESSAGE_ID\" TEXT);"); // 54: gmailMessageId
        // This statement must run after CREATE TABLE because it references the "Message" table. It
        // builds an ascending index on SERVER_TIME_STAMP only, and reuses the IF NOT EXISTS prefix
        // so a repeat call does not fail on the existing index.
        db.execSQL("CREATE INDEX " + constraint + "IDX_Message_SERVER_TIME_STAMP ON \"Message\"" + " (\"SERVER_TIME_STAMP\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // With ifExists=true the statement becomes DROP TABLE IF EXISTS "Message", which does
        // nothing when the table is absent. With false, dropping a missing table raises an SQL
        // error. SQLite removes the table's index together with the table, so no separate DROP
        // INDEX is issued.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"Message\"";
        // The statement runs at once through the Database wrapper and deletes every stored row
        // along with the table definition.
        db.execSQL(sql);
    }

    /**
     * Copies one entity into a prepared insert or update statement through greenDAO's
     * DatabaseStatement abstraction. Parameters are numbered from 1, as SQLite requires, so each
     * property goes to index ordinal+1. Every field is read through the entity's getter, and a
     * null value is simply not bound.
     */
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, MessageMeta entity) {
        // Clearing first resets every parameter to NULL, so a null field that the code below skips
        // ends up as SQL NULL. If the same statement object is reused for several entities and
        // this call were left out, a field that is null now would keep the value bound for the
        // previous entity.
        stmt.clearBindings();

        // When id is null, parameter 1 stays NULL, and SQLite gives an INTEGER PRIMARY KEY column
        // a fresh row id on insert. When id is set, that exact value is written, so an insert with
        // an existing id collides with the row already using it.
        Long id = entity.getId();
        if (null != id) {
            stmt.bindLong(1, id);
        }

        String serverId = entity.getServerId();
        if (null != serverId) {
            stmt.bindString(2, serverId);
        }

        // A Long is auto-unboxed for bindLong. For example, a serverTimeStamp of 1500 is bound as
        // 1500 at parameter 3 and read back from cursor column offset+2.
        Long serverTimeStamp = entity.getServerTimeStamp();
        if (null != serverTimeStamp) {
            stmt.bindLong(3, serverTimeStamp);
        }

        String displayName = entity.getDisplayName();
        if (null != displayName) {
            stmt.bindString(4, displayName);
        }

        String displayEmail = entity.getDisplayEmail();
        if (null != displayEmail) {
            stmt.bindString(5, displayEmail);
        }

        Long timeStamp = entity.getTimeStamp();
        if (null != timeStamp) {
            stmt.bindLong(6, timeStamp);
        }

        String subject = entity.getSubject();
        if (null != subject) {
            stmt.bindString(7, subject);
        }

        // Booleans go through a ternary because the statement has no boolean binder. TRUE binds 1
        // and FALSE binds 0 at parameter 8, and null binds nothing, leaving NULL, so readEntity
        // can return TRUE, FALSE or null.
        Boolean flagRead = entity.getFlagRead();
        if (null != flagRead) {
            stmt.bindLong(8, flagRead ? 1L : 0L);
        }

        // The Integer is unboxed and widened to long. A value of 2 is stored as 2, unlike the
        // Boolean flags, which only ever store 0 or 1.
        Integer flagLoaded = entity.getFlagLoaded();
        if (null != flagLoaded) {
            stmt.bindLong(9, flagLoaded);
        }

        Boolean flagFavorite = entity.getFlagFavorite();
        if (null != flagFavorite) {
            stmt.bindLong(10, flagFavorite ? 1L : 0L);
        }

        Boolean flagAttachment = entity.getFlagAttachment();
        if (null != flagAttachment) {
            stmt.bindLong(11, flagAttachment ? 1L : 0L);
        }

        Boolean flagVIP = entity.getFlagVIP();
        if (null != flagVIP) {
            stmt.bindLong(12, flagVIP ? 1L : 0L);
        }

        // The same unbox-and-widen path as flagLoaded, at parameter 13 for ordinal 12.
        Integer flags = entity.getFlags();
        if (null != flags) {
            stmt.bindLong(13, flags);
        }

        String clientId = entity.getClientId();
        if (null != clientId) {
            stmt.bindString(14, clientId);
        }

        // MESSAGE_ID has ordinal 14 and is bound at parameter 15. Off-by-one mistakes in these
        // indices would shift every later column, so each index must stay ordinal + 1.
        String messageId = entity.getMessageId();
        if (null != messageId) {
            stmt.bindString(15, messageId);
        }

        String fromList = entity.getFromList();
        if (null != fromList) {
            stmt.bindString(16, fromList);
        }

        String toList = entity.getToList();
        if (null != toList) {
            stmt.bindString(17, toList);
        }

        String ccList = entity.getCcList();
        if (null != ccList) {
            stmt.bindString(18, ccList);
        }

        String bccList = entity.getBccList();
        if (null != bccList) {
            stmt.bindString(19, bccList);
        }

        String replyToList = entity.getReplyToList();
        if (null != replyToList) {
            stmt.bindString(20, replyToList);
        }

        String meetingInfo = entity.getMeetingInfo();
        if (null != meetingInfo) {
            stmt.bindString(21, meetingInfo);
        }

        String snippet = entity.getSnippet();
        if (null != snippet) {
            stmt.bindString(22, snippet);
        }

        String protocolSearchInfo = entity.getProtocolSearchInfo();
        if (null != protocolSearchInfo) {
            stmt.bindString(23, protocolSearchInfo);
        }

        String threadTopic = entity.getThreadTopic();
        if (null != threadTopic) {
            stmt.bindString(24, threadTopic);
        }

        String conversationId = entity.getConversationId();
        if (null != conversationId) {
            stmt.bindString(25, conversationId);
        }

        String referenceId = entity.getReferenceId();
        if (null != referenceId) {
            stmt.bindString(26, referenceId);
        }

        String inReplyToId = entity.getInReplyToId();
        if (null != inReplyToId) {
            stmt.bindString(27, inReplyToId);
        }

        String signAlgorithm = entity.getSignAlgorithm();
        if (null != signAlgorithm) {
            stmt.bindString(28, signAlgorithm);
        }

        Integer processedFlag = entity.getProcessedFlag();
        if (null != processedFlag) {
            stmt.bindLong(29, processedFlag);
        }

        Long titleKey = entity.getTitleKey();
        if (null != titleKey) {
            stmt.bindLong(30, titleKey);
        }

        Integer size = entity.getSize();
        if (null != size) {
            stmt.bindLong(31, size);
        }

        String filterInformation = entity.getFilterInformation();
        if (null != filterInformation) {
            stmt.bindString(32, filterInformation);
        }

        Long scheduleTime = entity.getScheduleTime();
        if (null != scheduleTime) {
            stmt.bindLong(33, scheduleTime);
        }

        Long mailboxKey = entity.getMailboxKey();
        if (null != mailboxKey) {
            stmt.bindLong(34, mailboxKey);
        }

        Long accountKey = entity.getAccountKey();
        if (null != accountKey) {
            stmt.bindLong(35, accountKey);
        }

        Long sourceMessage = entity.getSourceMessage();
        if (null != sourceMessage) {
            stmt.bindLong(36, sourceMessage);
        }

        // Only null is skipped here. Any non-null array, including one of length 0, is bound as a
        // BLOB at parameter 37.
        byte[] signData = entity.getSignData();
        if (null != signData) {
            stmt.bindBlob(37, signData);
        }

        // Same 1L/0L conversion as the other Boolean columns, at parameter 38 for ordinal 37.
        Boolean signValid = entity.getSignValid();
        if (null != signValid) {
            stmt.bindLong(38, signValid ? 1L : 0L);
        }

        String certChainData = entity.getCertChainData();
        if (null != certChainData) {
            stmt.bindString(39, certChainData);
        }

        Long appReceiveTimeStamp = entity.getAppReceiveTimeStamp();
        if (null != appReceiveTimeStamp) {
            stmt.bindLong(40, appReceiveTimeStamp);
        }

        Long markReadTimeStamp = entity.getMarkReadTimeStamp();
        if (null != markReadTimeStamp) {
            stmt.bindLong(41, markReadTimeStamp);
        }

        String mailboxServerUid = entity.getMailboxServerUid();
        if (null != mailboxServerUid) {
            stmt.bindString(42, mailboxServerUid);
        }

        String extendedHeaderFields = entity.getExtendedHeaderFields();
        if (null != extendedHeaderFields) {
            stmt.bindString(43, extendedHeaderFields);
        }

        String encryptCertAlias = entity.getEncryptCertAlias();
        if (null != encryptCertAlias) {
            stmt.bindString(44, encryptCertAlias);
        }

        String signatureCertAlias = entity.getSignatureCertAlias();
        if (null != signatureCertAlias) {
            stmt.bindString(45, signatureCertAlias);
        }

        Integer importance = entity.getImportance();
        if (null != importance) {
            stmt.bindLong(46, importance);
        }

        Integer sensitivity = entity.getSensitivity();
        if (null != sensitivity) {
            stmt.bindLong(47, sensitivity);
        }

        String followUp = entity.getFollowUp();
        if (null != followUp) {
            stmt.bindString(48, followUp);
        }

        Integer encryptionAlgorithm = entity.getEncryptionAlgorithm();
        if (null != encryptionAlgorithm) {
            stmt.bindLong(49, encryptionAlgorithm);
        }

        Integer signatureAlgorithm = entity.getSignatureAlgorithm();
        if (null != signatureAlgorithm) {
            stmt.bindLong(50, signatureAlgorithm);
        }

        // The last Integer column before the trailing string and long fields. It is bound at
        // parameter 51 and read with getInt from column offset+50.
        Integer lastTruncationSize = entity.getLastTruncationSize();
        if (null != lastTruncationSize) {
            stmt.bindLong(51, lastTruncationSize);
        }

        String referenceItemId = entity.getReferenceItemId();
        if (null != referenceItemId) {
            stmt.bindString(52, referenceItemId);
        }

        String referenceCollectionId = entity.getReferenceCollectionId();
        if (null != referenceCollectionId) {
            stmt.bindString(53, referenceCollectionId);
        }

        Long lastVerbExecutionTime = entity.getLastVerbExecutionTime();
        if (null != lastVerbExecutionTime) {
            stmt.bindLong(54, lastVerbExecutionTime);
        }

        // Parameter 55 is the highest index. The statement this method fills must therefore have
        // 55 placeholders in Properties order, or these binds go to the wrong columns or out of
        // range.
        String gmailMessageId = entity.getGmailMessageId();
        if (null != gmailMessageId) {
            stmt.bindString(55, gmailMessageId);
        }
    }

    /**
     * This overload has the same body as the DatabaseStatement version, but takes Android's
     * SQLiteStatement, whose bindLong, bindString and bindBlob use the same 1-based indices. Any
     * change to a column's index, type conversion or null handling must be made in both overloads,
     * or rows written through the two paths will differ.
     */
    protected final void bindValues(SQLiteStatement stmt, MessageMeta entity) {
        // Resets all 55 parameters to NULL, for the same reason as in the other overload: skipped
        // null fields must not keep values from an earlier use of the statement.
        stmt.clearBindings();

        // A null id leaves parameter 1 NULL, so SQLite assigns a row id on insert. A set id is
        // written as given.
        Long id = entity.getId();
        if (null != id) {
            stmt.bindLong(1, id);
        }

        String serverId = entity.getServerId();
        if (null != serverId) {
            stmt.bindString(2, serverId);
        }

        // Parameter 3 receives serverTimeStamp, the indexed column, converted from Long by
        // unboxing.
        Long serverTimeStamp = entity.getServerTimeStamp();
        if (null != serverTimeStamp) {
            stmt.bindLong(3, serverTimeStamp);
        }

        String displayName = entity.getDisplayName();
        if (null != displayName) {
            stmt.bindString(4, displayName);
        }

        String displayEmail = entity.getDisplayEmail();
        if (null != displayEmail) {
            stmt.bindString(5, displayEmail);
        }

        Long timeStamp = entity.getTimeStamp();
        if (null != timeStamp) {
            stmt.bindLong(6, timeStamp);
        }

        String subject = entity.getSubject();
        if (null != subject) {
            stmt.bindString(7, subject);
        }

        // TRUE becomes 1 and FALSE becomes 0, and null stays NULL. The same encoding as the other
        // overload keeps both paths readable by readEntity.
        Boolean flagRead = entity.getFlagRead();
        if (null != flagRead) {
            stmt.bindLong(8, flagRead ? 1L : 0L);
        }

        // An Integer flag, stored as its full value, not as 0 or 1.
        Integer flagLoaded = entity.getFlagLoaded();
        if (null != flagLoaded) {
            stmt.bindLong(9, flagLoaded);
        }

        Boolean flagFavorite = entity.getFlagFavorite();
        if (null != flagFavorite) {
            stmt.bindLong(10, flagFavorite ? 1L : 0L);
        }

        Boolean flagAttachment = entity.getFlagAttachment();
        if (null != flagAttachment) {
            stmt.bindLong(11, flagAttachment ? 1L : 0L);
        }

        Boolean flagVIP = entity.getFlagVIP();
        if (null != flagVIP) {
            stmt.bindLong(12, flagVIP ? 1L : 0L);
        }

        Integer flags = entity.getFlags();
        if (null != flags) {
            stmt.bindLong(13, flags);
        }

        // clientId is a String bound at parameter 14. A null value stays NULL, while any non-null
        // string is bound as it stands.
        String clientId = entity.getClientId();
        if (null != clientId) {
            stmt.bindString(14, clientId);
        }

        String messageId = entity.getMessageId();
        if (null != messageId) {
            stmt.bindString(15, messageId);
        }

        String fromList = entity.getFromList();
        if (null != fromList) {
            stmt.bindString(16, fromList);
        }

        String toList = entity.getToList();
        if (null != toList) {
            stmt.bindString(17, toList);
        }

        String ccList = entity.getCcList();
        if (null != ccList) {
            stmt.bindString(18, ccList);
        }

        String bccList = entity.getBccList();
        if (null != bccList) {
            stmt.bindString(19, bccList);
        }

        String replyToList = entity.getReplyToList();
        if (null != replyToList) {
            stmt.bindString(20, replyToList);
        }

        String meetingInfo = entity.getMeetingInfo();
        if (null != meetingInfo) {
            stmt.bindString(21, meetingInfo);
        }

        String snippet = entity.getSnippet();
        if (null != snippet) {
            stmt.bindString(22, snippet);
        }

        String protocolSearchInfo = entity.getProtocolSearchInfo();
        if (null != protocolSearchInfo) {
            stmt.bindString(23, protocolSearchInfo);
        }

        String threadTopic = entity.getThreadTopic();
        if (null != threadTopic) {
            stmt.bindString(24, threadTopic);
        }

        String conversationId = entity.getConversationId();
        if (null != conversationId) {
            stmt.bindString(25, conversationId);
        }

        String referenceId = entity.getReferenceId();
        if (null != referenceId) {
            stmt.bindString(26, referenceId);
        }

        String inReplyToId = entity.getInReplyToId();
        if (null != inReplyToId) {
            stmt.bindString(27, inReplyToId);
        }

        String signAlgorithm = entity.getSignAlgorithm();
        if (null != signAlgorithm) {
            stmt.bindString(28, signAlgorithm);
        }

        Integer processedFlag = entity.getProcessedFlag();
        if (null != processedFlag) {
            stmt.bindLong(29, processedFlag);
        }

        // titleKey is a Long column bound with bindLong at parameter 30, matching getLong on read.
        Long titleKey = entity.getTitleKey();
        if (null != titleKey) {
            stmt.bindLong(30, titleKey);
        }

        Integer size = entity.getSize();
        if (null != size) {
            stmt.bindLong(31, size);
        }

        String filterInformation = entity.getFilterInformation();
        if (null != filterInformation) {
            stmt.bindString(32, filterInformation);
        }

        Long scheduleTime = entity.getScheduleTime();
        if (null != scheduleTime) {
            stmt.bindLong(33, scheduleTime);
        }

        Long mailboxKey = entity.getMailboxKey();
        if (null != mailboxKey) {
            stmt.bindLong(34, mailboxKey);
        }

        Long accountKey = entity.getAccountKey();
        if (null != accountKey) {
            stmt.bindLong(35, accountKey);
        }

        Long sourceMessage = entity.getSourceMessage();
        if (null != sourceMessage) {
            stmt.bindLong(36, sourceMessage);
        }

        // The BLOB binder receives the array reference. A null array leaves column 37 NULL.
        byte[] signData = entity.getSignData();
        if (null != signData) {
            stmt.bindBlob(37, signData);
        }

        // Boolean-to-integer encoding at parameter 38, identical to the DatabaseStatement path.
        Boolean signValid = entity.getSignValid();
        if (null != signValid) {
            stmt.bindLong(38, signValid ? 1L : 0L);
        }

        String certChainData = entity.getCertChainData();
        if (null != certChainData) {
            stmt.bindString(39, certChainData);
        }

        Long appReceiveTimeStamp = entity.getAppReceiveTimeStamp();
        if (null != appReceiveTimeStamp) {
            stmt.bindLong(40, appReceiveTimeStamp);
        }

        Long markReadTimeStamp = entity.getMarkReadTimeStamp();
        if (null != markReadTimeStamp) {
            stmt.bindLong(41, markReadTimeStamp);
        }

        String mailboxServerUid = entity.getMailboxServerUid();
        if (null != mailboxServerUid) {
            stmt.bindString(42, mailboxServerUid);
        }

        String extendedHeaderFields = entity.getExtendedHeaderFields();
        if (null != extendedHeaderFields) {
            stmt.bindString(43, extendedHeaderFields);
        }

        String encryptCertAlias = entity.getEncryptCertAlias();
        if (null != encryptCertAlias) {
            stmt.bindString(44, encryptCertAlias);
        }

        String signatureCertAlias = entity.getSignatureCertAlias();
        if (null != signatureCertAlias) {
            stmt.bindString(45, signatureCertAlias);
        }

        Integer importance = entity.getImportance();
        if (null != importance) {
            stmt.bindLong(46, importance);
        }

        Integer sensitivity = entity.getSensitivity();
        if (null != sensitivity) {
            stmt.bindLong(47, sensitivity);
        }

        String followUp = entity.getFollowUp();
        if (null != followUp) {
            stmt.bindString(48, followUp);
        }

        Integer encryptionAlgorithm = entity.getEncryptionAlgorithm();
        if (null != encryptionAlgorithm) {
            stmt.bindLong(49, encryptionAlgorithm);
        }

        Integer signatureAlgorithm = entity.getSignatureAlgorithm();
        if (null != signatureAlgorithm) {
            stmt.bindLong(50, signatureAlgorithm);
        }

        // An Integer widened to long at parameter 51, as in the other overload.
        Integer lastTruncationSize = entity.getLastTruncationSize();
        if (null != lastTruncationSize) {
            stmt.bindLong(51, lastTruncationSize);
        }

        String referenceItemId = entity.getReferenceItemId();
        if (null != referenceItemId) {
            stmt.bindString(52, referenceItemId);
        }

        String referenceCollectionId = entity.getReferenceCollectionId();
        if (null != referenceCollectionId) {
            stmt.bindString(53, referenceCollectionId);
        }

        Long lastVerbExecutionTime = entity.getLastVerbExecutionTime();
        if (null != lastVerbExecutionTime) {
            stmt.bindLong(54, lastVerbExecutionTime);
        }

        // The final parameter, 55. Both overloads must end at the same index so that both produce
        // identical rows.
        String gmailMessageId = entity.getGmailMessageId();
        if (null != gmailMessageId) {
            stmt.bindString(55, gmailMessageId);
        }
    }

    /**
     * Returns the primary key found at cursor column offset+0 without building an entity. A NULL
     * there yields null instead of 0.
     */
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets this DAO read its columns from a cursor where they do not start at
        // column 0. For example, if a joined query puts three other columns first, offset 3 makes
        // _id column 3 and GMAIL_MESSAGE_ID column 57.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Builds a new entity from 55 consecutive cursor columns starting at offset. Each column is
     * checked with isNull first, so a NULL becomes a null field rather than whatever number or
     * default the cursor getter would return for it.
     */
    public MessageMeta readEntity(Cursor cursor, int offset) {
        // The constructor arguments must follow ordinals 0 to 54 exactly. Swapping two
        // neighbouring arguments of the same type, such as two Strings, would still compile but
        // would put each value in the wrong field. Booleans are rebuilt as getShort(...) != 0, so
        // a stored 1 or any other nonzero number reads as true.
        MessageMeta entity = new MessageMeta(
                // _id
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                        // SERVER_ID
                        cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                                // SERVER_TIME_STAMP
                                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2),
                                        // DISPLAY_NAME
                                        cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
                                                // DISPLAY_EMAIL
                                                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
                                                        // TIME_STAMP
                                                        cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5),
                                                                // SUBJECT
                                                                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
                                                                        // FLAG_READ
                                                                        cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0,
                                                                                // FLAG_LOADED
                                                                                cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8),
                                                                                        // FLAG_FAVORITE
                                                                                        cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0,
                                                                                                // FLAG_ATTACHMENT
                                                                                                cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0,
                                                                                                        // FLAG_VIP
                                                                                                        cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0,
                                                                                                                // FLAGS
                                                                                                                cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12),
                                                                                                                        // CLIENT_ID
                                                                                                                        cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13),
                                                                                                                                // MESSAGE_ID
                                                                                                                                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14),
                                                                                                                                        // FROM_LIST
                                                                                                                                        cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15),
                                                                                                                                                // TO_LIST
                                                                                                                                                cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16),
                                                                                                                                                        // CC_LIST
                                                                                                                                                        cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17),
                                                                                                                                                                // BCC_LIST
                                                                                                                                                                cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18),
                                                                                                                                                                        // REPLY_TO_LIST
                                                                                                                                                                        cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19),
                                                                                                                                                                                // MEETING_INFO
                                                                                                                                                                                cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20),
                                                                                                                                                                                        // SNIPPET
                                                                                                                                                                                        cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21),
                                                                                                                                                                                                // PROTOCOL_SEARCH_INFO
                                                                                                                                                                                                cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22),
                                                                                                                                                                                                        // THREAD_TOPIC
                                                                                                                                                                                                        cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23),
                                                                                                                                                                                                                // CONVERSATION_ID
                                                                                                                                                                                                                cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24),
                                                                                                                                                                                                                        // REFERENCE_ID
                                                                                                                                                                                                                        cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25),
                                                                                                                                                                                                                                // IN_REPLY_TO_ID
                                                                                                                                                                                                                                cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26),
                                                                                                                                                                                                                                        // SIGN_ALGORITHM
                                                                                                                                                                                                                                        cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27),
                                                                                                                                                                                                                                                // PROCESSED_FLAG
                                                                                                                                                                                                                                                cursor.isNull(offset + 28) ? null : cursor.getInt(offset + 28),
                                                                                                                                                                                                                                                        // TITLE_KEY
                                                                                                                                                                                                                                                        cursor.isNull(offset + 29) ? null : cursor.getLong(offset + 29),
                                                                                                                                                                                                                                                                // SIZE
                                                                                                                                                                                                                                                                cursor.isNull(offset + 30) ? null : cursor.getInt(offset + 30),
                                                                                                                                                                                                                                                                        // FILTER_INFORMATION
                                                                                                                                                                                                                                                                        cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31),
                                                                                                                                                                                                                                                                                // SCHEDULE_TIME
                                                                                                                                                                                                                                                                                cursor.isNull(offset + 32) ? null : cursor.getLong(offset + 32),
                                                                                                                                                                                                                                                                                        // MAILBOX_KEY
                                                                                                                                                                                                                                                                                        cursor.isNull(offset + 33) ? null : cursor.getLong(offset + 33),
                                                                                                                                                                                                                                                                                                // ACCOUNT_KEY
                                                                                                                                                                                                                                                                                                cursor.isNull(offset + 34) ? null : cursor.getLong(offset + 34),
                                                                                                                                                                                                                                                                                                        // SOURCE_MESSAGE
                                                                                                                                                                                                                                                                                                        cursor.isNull(offset + 35) ? null : cursor.getLong(offset + 35),
                                                                                                                                                                                                                                                                                                                // SIGN_DATA
                                                                                                                                                                                                                                                                                                                cursor.isNull(offset + 36) ? null : cursor.getBlob(offset + 36),
                                                                                                                                                                                                                                                                                                                        // SIGN_VALID
                                                                                                                                                                                                                                                                                                                        cursor.isNull(offset + 37) ? null : cursor.getShort(offset + 37) != 0,
                                                                                                                                                                                                                                                                                                                                // CERT_CHAIN_DATA
                                                                                                                                                                                                                                                                                                                                cursor.isNull(offset + 38) ? null : cursor.getString(offset + 38),
                                                                                                                                                                                                                                                                                                                                        // APP_RECEIVE_TIME_STAMP
                                                                                                                                                                                                                                                                                                                                        cursor.isNull(offset + 39) ? null : cursor.getLong(offset + 39),
                                                                                                                                                                                                                                                                                                                                                // MARK_READ_TIME_STAMP
                                                                                                                                                                                                                                                                                                                                                cursor.isNull(offset + 40) ? null : cursor.getLong(offset + 40),
                                                                                                                                                                                                                                                                                                                                                        // MAILBOX_SERVER_UID
                                                                                                                                                                                                                                                                                                                                                        cursor.isNull(offset + 41) ? null : cursor.getString(offset + 41),
                                                                                                                                                                                                                                                                                                                                                                // EXTENDED_HEADER_FIELDS
                                                                                                                                                                                                                                                                                                                                                                cursor.isNull(offset + 42) ? null : cursor.getString(offset + 42),
                                                                                                                                                                                                                                                                                                                                                                        // ENCRYPT_CERT_ALIAS
                                                                                                                                                                                                                                                                                                                                                                        cursor.isNull(offset + 43) ? null : cursor.getString(offset + 43),
                                                                                                                                                                                                                                                                                                                                                                                // SIGNATURE_CERT_ALIAS
                                                                                                                                                                                                                                                                                                                                                                                cursor.isNull(offset + 44) ? null : cursor.getString(offset + 44),
                                                                                                                                                                                                                                                                                                                                                                                        // IMPORTANCE
                                                                                                                                                                                                                                                                                                                                                                                        cursor.isNull(offset + 45) ? null : cursor.getInt(offset + 45),
                                                                                                                                                                                                                                                                                                                                                                                                // SENSITIVITY
                                                                                                                                                                                                                                                                                                                                                                                                cursor.isNull(offset + 46) ? null : cursor.getInt(offset + 46),
                                                                                                                                                                                                                                                                                                                                                                                                        // FOLLOW_UP
                                                                                                                                                                                                                                                                                                                                                                                                        cursor.isNull(offset + 47) ? null : cursor.getString(offset + 47),
                                                                                                                                                                                                                                                                                                                                                                                                                // ENCRYPTION_ALGORITHM
                                                                                                                                                                                                                                                                                                                                                                                                                cursor.isNull(offset + 48) ? null : cursor.getInt(offset + 48),
                                                                                                                                                                                                                                                                                                                                                                                                                        // SIGNATURE_ALGORITHM
                                                                                                                                                                                                                                                                                                                                                                                                                        cursor.isNull(offset + 49) ? null : cursor.getInt(offset + 49),
                                                                                                                                                                                                                                                                                                                                                                                                                                // LAST_TRUNCATION_SIZE
                                                                                                                                                                                                                                                                                                                                                                                                                                cursor.isNull(offset + 50) ? null : cursor.getInt(offset + 50),
                                                                                                                                                                                                                                                                                                                                                                                                                                        // REFERENCE_ITEM_ID
                                                                                                                                                                                                                                                                                                                                                                                                                                        cursor.isNull(offset + 51) ? null : cursor.getString(offset + 51),
                                                                                                                                                                                                                                                                                                                                                                                                                                                // REFERENCE_COLLECTION_ID
                                                                                                                                                                                                                                                                                                                                                                                                                                                cursor.isNull(offset + 52) ? null : cursor.getString(offset + 52),
                                                                                                                                                                                                                                                                                                                                                                                                                                                        // LAST_VERB_EXECUTION_TIME
                                                                                                                                                                                                                                                                                                                                                                                                                                                        cursor.isNull(offset + 53) ? null : cursor.getLong(offset + 53),
                                                                                                                                                                                                                                                                                                                                                                                                                                                                // GMAIL_MESSAGE_ID
                                                                                                                                                                                                                                                                                                                                                                                                                                                                cursor.isNull(offset + 54) ? null : cursor.getString(offset + 54));
        // The entity returned is a new object built only from the cursor. This method does not
        // check it against any entity already in memory.
        return entity;
    }

    /**
     * Called with the row id that SQLite reported for the inserted row. Writing it into the entity
     * lets later update, delete or refresh calls find the row. For example, after an insert that
     * produced row 42, getId() returns 42 and hasKey returns true.
     */
    protected final Long updateKeyAfterInsert(MessageMeta entity, long rowId) {
        // This overwrites any id the entity already had, including one the caller bound
        // explicitly, with the value SQLite actually stored.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * Returns the entity's id, or null when either the entity or its id is null, so callers can
     * pass a null entity here without a check.
     */
    public Long getKey(MessageMeta entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            // A null entity is treated as having no key instead of causing an exception.
            return null;
        }
    }

    /**
     * Refreshes an existing entity in place from the same 55 columns. Every setter is called, so a
     * NULL column clears the matching field to null instead of leaving the old value, and the
     * result matches the row exactly.
     */
    @Override
    public void readEntity(Cursor cursor, MessageMeta entity, int offset) {
        // The id is also overwritten. Refreshing from a cursor positioned on a different row makes
        // the entity take on that row's identity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setServerId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setServerTimeStamp(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setDisplayName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDisplayEmail(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTimeStamp(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setSubject(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // Reads the INTEGER column as a short and compares it with zero. For example, a stored 1
        // gives TRUE, a stored 0 gives FALSE, and NULL gives null.
        entity.setFlagRead(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        // Read with getInt rather than as a boolean, matching the Integer binding, so a stored 2
        // comes back as 2.
        entity.setFlagLoaded(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setFlagFavorite(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setFlagAttachment(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setFlagVIP(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setFlags(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setClientId(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setMessageId(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setFromList(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setToList(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setCcList(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setBccList(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setReplyToList(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setMeetingInfo(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setSnippet(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setProtocolSearchInfo(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setThreadTopic(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setConversationId(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setReferenceId(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setInReplyToId(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setSignAlgorithm(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setProcessedFlag(cursor.isNull(offset + 28) ? null : cursor.getInt(offset + 28));
        entity.setTitleKey(cursor.isNull(offset + 29) ? null : cursor.getLong(offset + 29));
        entity.setSize(cursor.isNull(offset + 30) ? null : cursor.getInt(offset + 30));
        entity.setFilterInformation(cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31));
        entity.setScheduleTime(cursor.isNull(offset + 32) ? null : cursor.getLong(offset + 32));
        entity.setMailboxKey(cursor.isNull(offset + 33) ? null : cursor.getLong(offset + 33));
        entity.setAccountKey(cursor.isNull(offset + 34) ? null : cursor.getLong(offset + 34));
        entity.setSourceMessage(cursor.isNull(offset + 35) ? null : cursor.getLong(offset + 35));
        // The BLOB comes back as a byte array from getBlob, or null when the column is NULL.
        entity.setSignData(cursor.isNull(offset + 36) ? null : cursor.getBlob(offset + 36));
        // Same nonzero-is-true rule as the other Boolean columns.
        entity.setSignValid(cursor.isNull(offset + 37) ? null : cursor.getShort(offset + 37) != 0);
        entity.setCertChainData(cursor.isNull(offset + 38) ? null : cursor.getString(offset + 38));
        entity.setAppReceiveTimeStamp(cursor.isNull(offset + 39) ? null : cursor.getLong(offset + 39));
        entity.setMarkReadTimeStamp(cursor.isNull(offset + 40) ? null : cursor.getLong(offset + 40));
        entity.setMailboxServerUid(cursor.isNull(offset + 41) ? null : cursor.getString(offset + 41));
        entity.setExtendedHeaderFields(cursor.isNull(offset + 42) ? null : cursor.getString(offset + 42));
        entity.setEncryptCertAlias(cursor.isNull(offset + 43) ? null : cursor.getString(offset + 43));
        entity.setSignatureCertAlias(cursor.isNull(offset + 44) ? null : cursor.getString(offset + 44));
        entity.setImportance(cursor.isNull(offset + 45) ? null : cursor.getInt(offset + 45));
        entity.setSensitivity(cursor.isNull(offset + 46) ? null : cursor.getInt(offset + 46));
        entity.setFollowUp(cursor.isNull(offset + 47) ? null : cursor.getString(offset + 47));
        entity.setEncryptionAlgorithm(cursor.isNull(offset + 48) ? null : cursor.getInt(offset + 48));
        entity.setSignatureAlgorithm(cursor.isNull(offset + 49) ? null : cursor.getInt(offset + 49));
        entity.setLastTruncationSize(cursor.isNull(offset + 50) ? null : cursor.getInt(offset + 50));
        entity.setReferenceItemId(cursor.isNull(offset + 51) ? null : cursor.getString(offset + 51));
        entity.setReferenceCollectionId(cursor.isNull(offset + 52) ? null : cursor.getString(offset + 52));
        entity.setLastVerbExecutionTime(cursor.isNull(offset + 53) ? null : cursor.getLong(offset + 53));
        // Column offset+54 is the last one read. The cursor must therefore hold at least offset+55
        // columns, or this access falls outside the row.
        entity.setGmailMessageId(cursor.isNull(offset + 54) ? null : cursor.getString(offset + 54));
    }

    /**
     * A key is present exactly when getId() is non-null, for example after updateKeyAfterInsert
     * has stored the row id. Unlike getKey, this method calls getId() on the argument directly, so
     * it expects a non-null entity.
     */
    @Override
    public boolean hasKey(MessageMeta entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true tells the greenDAO base class that MessageMeta rows may be changed through
     * this DAO, and not only inserted and loaded.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
