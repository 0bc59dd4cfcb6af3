/*
 * Maps AccountMeta objects to rows of the Account SQLite table through the greenDAO AbstractDao
 * base class, which calls back into the methods here. Writing goes from an entity through one of
 * the two bindValues overloads into a prepared insert or update statement; after an insert,
 * updateKeyAfterInsert copies the new row id into the entity. Reading goes the other way: readKey,
 * readEntity or the in-place readEntity pull columns from a cursor, starting at an offset the
 * caller supplies. All of these, together with createTable and the Properties constants, depend on
 * one shared order of 44 columns. A field can only be added, removed or moved by editing every one
 * of them in step.
 */
package com.eldaren.email.model.meta;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.Property;

/**
 * The Long key type matches the _id column. A null key means the entity has no row yet, which is
 * how getKey, hasKey and the id binding in bindValues treat it.
 */
public class AccountMetaDao extends org.greenrobot.greendao.AbstractDao<AccountMeta, Long> {

    /**
     * Table name the base class uses. It must equal the quoted "Account" written into createTable
     * and dropTable, or queries and the schema will point at different tables.
     */
    public static final String TABLENAME = "Account";

    /**
     * Properties of entity AccountMeta.
    */
    public static class Properties {
        /**
         * The first Property argument is the column ordinal. It equals the cursor offset used in
         * readEntity and is one less than the bind index used in bindValues. The true flag marks
         * this as the primary key, and "_id" is the column name that createTable declares for it.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The ordinals run from 0 to 43 without gaps, in the same order as the createTable
         * columns. For example, displayName is ordinal 1, is read from cursor offset + 1, and is
         * bound at statement index 2.
         */
        public final static Property displayName = new Property(1, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property emailAddress = new Property(2, String.class, "emailAddress", false, "EMAIL_ADDRESS");
        public final static Property syncKey = new Property(3, String.class, "syncKey", false, "SYNC_KEY");
        /**
         * Integer-typed properties are stored in INTEGER columns. They are bound with bindLong and
         * read back with getInt. For example, syncWindow is ordinal 4, so it is read at offset + 4
         * and bound at index 5.
         */
        public final static Property syncWindow = new Property(4, Integer.class, "syncWindow", false, "SYNC_WINDOW");
        public final static Property syncInterval = new Property(5, Integer.class, "syncInterval", false, "SYNC_INTERVAL");
        public final static Property flags = new Property(6, Integer.class, "flags", false, "FLAGS");
        /**
         * Boolean properties have no boolean column type in SQLite. They live in INTEGER columns
         * as 1 or 0 and are read back as true for any nonzero value.
         */
        public final static Property isDefault = new Property(7, Boolean.class, "isDefault", false, "IS_DEFAULT");
        public final static Property compatibilityUuid = new Property(8, String.class, "compatibilityUuid", false, "COMPATIBILITY_UUID");
        public final static Property senderName = new Property(9, String.class, "senderName", false, "SENDER_NAME");
        public final static Property ringtoneUri = new Property(10, String.class, "ringtoneUri", false, "RINGTONE_URI");
        public final static Property protocolVersion = new Property(11, String.class, "protocolVersion", false, "PROTOCOL_VERSION");
        public final static Property protocolCommand = new Property(12, String.class, "protocolCommand", false, "PROTOCOL_COMMAND");
        /**
         * Long-typed properties use the full 64-bit range on both sides, through bindLong and
         * getLong. This differs from the Integer properties, which are narrowed to int on read.
         */
        public final static Property maxSendSize = new Property(13, Long.class, "maxSendSize", false, "MAX_SEND_SIZE");
        public final static Property lastOptionTime = new Property(14, Long.class, "lastOptionTime", false, "LAST_OPTION_TIME");
        public final static Property lastSeenMessage = new Property(15, Long.class, "lastSeenMessage", false, "LAST_SEEN_MESSAGE");
        public final static Property newMessageCount = new Property(16, Integer.class, "newMessageCount", false, "NEW_MESSAGE_COUNT");
        public final static Property signature = new Property(17, String.class, "signature", false, "SIGNATURE");
        public final static Property emailAutoSync = new Property(18, Boolean.class, "emailAutoSync", false, "EMAIL_AUTO_SYNC");
        public final static Property contactAutoSync = new Property(19, Boolean.class, "contactAutoSync", false, "CONTACT_AUTO_SYNC");
        public final static Property calendarAutoSync = new Property(20, Boolean.class, "calendarAutoSync", false, "CALENDAR_AUTO_SYNC");
        public final static Property syncEmail = new Property(21, Boolean.class, "syncEmail", false, "SYNC_EMAIL");
        public final static Property syncContact = new Property(22, Boolean.class, "syncContact", false, "SYNC_CONTACT");
        public final static Property syncCalendar = new Property(23, Boolean.class, "syncCalendar", false, "SYNC_CALENDAR");
        public final static Property softDeleteEnabled = new Property(24, Boolean.class, "softDeleteEnabled", false, "SOFT_DELETE_ENABLED");
        public final static Property notifiedMessageId = new Property(25, Long.class, "notifiedMessageId", false, "NOTIFIED_MESSAGE_ID");
        public final static Property notifiedMessageCount = new Property(26, Integer.class, "notifiedMessageCount", false, "NOTIFIED_MESSAGE_COUNT");
        public final static Property accountIndex = new Property(27, Integer.class, "accountIndex", false, "ACCOUNT_INDEX");
        public final static Property lastFolderSyncTime = new Property(28, Long.class, "lastFolderSyncTime", false, "LAST_FOLDER_SYNC_TIME");
        public final static Property policyKey = new Property(29, Long.class, "policyKey", false, "POLICY_KEY");
        public final static Property hostAuthKey = new Property(30, Long.class, "hostAuthKey", false, "HOST_AUTH_KEY");
        public final static Property smimeEnabled = new Property(31, Boolean.class, "smimeEnabled", false, "SMIME_ENABLED");
        public final static Property encryptionEnabled = new Property(32, Boolean.class, "encryptionEnabled", false, "ENCRYPTION_ENABLED");
        public final static Property signatureEnabled = new Property(33, Boolean.class, "signatureEnabled", false, "SIGNATURE_ENABLED");
        public final static Property privateKeyAlias = new Property(34, String.class, "privateKeyAlias", false, "PRIVATE_KEY_ALIAS");
        public final static Property privateCertAlias = new Property(35, String.class, "privateCertAlias", false, "PRIVATE_CERT_ALIAS");
        public final static Property provisionStatus = new Property(36, Integer.class, "provisionStatus", false, "PROVISION_STATUS");
        public final static Property showInUnitedInbox = new Property(37, Boolean.class, "showInUnitedInbox", false, "SHOW_IN_UNITED_INBOX");
        public final static Property syncTask = new Property(38, Boolean.class, "syncTask", false, "SYNC_TASK");
        public final static Property maxAttachmentSize = new Property(39, Integer.class, "maxAttachmentSize", false, "MAX_ATTACHMENT_SIZE");
        public final static Property signatureAlgorithm = new Property(40, Integer.class, "signatureAlgorithm", false, "SIGNATURE_ALGORITHM");
        public final static Property encryptionAlgorithm = new Property(41, Integer.class, "encryptionAlgorithm", false, "ENCRYPTION_ALGORITHM");
        /**
         * The String-typed config value is stored as TEXT. No parsing or validation of its
         * contents happens in this class.
         */
        public final static Property autoSyncFrequencyConfig = new Property(42, String.class, "autoSyncFrequencyConfig", false, "AUTO_SYNC_FREQUENCY_CONFIG");
        /**
         * This is the highest ordinal. A new field would take ordinal 44, cursor offset + 44 and
         * bind index 45, and would need matching edits in createTable, both bindValues overloads
         * and both readEntity methods.
         */
        public final static Property fetchMessageTruncation = new Property(43, Integer.class, "fetchMessageTruncation", false, "FETCH_MESSAGE_TRUNCATION");
    }


    /**
     * The base class keeps the config (table and column metadata, statements) and the session, and
     * uses them for every insert, load and query. This class adds only the column mapping.
     */
    public AccountMetaDao(org.greenrobot.greendao.internal.DaoConfig config, MetaDaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // The trailing space is needed because the fragment is concatenated straight into the SQL.
        // With ifNotExists true the statement starts "CREATE TABLE IF NOT EXISTS \"Account\"", and
        // with false it starts "CREATE TABLE \"Account\"", which fails if the table already
        // exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on the INTEGER PRIMARY KEY makes SQLite pick a new, never-reused row id
        // when the inserted _id is NULL. Every other column is nullable and has no default, so
        // unbound parameters simply store NULL. The column list must keep the same order as the
        // Properties ordinals.
        db.execSQL("CREATE TABLE " + constraint + "\"Account\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DISPLAY_NAME\" TEXT," + // 1: displayName
                "\"EMAIL_ADDRESS\" TEXT," + // 2: emailAddress
                "\"SYNC_KEY\" TEXT," + // 3: syncKey
                "\"SYNC_WINDOW\" INTEGER," + // 4: syncWindow
                "\"SYNC_INTERVAL\" INTEGER," + // 5: syncInterval
                "\"FLAGS\" INTEGER," + // 6: flags
                "\"IS_DEFAULT\" INTEGER," + // 7: isDefault
                "\"COMPATIBILITY_UUID\" TEXT," + // 8: compatibilityUuid
                "\"SENDER_NAME\" TEXT," + // 9: senderName
                "\"RINGTONE_URI\" TEXT," + // 10: ringtoneUri
                "\"PROTOCOL_VERSION\" TEXT," + // 11: protocolVersion
                "\"PROTOCOL_COMMAND\" TEXT," + // 12: protocolCommand
                "\"MAX_SEND_SIZE\" INTEGER," + // 13: maxSendSize
                "\"LAST_OPTION_TIME\" INTEGER," + // 14: lastOptionTime
                "\"LAST_SEEN_MESSAGE\" INTEGER," + // 15: lastSeenMessage
                "\"NEW_MESSAGE_COUNT\" INTEGER," + // 16: newMessageCount
                "\"SIGNATURE\" TEXT," + // 17: signature
                "\"EMAIL_AUTO_SYNC\" INTEGER," + // 18: emailAutoSync
                "\"CONTACT_AUTO_SYNC\" INTEGER," + // 19: contactAutoSync
                "\"CALENDAR_AUTO_SYNC\" INTEGER," + // 20: calendarAutoSync
                "\"SYNC_EMAIL\" INTEGER," + // 21: syncEmail
                "\"SYNC_CONTACT\" INTEGER," + // 22: syncContact
                "\"SYNC_CALENDAR\" INTEGER," + // 23: syncCalendar
                "\"SOFT_DELETE_ENABLED\" INTEGER," + // 24: softDeleteEnabled
                "\"NOTIFIED_MESSAGE_ID\" INTEGER," + // 25: notifiedMessageId
                "\"NOTIFIED_MESSAGE_COUNT\" INTEGER," + // 26: notifiedMessageCount
                "\"ACCOUNT_INDEX\" INTEGER," + // 27: accountIndex
                "\"LAST_FOLDER_SYNC_TIME\" INTEGER," + // 28: lastFolderSyncTime
                "\"POLICY_KEY\" INTEGER," + // 29: policyKey
                "\"HOST_AUTH_KEY\" INTEGER," + // 30: hostAuthKey
                "\"SMIME_ENABLED\" INTEGER," + // 31: smimeEnabled
                "\"ENCRYPTION_ENABLED\" INTEGER," + // 32: encryptionEnabled
                "\"SIGNATURE_ENABLED\" INTEGER," + // 33: signatureEnabled
                "\"PRIVATE_KEY_ALIAS\" TEXT," + // 34: privateKeyAlias
                "\"PRIVATE_CERT_ALIAS\" TEXT," + // 35: privateCertAlias
                "\"PROVISION_STATUS\" INTEGER," + // 36: provisionStatus
                "\"SHOW_IN_UNITED_INBOX\" INTEGER," + // 37: showInUnitedInbox
                "\"SYNC_TASK\" INTEGER," + // 38: syncTask
                "\"MAX_ATTACHMENT_SIZE\" INTEGER," + // 39: maxAttachmentSize
                "\"SIGNATURE_ALGORITHM\" INTEGER," + // 40: signatureAlgorithm
                "\"ENCRYPTION_ALGORITHM\" INTEGER," + // 41: encryptionAlgorithm
                "\"AUTO_SYNC_FREQUENCY_CONFIG\" TEXT," + // 42: autoSyncFrequencyConfig
                "\"FETCH_MESSAGE_TRUNCATION\" INTEGER);"); // 43: fetchMessageTruncation
    }
    
    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // With ifExists true this builds DROP TABLE IF EXISTS "Account", which succeeds even when
        // the table is missing. With false it builds the plain form, which fails on a missing
        // table. All stored accounts are lost either way.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"Account\"";
        db.execSQL(sql);
    }
    
    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, AccountMeta entity) {
        // Statements are reused across entities, and SQLite keeps bindings until they are cleared.
        // Without this call, a field that is null in this entity would silently reuse the previous
        // entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 unbound, so the insert sends NULL for _id and SQLite
        // assigns a fresh row id. A non-null id is written as given, which replaces or conflicts
        // with an existing row depending on the statement the base class uses.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Each field is bound at its ordinal plus one, because SQLite parameter indexes start at
        // 1. displayName, ordinal 1, goes to index 2. Skipping the bind on null relies on the
        // clearBindings call above to leave NULL.
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(2, displayName);
        }
 
        String emailAddress = entity.getEmailAddress();
        if (emailAddress != null) {
            stmt.bindString(3, emailAddress);
        }
 
        String syncKey = entity.getSyncKey();
        if (syncKey != null) {
            stmt.bindString(4, syncKey);
        }
 
        // bindLong widens the Integer to long, so any int value, including negatives, is stored
        // unchanged.
        Integer syncWindow = entity.getSyncWindow();
        if (syncWindow != null) {
            stmt.bindLong(5, syncWindow);
        }
 
        Integer syncInterval = entity.getSyncInterval();
        if (syncInterval != null) {
            stmt.bindLong(6, syncInterval);
        }
 
        Integer flags = entity.getFlags();
        if (flags != null) {
            stmt.bindLong(7, flags);
        }
 
        // Booleans are written as 1L for true and 0L for false. The readEntity methods turn them
        // back with a nonzero test, so a stored 1 round-trips to true.
        Boolean isDefault = entity.getIsDefault();
        if (isDefault != null) {
            stmt.bindLong(8, isDefault ? 1L: 0L);
        }
 
        String compatibilityUuid = entity.getCompatibilityUuid();
        if (compatibilityUuid != null) {
            stmt.bindString(9, compatibilityUuid);
        }
 
        String senderName = entity.getSenderName();
        if (senderName != null) {
            stmt.bindString(10, senderName);
        }
 
        String ringtoneUri = entity.getRingtoneUri();
        if (ringtoneUri != null) {
            stmt.bindString(11, ringtoneUri);
        }
 
        String protocolVersion = entity.getProtocolVersion();
        if (protocolVersion != null) {
            stmt.bindString(12, protocolVersion);
        }
 
        String protocolCommand = entity.getProtocolCommand();
        if (protocolCommand != null) {
            stmt.bindString(13, protocolCommand);
        }
 
        // Long fields go straight into bindLong without conversion. A null here is skipped like
        // every other nullable field.
        Long maxSendSize = entity.getMaxSendSize();
        if (maxSendSize != null) {
            stmt.bindLong(14, maxSendSize);
        }
 
        Long lastOptionTime = entity.getLastOptionTime();
        if (lastOptionTime != null) {
            stmt.bindLong(15, lastOptionTime);
        }
 
        Long lastSeenMessage = entity.getLastSeenMessage();
        if (lastSeenMessage != null) {
            stmt.bindLong(16, lastSeenMessage);
        }
 
        Integer newMessageCount = entity.getNewMessageCount();
        if (newMessageCount != null) {
            stmt.bindLong(17, newMessageCount);
        }
 
        String signature = entity.getSignature();
        if (signature != null) {
            stmt.bindString(18, signature);
        }
 
        Boolean emailAutoSync = entity.getEmailAutoSync();
        if (emailAutoSync != null) {
            stmt.bindLong(19, emailAutoSync ? 1L: 0L);
        }
 
        Boolean contactAutoSync = entity.getContactAutoSync();
        if (contactAutoSync != null) {
            stmt.bindLong(20, contactAutoSync ? 1L: 0L);
        }
 
        Boolean calendarAutoSync = entity.getCalendarAutoSync();
        if (calendarAutoSync != null) {
            stmt.bindLong(21, calendarAutoSync ? 1L: 0L);
        }
 
        Boolean syncEmail = entity.getSyncEmail();
        if (syncEmail != null) {
            stmt.bindLong(22, syncEmail ? 1L: 0L);
        }
 
        Boolean syncContact = entity.getSyncContact();
        if (syncContact != null) {
            stmt.bindLong(23, syncContact ? 1L: 0L);
        }
 
        Boolean syncCalendar = entity.getSyncCalendar();
        if (syncCalendar != null) {
            stmt.bindLong(24, syncCalendar ? 1L: 0L);
        }
 
        Boolean softDeleteEnabled = entity.getSoftDeleteEnabled();
        if (softDeleteEnabled != null) {
            stmt.bindLong(25, softDeleteEnabled ? 1L: 0L);
        }
 
        Long notifiedMessageId = entity.getNotifiedMessageId();
        if (notifiedMessageId != null) {
            stmt.bindLong(26, notifiedMessageId);
        }
 
        Integer notifiedMessageCount = entity.getNotifiedMessageCount();
        if (notifiedMessageCount != null) {
            stmt.bindLong(27, notifiedMessageCount);
        }
 
        Integer accountIndex = entity.getAccountIndex();
        if (accountIndex != null) {
            stmt.bindLong(28, accountIndex);
        }
 
        Long lastFolderSyncTime = entity.getLastFolderSyncTime();
        if (lastFolderSyncTime != null) {
            stmt.bindLong(29, lastFolderSyncTime);
        }
 
        Long policyKey = entity.getPolicyKey();
        if (policyKey != null) {
            stmt.bindLong(30, policyKey);
        }
 
        Long hostAuthKey = entity.getHostAuthKey();
        if (hostAuthKey != null) {
            stmt.bindLong(31, hostAuthKey);
        }
 
        Boolean smimeEnabled = entity.getSmimeEnabled();
        if (smimeEnabled != null) {
            stmt.bindLong(32, smimeEnabled ? 1L: 0L);
        }
 
        Boolean encryptionEnabled = entity.getEncryptionEnabled();
        if (encryptionEnabled != null) {
            stmt.bindLong(33, encryptionEnabled ? 1L: 0L);
        }
 
        Boolean signatureEnabled = entity.getSignatureEnabled();
        if (signatureEnabled != null) {
            stmt.bindLong(34, signatureEnabled ? 1L: 0L);
        }
 
        // Strings are bound as text exactly as returned by the getter. An empty string is stored
        // as empty text, which is distinct from the NULL stored for a null value.
        String privateKeyAlias = entity.getPrivateKeyAlias();
        if (privateKeyAlias != null) {
            stmt.bindString(35, privateKeyAlias);
        }
 
        String privateCertAlias = entity.getPrivateCertAlias();
        if (privateCertAlias != null) {
            stmt.bindString(36, privateCertAlias);
        }
 
        Integer provisionStatus = entity.getProvisionStatus();
        if (provisionStatus != null) {
            stmt.bindLong(37, provisionStatus);
        }
 
        Boolean showInUnitedInbox = entity.getShowInUnitedInbox();
        if (showInUnitedInbox != null) {
            stmt.bindLong(38, showInUnitedInbox ? 1L: 0L);
        }
 
        Boolean syncTask = entity.getSyncTask();
        if (syncTask != null) {
            stmt.bindLong(39, syncTask ? 1L: 0L);
        }
 
        Integer maxAttachmentSize = entity.getMaxAttachmentSize();
        if (maxAttachmentSize != null) {
            stmt.bindLong(40, maxAttachmentSize);
        }
 
        Integer signatureAlgorithm = entity.getSignatureAlgorithm();
        if (signatureAlgorithm != null) {
            stmt.bindLong(41, signatureAlgorithm);
        }
 
        Integer encryptionAlgorithm = entity.getEncryptionAlgorithm();
        if (encryptionAlgorithm != null) {
            stmt.bindLong(42, encryptionAlgorithm);
        }
 
        String autoSyncFrequencyConfig = entity.getAutoSyncFrequencyConfig();
        if (autoSyncFrequencyConfig != null) {
            stmt.bindString(43, autoSyncFrequencyConfig);
        }
 
        // This is the last parameter: index 44 for ordinal 43. The count of bound positions must
        // match the number of placeholders in the statement the base class prepares for the 44
        // columns.
        Integer fetchMessageTruncation = entity.getFetchMessageTruncation();
        if (fetchMessageTruncation != null) {
            stmt.bindLong(44, fetchMessageTruncation);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, AccountMeta entity) {
        // Same mapping as the DatabaseStatement overload, but for a raw Android SQLiteStatement.
        // The base class chooses which overload to call, so both must stay identical in indexes,
        // null handling and the 1/0 boolean encoding.
        stmt.clearBindings();
 
        // The id handling matches the other overload. When it is null, the id is left unbound so
        // SQLite generates the key on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(2, displayName);
        }
 
        String emailAddress = entity.getEmailAddress();
        if (emailAddress != null) {
            stmt.bindString(3, emailAddress);
        }
 
        String syncKey = entity.getSyncKey();
        if (syncKey != null) {
            stmt.bindString(4, syncKey);
        }
 
        Integer syncWindow = entity.getSyncWindow();
        if (syncWindow != null) {
            stmt.bindLong(5, syncWindow);
        }
 
        Integer syncInterval = entity.getSyncInterval();
        if (syncInterval != null) {
            stmt.bindLong(6, syncInterval);
        }
 
        Integer flags = entity.getFlags();
        if (flags != null) {
            stmt.bindLong(7, flags);
        }
 
        Boolean isDefault = entity.getIsDefault();
        if (isDefault != null) {
            stmt.bindLong(8, isDefault ? 1L: 0L);
        }
 
        String compatibilityUuid = entity.getCompatibilityUuid();
        if (compatibilityUuid != null) {
            stmt.bindString(9, compatibilityUuid);
        }
 
        String senderName = entity.getSenderName();
        if (senderName != null) {
            stmt.bindString(10, senderName);
        }
 
        String ringtoneUri = entity.getRingtoneUri();
        if (ringtoneUri != null) {
            stmt.bindString(11, ringtoneUri);
        }
 
        String protocolVersion = entity.getProtocolVersion();
        if (protocolVersion != null) {
            stmt.bindString(12, protocolVersion);
        }
 
        String protocolCommand = entity.getProtocolCommand();
        if (protocolCommand != null) {
            stmt.bindString(13, protocolCommand);
        }
 
        Long maxSendSize = entity.getMaxSendSize();
        if (maxSendSize != null) {
            stmt.bindLong(14, maxSendSize);
        }
 
        Long lastOptionTime = entity.getLastOptionTime();
        if (lastOptionTime != null) {
            stmt.bindLong(15, lastOptionTime);
        }
 
        Long lastSeenMessage = entity.getLastSeenMessage();
        if (lastSeenMessage != null) {
            stmt.bindLong(16, lastSeenMessage);
        }
 
        Integer newMessageCount = entity.getNewMessageCount();
        if (newMessageCount != null) {
            stmt.bindLong(17, newMessageCount);
        }
 
        String signature = entity.getSignature();
        if (signature != null) {
            stmt.bindString(18, signature);
        }
 
        // Booleans use the same 1L/0L encoding as in the other overload.
        Boolean emailAutoSync = entity.getEmailAutoSync();
        if (emailAutoSync != null) {
            stmt.bindLong(19, emailAutoSync ? 1L: 0L);
        }
 
        Boolean contactAutoSync = entity.getContactAutoSync();
        if (contactAutoSync != null) {
            stmt.bindLong(20, contactAutoSync ? 1L: 0L);
        }
 
        Boolean calendarAutoSync = entity.getCalendarAutoSync();
        if (calendarAutoSync != null) {
            stmt.bindLong(21, calendarAutoSync ? 1L: 0L);
        }
 
        Boolean syncEmail = entity.getSyncEmail();
        if (syncEmail != null) {
            stmt.bindLong(22, syncEmail ? 1L: 0L);
        }
 
        Boolean syncContact = entity.getSyncContact();
        if (syncContact != null) {
            stmt.bindLong(23, syncContact ? 1L: 0L);
        }
 
        Boolean syncCalendar = entity.getSyncCalendar();
        if (syncCalendar != null) {
            stmt.bindLong(24, syncCalendar ? 1L: 0L);
        }
 
        Boolean softDeleteEnabled = entity.getSoftDeleteEnabled();
        if (softDeleteEnabled != null) {
            stmt.bindLong(25, softDeleteEnabled ? 1L: 0L);
        }
 
        Long notifiedMessageId = entity.getNotifiedMessageId();
        if (notifiedMessageId != null) {
            stmt.bindLong(26, notifiedMessageId);
        }
 
        Integer notifiedMessageCount = entity.getNotifiedMessageCount();
        if (notifiedMessageCount != null) {
            stmt.bindLong(27, notifiedMessageCount);
        }
 
        Integer accountIndex = entity.getAccountIndex();
        if (accountIndex != null) {
            stmt.bindLong(28, accountIndex);
        }
 
        Long lastFolderSyncTime = entity.getLastFolderSyncTime();
        if (lastFolderSyncTime != null) {
            stmt.bindLong(29, lastFolderSyncTime);
        }
 
        Long policyKey = entity.getPolicyKey();
        if (policyKey != null) {
            stmt.bindLong(30, policyKey);
        }
 
        Long hostAuthKey = entity.getHostAuthKey();
        if (hostAuthKey != null) {
            stmt.bindLong(31, hostAuthKey);
        }
 
        Boolean smimeEnabled = entity.getSmimeEnabled();
        if (smimeEnabled != null) {
            stmt.bindLong(32, smimeEnabled ? 1L: 0L);
        }
 
        Boolean encryptionEnabled = entity.getEncryptionEnabled();
        if (encryptionEnabled != null) {
            stmt.bindLong(33, encryptionEnabled ? 1L: 0L);
        }
 
        Boolean signatureEnabled = entity.getSignatureEnabled();
        if (signatureEnabled != null) {
            stmt.bindLong(34, signatureEnabled ? 1L: 0L);
        }
 
        String privateKeyAlias = entity.getPrivateKeyAlias();
        if (privateKeyAlias != null) {
            stmt.bindString(35, privateKeyAlias);
        }
 
        String privateCertAlias = entity.getPrivateCertAlias();
        if (privateCertAlias != null) {
            stmt.bindString(36, privateCertAlias);
        }
 
        Integer provisionStatus = entity.getProvisionStatus();
        if (provisionStatus != null) {
            stmt.bindLong(37, provisionStatus);
        }
 
        Boolean showInUnitedInbox = entity.getShowInUnitedInbox();
        if (showInUnitedInbox != null) {
            stmt.bindLong(38, showInUnitedInbox ? 1L: 0L);
        }
 
        Boolean syncTask = entity.getSyncTask();
        if (syncTask != null) {
            stmt.bindLong(39, syncTask ? 1L: 0L);
        }
 
        Integer maxAttachmentSize = entity.getMaxAttachmentSize();
        if (maxAttachmentSize != null) {
            stmt.bindLong(40, maxAttachmentSize);
        }
 
        Integer signatureAlgorithm = entity.getSignatureAlgorithm();
        if (signatureAlgorithm != null) {
            stmt.bindLong(41, signatureAlgorithm);
        }
 
        Integer encryptionAlgorithm = entity.getEncryptionAlgorithm();
        if (encryptionAlgorithm != null) {
            stmt.bindLong(42, encryptionAlgorithm);
        }
 
        String autoSyncFrequencyConfig = entity.getAutoSyncFrequencyConfig();
        if (autoSyncFrequencyConfig != null) {
            stmt.bindString(43, autoSyncFrequencyConfig);
        }
 
        // The final index, 44, matches the other overload.
        Integer fetchMessageTruncation = entity.getFetchMessageTruncation();
        if (fetchMessageTruncation != null) {
            stmt.bindLong(44, fetchMessageTruncation);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row segment that starts at offset. An offset other
        // than 0 lets the base class read entities from joined rows where earlier columns belong
        // to another table. A NULL _id yields null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
 
    /** @inheritdoc */
    @Override
    public AccountMeta readEntity(Cursor cursor, int offset) {
        // The arguments are positional, so their order must match the AccountMeta constructor's
        // parameter order exactly. Each column is checked with isNull first, so SQL NULL becomes a
        // Java null instead of the 0, false or empty value the typed getters would return.
        AccountMeta entity = new AccountMeta(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // displayName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // emailAddress
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // syncKey
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // syncWindow
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // syncInterval
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // flags
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // isDefault
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // compatibilityUuid
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // senderName
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // ringtoneUri
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // protocolVersion
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // protocolCommand
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // maxSendSize
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // lastOptionTime
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15), // lastSeenMessage
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // newMessageCount
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // signature
            cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0, // emailAutoSync
            cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0, // contactAutoSync
            cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0, // calendarAutoSync
            cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0, // syncEmail
            cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0, // syncContact
            cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0, // syncCalendar
            cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0, // softDeleteEnabled
            cursor.isNull(offset + 25) ? null : cursor.getLong(offset + 25), // notifiedMessageId
            cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26), // notifiedMessageCount
            cursor.isNull(offset + 27) ? null : cursor.getInt(offset + 27), // accountIndex
            cursor.isNull(offset + 28) ? null : cursor.getLong(offset + 28), // lastFolderSyncTime
            cursor.isNull(offset + 29) ? null : cursor.getLong(offset + 29), // policyKey
            cursor.isNull(offset + 30) ? null : cursor.getLong(offset + 30), // hostAuthKey
            cursor.isNull(offset + 31) ? null : cursor.getShort(offset + 31) != 0, // smimeEnabled
            cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0, // encryptionEnabled
            cursor.isNull(offset + 33) ? null : cursor.getShort(offset + 33) != 0, // signatureEnabled
            cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34), // privateKeyAlias
            cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35), // privateCertAlias
            cursor.isNull(offset + 36) ? null : cursor.getInt(offset + 36), // provisionStatus
            cursor.isNull(offset + 37) ? null : cursor.getShort(offset + 37) != 0, // showInUnitedInbox
            cursor.isNull(offset + 38) ? null : cursor.getShort(offset + 38) != 0, // syncTask
            cursor.isNull(offset + 39) ? null : cursor.getInt(offset + 39), // maxAttachmentSize
            cursor.isNull(offset + 40) ? null : cursor.getInt(offset + 40), // signatureAlgorithm
            cursor.isNull(offset + 41) ? null : cursor.getInt(offset + 41), // encryptionAlgorithm
            cursor.isNull(offset + 42) ? null : cursor.getString(offset + 42), // autoSyncFrequencyConfig
            cursor.isNull(offset + 43) ? null : cursor.getInt(offset + 43) // fetchMessageTruncation
        );
        // A new AccountMeta is returned for each call. This method never touches cached instances;
        // deciding identity and caching is left to the base class.
        return entity;
    }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(AccountMeta entity, long rowId) {
        // The base class calls this with the row id SQLite returned for the insert. Storing it
        // back means a later update or delete of the same object targets the new row. The returned
        // key is what the base class uses to attach the entity.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(AccountMeta entity) {
        // A null entity yields a null key instead of an exception. A stored entity whose id was
        // never set also yields null, which the base class treats as having no key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * This variant overwrites the fields of an existing object instead of creating one, for
     * example when an entity is reloaded. Each setter is called even when the column is NULL, so
     * stale values in the object are replaced by null rather than kept.
     */
    @Override
    public void readEntity(Cursor cursor, AccountMeta entity, int offset) {
        // The offsets here must follow the same ordinals as the constructor version of readEntity.
        // A mismatch between the two would make loads and reloads of the same row disagree.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDisplayName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setEmailAddress(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSyncKey(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSyncWindow(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setSyncInterval(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setFlags(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        // Same nonzero test as in the other readEntity, so a reloaded flag matches a freshly
        // loaded one.
        entity.setIsDefault(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setCompatibilityUuid(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSenderName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setRingtoneUri(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setProtocolVersion(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setProtocolCommand(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setMaxSendSize(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setLastOptionTime(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setLastSeenMessage(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
        entity.setNewMessageCount(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setSignature(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setEmailAutoSync(cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0);
        entity.setContactAutoSync(cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0);
        entity.setCalendarAutoSync(cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0);
        entity.setSyncEmail(cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0);
        entity.setSyncContact(cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0);
        entity.setSyncCalendar(cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0);
        entity.setSoftDeleteEnabled(cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0);
        entity.setNotifiedMessageId(cursor.isNull(offset + 25) ? null : cursor.getLong(offset + 25));
        entity.setNotifiedMessageCount(cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26));
        entity.setAccountIndex(cursor.isNull(offset + 27) ? null : cursor.getInt(offset + 27));
        entity.setLastFolderSyncTime(cursor.isNull(offset + 28) ? null : cursor.getLong(offset + 28));
        entity.setPolicyKey(cursor.isNull(offset + 29) ? null : cursor.getLong(offset + 29));
        entity.setHostAuthKey(cursor.isNull(offset + 30) ? null : cursor.getLong(offset + 30));
        entity.setSmimeEnabled(cursor.isNull(offset + 31) ? null : cursor.getShort(offset + 31) != 0);
        entity.setEncryptionEnabled(cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0);
        entity.setSignatureEnabled(cursor.isNull(offset + 33) ? null : cursor.getShort(offset + 33) != 0);
        entity.setPrivateKeyAlias(cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34));
        entity.setPrivateCertAlias(cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35));
        entity.setProvisionStatus(cursor.isNull(offset + 36) ? null : cursor.getInt(offset + 36));
        entity.setShowInUnitedInbox(cursor.isNull(offset + 37) ? null : cursor.getShort(offset + 37) != 0);
        entity.setSyncTask(cursor.isNull(offset + 38) ? null : cursor.getShort(offset + 38) != 0);
        entity.setMaxAttachmentSize(cursor.isNull(offset + 39) ? null : cursor.getInt(offset + 39));
        entity.setSignatureAlgorithm(cursor.isNull(offset + 40) ? null : cursor.getInt(offset + 40));
        entity.setEncryptionAlgorithm(cursor.isNull(offset + 41) ? null : cursor.getInt(offset + 41));
        entity.setAutoSyncFrequencyConfig(cursor.isNull(offset + 42) ? null : cursor.getString(offset + 42));
        // This is the last column, offset + 43, matching ordinal 43. A new column would need its
        // setter call added here as well.
        entity.setFetchMessageTruncation(cursor.isNull(offset + 43) ? null : cursor.getInt(offset + 43));
    }

    /**
     * This checks for a key without consulting the database. An entity that carries an id that was
     * never inserted still reports true.
     */
    @Override
    public boolean hasKey(AccountMeta entity) {
        // This dereferences the entity directly, so it expects a non-null argument, unlike getKey,
        // which returns null for a null entity.
        return entity.getId() != null;
    }

    /**
     * Returning true declares that AccountMeta objects may be changed in place by this DAO, as
     * updateKeyAfterInsert and the in-place readEntity both do when they call setters.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
