/*
 * Maps PolicyMeta objects to rows of the SQLite "Policy" table and back, for use by greenDAO's
 * AbstractDao base class. The Properties list, the CREATE TABLE column list, both bindValues
 * methods and both cursor readers share one column order: column i is Property ordinal i, is bound
 * at statement index i + 1 and is read at cursor position offset + i. Writes go through
 * bindValues, which leaves null fields as SQL NULL and stores Boolean fields as 1 or 0; reads turn
 * NULL back into null and any nonzero flag into true. After an insert, the row id SQLite assigns
 * is copied into the entity's id, which getKey and hasKey then report.
 */
package com.eldaren.email.model.meta;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.Property;

/**
 * Keyed by a Long that lives in the "_id" column. Every per-column method below depends on the
 * same fixed order of 50 columns, so adding, removing or moving a field means editing Properties,
 * createTable, both bindValues overloads, readPolicyMeta and the setter-based readEntity together,
 * or values land in the wrong columns.
 */
public class PolicyMetaDao extends org.greenrobot.greendao.AbstractDao<PolicyMeta, Long> {

   /**
    * Must match the quoted table name written out literally in createTable and dropTable; renaming
    * one without the others makes the DDL and the rest of the DAO refer to different tables.
    */
   public static final String TABLENAME = "Policy";


    /**
     * Describes each column for greenDAO queries: ordinal, Java type, entity property name,
     * whether it is the primary key, and SQL column name. The ordinal is the column's position in
     * createTable and the offset used when reading a cursor, so ordinals must stay 0..49 with no
     * gaps or repeats.
     */
    public static class Properties {
        /**
         * The only entry flagged as primary key (fourth argument true). Its column is "_id", the
         * name Android cursor adapters conventionally expect for a row id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SecuritySyncKey = new Property(1, String.class, "securitySyncKey", false, "SECURITY_SYNC_KEY");
        /**
         * Integer-typed settings like this one are stored with bindLong and read back with getInt,
         * so values written through this DAO always fit in an int.
         */
        public final static Property PasswordMode = new Property(2, Integer.class, "passwordMode", false, "PASSWORD_MODE");
        /**
         * Boolean-typed settings map to an INTEGER column holding 1 for true and 0 for false; the
         * readers treat any nonzero stored value as true.
         */
        public final static Property DevicePasswordEnabled = new Property(3, Boolean.class, "devicePasswordEnabled", false, "DEVICE_PASSWORD_ENABLED");
        public final static Property PasswordMinLength = new Property(4, Integer.class, "passwordMinLength", false, "PASSWORD_MIN_LENGTH");
        public final static Property PasswordExpirationDays = new Property(5, Integer.class, "passwordExpirationDays", false, "PASSWORD_EXPIRATION_DAYS");
        public final static Property PasswordHistory = new Property(6, Integer.class, "passwordHistory", false, "PASSWORD_HISTORY");
        public final static Property PasswordComplexChars = new Property(7, Integer.class, "passwordComplexChars", false, "PASSWORD_COMPLEX_CHARS");
        public final static Property PasswordMaxFails = new Property(8, Integer.class, "passwordMaxFails", false, "PASSWORD_MAX_FAILS");
        public final static Property MaxScreenLockTime = new Property(9, Integer.class, "maxScreenLockTime", false, "MAX_SCREEN_LOCK_TIME");
        public final static Property RequireRemoteWipe = new Property(10, Boolean.class, "requireRemoteWipe", false, "REQUIRE_REMOTE_WIPE");
        public final static Property RequireEncryption = new Property(11, Boolean.class, "requireEncryption", false, "REQUIRE_ENCRYPTION");
        public final static Property RequireEncryptionExternal = new Property(12, Boolean.class, "requireEncryptionExternal", false, "REQUIRE_ENCRYPTION_EXTERNAL");
        public final static Property RequireManualSyncRoaming = new Property(13, Boolean.class, "requireManualSyncRoaming", false, "REQUIRE_MANUAL_SYNC_ROAMING");
        public final static Property DontAllowCamera = new Property(14, Boolean.class, "dontAllowCamera", false, "DONT_ALLOW_CAMERA");
        public final static Property DontAllowAttachments = new Property(15, Boolean.class, "dontAllowAttachments", false, "DONT_ALLOW_ATTACHMENTS");
        public final static Property DontAllowHtml = new Property(16, Boolean.class, "dontAllowHtml", false, "DONT_ALLOW_HTML");
        /**
         * Typed Integer, not Boolean, even though most neighbouring allow settings are Boolean, so
         * its full numeric value is stored and read back instead of being folded to 1 or 0.
         */
        public final static Property AllowBluetooth = new Property(17, Integer.class, "allowBluetooth", false, "ALLOW_BLUETOOTH");
        public final static Property AllowBrowser = new Property(18, Boolean.class, "allowBrowser", false, "ALLOW_BROWSER");
        public final static Property AllowConsumerEmail = new Property(19, Boolean.class, "allowConsumerEmail", false, "ALLOW_CONSUMER_EMAIL");
        public final static Property AllowDesktopSync = new Property(20, Boolean.class, "allowDesktopSync", false, "ALLOW_DESKTOP_SYNC");
        public final static Property AllowInternetSharing = new Property(21, Boolean.class, "allowInternetSharing", false, "ALLOW_INTERNET_SHARING");
        public final static Property AllowIrDA = new Property(22, Boolean.class, "allowIrDA", false, "ALLOW_IR_DA");
        public final static Property AllowPopImapEmail = new Property(23, Boolean.class, "allowPopImapEmail", false, "ALLOW_POP_IMAP_EMAIL");
        public final static Property AllowRemoteDesktop = new Property(24, Boolean.class, "allowRemoteDesktop", false, "ALLOW_REMOTE_DESKTOP");
        public final static Property AllowSimpleDevicePassword = new Property(25, Boolean.class, "allowSimpleDevicePassword", false, "ALLOW_SIMPLE_DEVICE_PASSWORD");
        /**
         * Also an Integer, so it keeps its numeric value rather than being treated as a flag.
         */
        public final static Property AllowSmimeAlgorithmNegotiation = new Property(26, Integer.class, "allowSmimeAlgorithmNegotiation", false, "ALLOW_SMIME_ALGORITHM_NEGOTIATION");
        public final static Property AllowSmimeSoftCerts = new Property(27, Boolean.class, "allowSmimeSoftCerts", false, "ALLOW_SMIME_SOFT_CERTS");
        public final static Property AllowStorageCard = new Property(28, Boolean.class, "allowStorageCard", false, "ALLOW_STORAGE_CARD");
        public final static Property AllowTextMessage = new Property(29, Boolean.class, "allowTextMessage", false, "ALLOW_TEXT_MESSAGE");
        public final static Property AllowUnsignedApplications = new Property(30, Boolean.class, "allowUnsignedApplications", false, "ALLOW_UNSIGNED_APPLICATIONS");
        public final static Property AllowUnsignedInstallationPackages = new Property(31, Boolean.class, "allowUnsignedInstallationPackages", false, "ALLOW_UNSIGNED_INSTALLATION_PACKAGES");
        public final static Property AllowWifi = new Property(32, Boolean.class, "allowWifi", false, "ALLOW_WIFI");
        public final static Property AlphanumericPassword = new Property(33, Boolean.class, "alphanumericPassword", false, "ALPHANUMERIC_PASSWORD");
        /**
         * String-typed settings map to TEXT columns; an empty string is stored as an empty string
         * and stays distinct from NULL, because the readers test isNull before calling getString.
         */
        public final static Property ApprovedApplicationList = new Property(34, String.class, "approvedApplicationList", false, "APPROVED_APPLICATION_LIST");
        public final static Property MaxAttachmentSize = new Property(35, Integer.class, "maxAttachmentSize", false, "MAX_ATTACHMENT_SIZE");
        public final static Property MaxTextTruncationSize = new Property(36, Integer.class, "maxTextTruncationSize", false, "MAX_TEXT_TRUNCATION_SIZE");
        public final static Property MaxHtmlTruncationSize = new Property(37, Integer.class, "maxHtmlTruncationSize", false, "MAX_HTML_TRUNCATION_SIZE");
        public final static Property MaxEmailLookback = new Property(38, Integer.class, "maxEmailLookback", false, "MAX_EMAIL_LOOKBACK");
        public final static Property MaxCalendarLookback = new Property(39, Integer.class, "maxCalendarLookback", false, "MAX_CALENDAR_LOOKBACK");
        public final static Property PasswordRecoveryEnabled = new Property(40, Boolean.class, "passwordRecoveryEnabled", false, "PASSWORD_RECOVERY_ENABLED");
        public final static Property RequireEncryptedSmimeMessages = new Property(41, Boolean.class, "requireEncryptedSmimeMessages", false, "REQUIRE_ENCRYPTED_SMIME_MESSAGES");
        public final static Property RequireEncryptionSmimeAlgorithm = new Property(42, Integer.class, "requireEncryptionSmimeAlgorithm", false, "REQUIRE_ENCRYPTION_SMIME_ALGORITHM");
        public final static Property RequireSignedSmimeAlgorithm = new Property(43, Integer.class, "requireSignedSmimeAlgorithm", false, "REQUIRE_SIGNED_SMIME_ALGORITHM");
        public final static Property RequireSignedSmimeMessages = new Property(44, Boolean.class, "requireSignedSmimeMessages", false, "REQUIRE_SIGNED_SMIME_MESSAGES");
        public final static Property RequireStorageCardEncryption = new Property(45, Boolean.class, "requireStorageCardEncryption", false, "REQUIRE_STORAGE_CARD_ENCRYPTION");
        public final static Property UnapprovedInRomApplicationList = new Property(46, String.class, "unapprovedInRomApplicationList", false, "UNAPPROVED_IN_ROM_APPLICATION_LIST");
        public final static Property CodewordFrequency = new Property(47, Integer.class, "codewordFrequency", false, "CODEWORD_FREQUENCY");
        public final static Property ProtocolPoliciesEnforced = new Property(48, String.class, "protocolPoliciesEnforced", false, "PROTOCOL_POLICIES_ENFORCED");
        /**
         * Last ordinal, 49, so the table has 50 columns and the highest statement bind index is
         * 50.
         */
        public final static Property ProtocolPoliciesUnsupported = new Property(49, String.class, "protocolPoliciesUnsupported", false, "PROTOCOL_POLICIES_UNSUPPORTED");
    }


    /**
     * The config carries the table and property metadata greenDAO uses to build its statements;
     * the session is passed on to the base class unchanged.
     */
    public PolicyMetaDao(org.greenrobot.greendao.internal.DaoConfig config, MetaDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // Choosing "IF NOT EXISTS " makes the call harmless when the table already exists; with
        // false, a second call fails because the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here fixes the physical layout the readers rely on: for example
        // ALLOW_BLUETOOTH is the 18th column, so readers fetch it at offset + 17 and writers bind
        // it at index 18. AUTOINCREMENT on "_id" means SQLite hands out a new id larger than any
        // id the table has used when "_id" is inserted as NULL, and does not reuse ids of deleted
        // rows.
        db.execSQL("CREATE TABLE " + constraint + "\"Policy\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SECURITY_SYNC_KEY\" TEXT," + // 1: securitySyncKey
                "\"PASSWORD_MODE\" INTEGER," + // 2: passwordMode
                "\"DEVICE_PASSWORD_ENABLED\" INTEGER," + // 3: devicePasswordEnabled
                "\"PASSWORD_MIN_LENGTH\" INTEGER," + // 4: passwordMinLength
                "\"PASSWORD_EXPIRATION_DAYS\" INTEGER," + // 5: passwordExpirationDays
                "\"PASSWORD_HISTORY\" INTEGER," + // 6: passwordHistory
                "\"PASSWORD_COMPLEX_CHARS\" INTEGER," + // 7: passwordComplexChars
                "\"PASSWORD_MAX_FAILS\" INTEGER," + // 8: passwordMaxFails
                "\"MAX_SCREEN_LOCK_TIME\" INTEGER," + // 9: maxScreenLockTime
                "\"REQUIRE_REMOTE_WIPE\" INTEGER," + // 10: requireRemoteWipe
                "\"REQUIRE_ENCRYPTION\" INTEGER," + // 11: requireEncryption
                "\"REQUIRE_ENCRYPTION_EXTERNAL\" INTEGER," + // 12: requireEncryptionExternal
                "\"REQUIRE_MANUAL_SYNC_ROAMING\" INTEGER," + // 13: requireManualSyncRoaming
                "\"DONT_ALLOW_CAMERA\" INTEGER," + // 14: dontAllowCamera
                "\"DONT_ALLOW_ATTACHMENTS\" INTEGER," + // 15: dontAllowAttachments
                "\"DONT_ALLOW_HTML\" INTEGER," + // 16: dontAllowHtml
                "\"ALLOW_BLUETOOTH\" INTEGER," + // 17: allowBluetooth
                "\"ALLOW_BROWSER\" INTEGER," + // 18: allowBrowser
                "\"ALLOW_CONSUMER_EMAIL\" INTEGER," + // 19: allowConsumerEmail
                "\"ALLOW_DESKTOP_SYNC\" INTEGER," + // 20: allowDesktopSync
                "\"ALLOW_INTERNET_SHARING\" INTEGER," + // 21: allowInternetSharing
                "\"ALLOW_IR_DA\" INTEGER," + // 22: allowIrDA
                "\"ALLOW_POP_IMAP_EMAIL\" INTEGER," + // 23: allowPopImapEmail
                "\"ALLOW_REMOTE_DESKTOP\" INTEGER," + // 24: allowRemoteDesktop
                "\"ALLOW_SIMPLE_DEVICE_PASSWORD\" INTEGER," + // 25: allowSimpleDevicePassword
                "\"ALLOW_SMIME_ALGORITHM_NEGOTIATION\" INTEGER," + // 26: allowSmimeAlgorithmNegotiation
                "\"ALLOW_SMIME_SOFT_CERTS\" INTEGER," + // 27: allowSmimeSoftCerts
                "\"ALLOW_STORAGE_CARD\" INTEGER," + // 28: allowStorageCard
                "\"ALLOW_TEXT_MESSAGE\" INTEGER," + // 29: allowTextMessage
                "\"ALLOW_UNSIGNED_APPLICATIONS\" INTEGER," + // 30: allowUnsignedApplications
                "\"ALLOW_UNSIGNED_INSTALLATION_PACKAGES\" INTEGER," + // 31: allowUnsignedInstallationPackages
                "\"ALLOW_WIFI\" INTEGER," + // 32: allowWifi
                "\"ALPHANUMERIC_PASSWORD\" INTEGER," + // 33: alphanumericPassword
                "\"APPROVED_APPLICATION_LIST\" TEXT," + // 34: approvedApplicationList
                "\"MAX_ATTACHMENT_SIZE\" INTEGER," + // 35: maxAttachmentSize
                "\"MAX_TEXT_TRUNCATION_SIZE\" INTEGER," + // 36: maxTextTruncationSize
                "\"MAX_HTML_TRUNCATION_SIZE\" INTEGER," + // 37: maxHtmlTruncationSize
                "\"MAX_EMAIL_LOOKBACK\" INTEGER," + // 38: maxEmailLookback
                "\"MAX_CALENDAR_LOOKBACK\" INTEGER," + // 39: maxCalendarLookback
                "\"PASSWORD_RECOVERY_ENABLED\" INTEGER," + // 40: passwordRecoveryEnabled
                "\"REQUIRE_ENCRYPTED_SMIME_MESSAGES\" INTEGER," + // 41: requireEncryptedSmimeMessages
                "\"REQUIRE_ENCRYPTION_SMIME_ALGORITHM\" INTEGER," + // 42: requireEncryptionSmimeAlgorithm
                "\"REQUIRE_SIGNED_SMIME_ALGORITHM\" INTEGER," + // 43: requireSignedSmimeAlgorithm
                "\"REQUIRE_SIGNED_SMIME_MESSAGES\" INTEGER," + // 44: requireSignedSmimeMessages
                "\"REQUIRE_STORAGE_CARD_ENCRYPTION\" INTEGER," + // 45: requireStorageCardEncryption
                "\"UNAPPROVED_IN_ROM_APPLICATION_LIST\" TEXT," + // 46: unapprovedInRomApplicationList
                "\"CODEWORD_FREQUENCY\" INTEGER," + // 47: codewordFrequency
                "\"PROTOCOL_POLICIES_ENFORCED\" TEXT," + // 48: protocolPoliciesEnforced
                "\"PROTOCOL_POLICIES_UNSUPPORTED\" TEXT);"); // 49: protocolPoliciesUnsupported
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL fail; with true
        // the call does nothing in that case.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"Policy\"";
        // Dropping removes every stored policy row; createTable must be called again before the
        // DAO can read or write.
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, PolicyMeta entity) {
        // greenDAO reuses prepared statements across entities, so clearing first is what keeps a
        // null field as NULL: without it, an index skipped below would still hold the value bound
        // for the previous entity and that value would be written into this row.
        stmt.clearBindings();
 
        // A null id is left unbound, so "_id" is inserted as NULL and SQLite assigns the next
        // AUTOINCREMENT value; a non-null id is written as given, and a plain insert with an id
        // that already exists fails on the primary key.
        Long id = entity.getId();
        if (id != null) {
            // Statement indexes start at 1, so each field's index is its Property ordinal plus
            // one; here ordinal 0 goes to index 1.
            stmt.bindLong(1, id);
        }
 
        // Strings are bound as text only when non-null; a null string becomes SQL NULL through the
        // earlier clearBindings.
        String securitySyncKey = entity.getSecuritySyncKey();
        if (securitySyncKey != null) {
            stmt.bindString(2, securitySyncKey);
        }
 
        // The Integer is unboxed and widened to long, since the statement binds every whole number
        // as a 64-bit value; for example 4 is stored as 4.
        Integer passwordMode = entity.getPasswordMode();
        if (passwordMode != null) {
            stmt.bindLong(3, passwordMode);
        }
 
        // Stored as 1 for true and 0 for false; a null Boolean stays NULL, so the column can hold
        // three states that the readers restore as true, false or null.
        Boolean devicePasswordEnabled = entity.getDevicePasswordEnabled();
        if (devicePasswordEnabled != null) {
            stmt.bindLong(4, devicePasswordEnabled ? 1L: 0L);
        }
 
        Integer passwordMinLength = entity.getPasswordMinLength();
        if (passwordMinLength != null) {
            stmt.bindLong(5, passwordMinLength);
        }
 
        Integer passwordExpirationDays = entity.getPasswordExpirationDays();
        if (passwordExpirationDays != null) {
            stmt.bindLong(6, passwordExpirationDays);
        }
 
        Integer passwordHistory = entity.getPasswordHistory();
        if (passwordHistory != null) {
            stmt.bindLong(7, passwordHistory);
        }
 
        Integer passwordComplexChars = entity.getPasswordComplexChars();
        if (passwordComplexChars != null) {
            stmt.bindLong(8, passwordComplexChars);
        }
 
        Integer passwordMaxFails = entity.getPasswordMaxFails();
        if (passwordMaxFails != null) {
            stmt.bindLong(9, passwordMaxFails);
        }
 
        Integer maxScreenLockTime = entity.getMaxScreenLockTime();
        if (maxScreenLockTime != null) {
            stmt.bindLong(10, maxScreenLockTime);
        }
 
        Boolean requireRemoteWipe = entity.getRequireRemoteWipe();
        if (requireRemoteWipe != null) {
            stmt.bindLong(11, requireRemoteWipe ? 1L: 0L);
        }
 
        Boolean requireEncryption = entity.getRequireEncryption();
        if (requireEncryption != null) {
            stmt.bindLong(12, requireEncryption ? 1L: 0L);
        }
 
        Boolean requireEncryptionExternal = entity.getRequireEncryptionExternal();
        if (requireEncryptionExternal != null) {
            stmt.bindLong(13, requireEncryptionExternal ? 1L: 0L);
        }
 
        Boolean requireManualSyncRoaming = entity.getRequireManualSyncRoaming();
        if (requireManualSyncRoaming != null) {
            stmt.bindLong(14, requireManualSyncRoaming ? 1L: 0L);
        }
 
        Boolean dontAllowCamera = entity.getDontAllowCamera();
        if (dontAllowCamera != null) {
            stmt.bindLong(15, dontAllowCamera ? 1L: 0L);
        }
 
        Boolean dontAllowAttachments = entity.getDontAllowAttachments();
        if (dontAllowAttachments != null) {
            stmt.bindLong(16, dontAllowAttachments ? 1L: 0L);
        }
 
        Boolean dontAllowHtml = entity.getDontAllowHtml();
        if (dontAllowHtml != null) {
            stmt.bindLong(17, dontAllowHtml ? 1L: 0L);
        }
 
        // Unlike the flags on either side, this Integer is bound with its own value, so a stored 2
        // reads back as 2 rather than true.
        Integer allowBluetooth = entity.getAllowBluetooth();
        if (allowBluetooth != null) {
            stmt.bindLong(18, allowBluetooth);
        }
 
        Boolean allowBrowser = entity.getAllowBrowser();
        if (allowBrowser != null) {
            stmt.bindLong(19, allowBrowser ? 1L: 0L);
        }
 
        Boolean allowConsumerEmail = entity.getAllowConsumerEmail();
        if (allowConsumerEmail != null) {
            stmt.bindLong(20, allowConsumerEmail ? 1L: 0L);
        }
 
        Boolean allowDesktopSync = entity.getAllowDesktopSync();
        if (allowDesktopSync != null) {
            stmt.bindLong(21, allowDesktopSync ? 1L: 0L);
        }
 
        Boolean allowInternetSharing = entity.getAllowInternetSharing();
        if (allowInternetSharing != null) {
            stmt.bindLong(22, allowInternetSharing ? 1L: 0L);
        }
 
        Boolean allowIrDA = entity.getAllowIrDA();
        if (allowIrDA != null) {
            stmt.bindLong(23, allowIrDA ? 1L: 0L);
        }
 
        Boolean allowPopImapEmail = entity.getAllowPopImapEmail();
        if (allowPopImapEmail != null) {
            stmt.bindLong(24, allowPopImapEmail ? 1L: 0L);
        }
 
        Boolean allowRemoteDesktop = entity.getAllowRemoteDesktop();
        if (allowRemoteDesktop != null) {
            stmt.bindLong(25, allowRemoteDesktop ? 1L: 0L);
        }
 
        Boolean allowSimpleDevicePassword = entity.getAllowSimpleDevicePassword();
        if (allowSimpleDevicePassword != null) {
            stmt.bindLong(26, allowSimpleDevicePassword ? 1L: 0L);
        }
 
        // Another Integer in the middle of Boolean flags; it is bound as a number, and the readers
        // must keep using getInt at position 26 for it.
        Integer allowSmimeAlgorithmNegotiation = entity.getAllowSmimeAlgorithmNegotiation();
        if (allowSmimeAlgorithmNegotiation != null) {
            stmt.bindLong(27, allowSmimeAlgorithmNegotiation);
        }
 
        Boolean allowSmimeSoftCerts = entity.getAllowSmimeSoftCerts();
        if (allowSmimeSoftCerts != null) {
            stmt.bindLong(28, allowSmimeSoftCerts ? 1L: 0L);
        }
 
        Boolean allowStorageCard = entity.getAllowStorageCard();
        if (allowStorageCard != null) {
            stmt.bindLong(29, allowStorageCard ? 1L: 0L);
        }
 
        Boolean allowTextMessage = entity.getAllowTextMessage();
        if (allowTextMessage != null) {
            stmt.bindLong(30, allowTextMessage ? 1L: 0L);
        }
 
        Boolean allowUnsignedApplications = entity.getAllowUnsignedApplications();
        if (allowUnsignedApplications != null) {
            stmt.bindLong(31, allowUnsignedApplications ? 1L: 0L);
        }
 
        Boolean allowUnsignedInstallationPackages = entity.getAllowUnsignedInstallationPackages();
        if (allowUnsignedInstallationPackages != null) {
            stmt.bindLong(32, allowUnsignedInstallationPackages ? 1L: 0L);
        }
 
        Boolean allowWifi = entity.getAllowWifi();
        if (allowWifi != null) {
            stmt.bindLong(33, allowWifi ? 1L: 0L);
        }
 
        Boolean alphanumericPassword = entity.getAlphanumericPassword();
        if (alphanumericPassword != null) {
            stmt.bindLong(34, alphanumericPassword ? 1L: 0L);
        }
 
        // Index 35 is ordinal 34 plus one; the list is stored as one opaque text value with no
        // splitting or checking here.
        String approvedApplicationList = entity.getApprovedApplicationList();
        if (approvedApplicationList != null) {
            stmt.bindString(35, approvedApplicationList);
        }
 
        Integer maxAttachmentSize = entity.getMaxAttachmentSize();
        if (maxAttachmentSize != null) {
            stmt.bindLong(36, maxAttachmentSize);
        }
 
        Integer maxTextTruncationSize = entity.getMaxTextTruncationSize();
        if (maxTextTruncationSize != null) {
            stmt.bindLong(37, maxTextTruncationSize);
        }
 
        Integer maxHtmlTruncationSize = entity.getMaxHtmlTruncationSize();
        if (maxHtmlTruncationSize != null) {
            stmt.bindLong(38, maxHtmlTruncationSize);
        }
 
        Integer maxEmailLookback = entity.getMaxEmailLookback();
        if (maxEmailLookback != null) {
            stmt.bindLong(39, maxEmailLookback);
        }
 
        Integer maxCalendarLookback = entity.getMaxCalendarLookback();
        if (maxCalendarLookback != null) {
            stmt.bindLong(40, maxCalendarLookback);
        }
 
        Boolean passwordRecoveryEnabled = entity.getPasswordRecoveryEnabled();
        if (passwordRecoveryEnabled != null) {
            stmt.bindLong(41, passwordRecoveryEnabled ? 1L: 0L);
        }
 
        Boolean requireEncryptedSmimeMessages = entity.getRequireEncryptedSmimeMessages();
        if (requireEncryptedSmimeMessages != null) {
            stmt.bindLong(42, requireEncryptedSmimeMessages ? 1L: 0L);
        }
 
        Integer requireEncryptionSmimeAlgorithm = entity.getRequireEncryptionSmimeAlgorithm();
        if (requireEncryptionSmimeAlgorithm != null) {
            stmt.bindLong(43, requireEncryptionSmimeAlgorithm);
        }
 
        Integer requireSignedSmimeAlgorithm = entity.getRequireSignedSmimeAlgorithm();
        if (requireSignedSmimeAlgorithm != null) {
            stmt.bindLong(44, requireSignedSmimeAlgorithm);
        }
 
        Boolean requireSignedSmimeMessages = entity.getRequireSignedSmimeMessages();
        if (requireSignedSmimeMessages != null) {
            stmt.bindLong(45, requireSignedSmimeMessages ? 1L: 0L);
        }
 
        Boolean requireStorageCardEncryption = entity.getRequireStorageCardEncryption();
        if (requireStorageCardEncryption != null) {
            stmt.bindLong(46, requireStorageCardEncryption ? 1L: 0L);
        }
 
        String unapprovedInRomApplicationList = entity.getUnapprovedInRomApplicationList();
        if (unapprovedInRomApplicationList != null) {
            stmt.bindString(47, unapprovedInRomApplicationList);
        }
 
        // Ordinal 47, bound at index 48, read back with getInt.
        Integer codewordFrequency = entity.getCodewordFrequency();
        if (codewordFrequency != null) {
            stmt.bindLong(48, codewordFrequency);
        }
 
        String protocolPoliciesEnforced = entity.getProtocolPoliciesEnforced();
        if (protocolPoliciesEnforced != null) {
            stmt.bindString(49, protocolPoliciesEnforced);
        }
 
        // Index 50 is the last placeholder; a statement built for fewer columns would reject this
        // bind, so the column count here and in the table must match.
        String protocolPoliciesUnsupported = entity.getProtocolPoliciesUnsupported();
        if (protocolPoliciesUnsupported != null) {
            stmt.bindString(50, protocolPoliciesUnsupported);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, PolicyMeta entity) {
        // Same binding rules and indexes as the overload above, for the Android SQLiteStatement
        // type instead of greenDAO's Database statement wrapper; the two must be kept identical,
        // or rows written along one path differ from rows written along the other.
        stmt.clearBindings();
 
        // The id handling matches the other overload: null leaves "_id" unbound so SQLite assigns
        // it on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String securitySyncKey = entity.getSecuritySyncKey();
        if (securitySyncKey != null) {
            stmt.bindString(2, securitySyncKey);
        }
 
        Integer passwordMode = entity.getPasswordMode();
        if (passwordMode != null) {
            stmt.bindLong(3, passwordMode);
        }
 
        Boolean devicePasswordEnabled = entity.getDevicePasswordEnabled();
        if (devicePasswordEnabled != null) {
            stmt.bindLong(4, devicePasswordEnabled ? 1L: 0L);
        }
 
        Integer passwordMinLength = entity.getPasswordMinLength();
        if (passwordMinLength != null) {
            stmt.bindLong(5, passwordMinLength);
        }
 
        Integer passwordExpirationDays = entity.getPasswordExpirationDays();
        if (passwordExpirationDays != null) {
            stmt.bindLong(6, passwordExpirationDays);
        }
 
        Integer passwordHistory = entity.getPasswordHistory();
        if (passwordHistory != null) {
            stmt.bindLong(7, passwordHistory);
        }
 
        Integer passwordComplexChars = entity.getPasswordComplexChars();
        if (passwordComplexChars != null) {
            stmt.bindLong(8, passwordComplexChars);
        }
 
        Integer passwordMaxFails = entity.getPasswordMaxFails();
        if (passwordMaxFails != null) {
            stmt.bindLong(9, passwordMaxFails);
        }
 
        Integer maxScreenLockTime = entity.getMaxScreenLockTime();
        if (maxScreenLockTime != null) {
            stmt.bindLong(10, maxScreenLockTime);
        }
 
        Boolean requireRemoteWipe = entity.getRequireRemoteWipe();
        if (requireRemoteWipe != null) {
            stmt.bindLong(11, requireRemoteWipe ? 1L: 0L);
        }
 
        Boolean requireEncryption = entity.getRequireEncryption();
        if (requireEncryption != null) {
            stmt.bindLong(12, requireEncryption ? 1L: 0L);
        }
 
        Boolean requireEncryptionExternal = entity.getRequireEncryptionExternal();
        if (requireEncryptionExternal != null) {
            stmt.bindLong(13, requireEncryptionExternal ? 1L: 0L);
        }
 
        Boolean requireManualSyncRoaming = entity.getRequireManualSyncRoaming();
        if (requireManualSyncRoaming != null) {
            stmt.bindLong(14, requireManualSyncRoaming ? 1L: 0L);
        }
 
        Boolean dontAllowCamera = entity.getDontAllowCamera();
        if (dontAllowCamera != null) {
            stmt.bindLong(15, dontAllowCamera ? 1L: 0L);
        }
 
        Boolean dontAllowAttachments = entity.getDontAllowAttachments();
        if (dontAllowAttachments != null) {
            stmt.bindLong(16, dontAllowAttachments ? 1L: 0L);
        }
 
        Boolean dontAllowHtml = entity.getDontAllowHtml();
        if (dontAllowHtml != null) {
            stmt.bindLong(17, dontAllowHtml ? 1L: 0L);
        }
 
        // Integer, not flag: the numeric value is bound as is, exactly as in the other overload.
        Integer allowBluetooth = entity.getAllowBluetooth();
        if (allowBluetooth != null) {
            stmt.bindLong(18, allowBluetooth);
        }
 
        Boolean allowBrowser = entity.getAllowBrowser();
        if (allowBrowser != null) {
            stmt.bindLong(19, allowBrowser ? 1L: 0L);
        }
 
        Boolean allowConsumerEmail = entity.getAllowConsumerEmail();
        if (allowConsumerEmail != null) {
            stmt.bindLong(20, allowConsumerEmail ? 1L: 0L);
        }
 
        Boolean allowDesktopSync = entity.getAllowDesktopSync();
        if (allowDesktopSync != null) {
            stmt.bindLong(21, allowDesktopSync ? 1L: 0L);
        }
 
        Boolean allowInternetSharing = entity.getAllowInternetSharing();
        if (allowInternetSharing != null) {
            stmt.bindLong(22, allowInternetSharing ? 1L: 0L);
        }
 
        Boolean allowIrDA = entity.getAllowIrDA();
        if (allowIrDA != null) {
            stmt.bindLong(23, allowIrDA ? 1L: 0L);
        }
 
        Boolean allowPopImapEmail = entity.getAllowPopImapEmail();
        if (allowPopImapEmail != null) {
            stmt.bindLong(24, allowPopImapEmail ? 1L: 0L);
        }
 
        Boolean allowRemoteDesktop = entity.getAllowRemoteDesktop();
        if (allowRemoteDesktop != null) {
            stmt.bindLong(25, allowRemoteDesktop ? 1L: 0L);
        }
 
        Boolean allowSimpleDevicePassword = entity.getAllowSimpleDevicePassword();
        if (allowSimpleDevicePassword != null) {
            stmt.bindLong(26, allowSimpleDevicePassword ? 1L: 0L);
        }
 
        Integer allowSmimeAlgorithmNegotiation = entity.getAllowSmimeAlgorithmNegotiation();
        if (allowSmimeAlgorithmNegotiation != null) {
            stmt.bindLong(27, allowSmimeAlgorithmNegotiation);
        }
 
        Boolean allowSmimeSoftCerts = entity.getAllowSmimeSoftCerts();
        if (allowSmimeSoftCerts != null) {
            stmt.bindLong(28, allowSmimeSoftCerts ? 1L: 0L);
        }
 
        Boolean allowStorageCard = entity.getAllowStorageCard();
        if (allowStorageCard != null) {
            stmt.bindLong(29, allowStorageCard ? 1L: 0L);
        }
 
        Boolean allowTextMessage = entity.getAllowTextMessage();
        if (allowTextMessage != null) {
            stmt.bindLong(30, allowTextMessage ? 1L: 0L);
        }
 
        Boolean allowUnsignedApplications = entity.getAllowUnsignedApplications();
        if (allowUnsignedApplications != null) {
            stmt.bindLong(31, allowUnsignedApplications ? 1L: 0L);
        }
 
        Boolean allowUnsignedInstallationPackages = entity.getAllowUnsignedInstallationPackages();
        if (allowUnsignedInstallationPackages != null) {
            stmt.bindLong(32, allowUnsignedInstallationPackages ? 1L: 0L);
        }
 
        Boolean allowWifi = entity.getAllowWifi();
        if (allowWifi != null) {
            stmt.bindLong(33, allowWifi ? 1L: 0L);
        }
 
        Boolean alphanumericPassword = entity.getAlphanumericPassword();
        if (alphanumericPassword != null) {
            stmt.bindLong(34, alphanumericPassword ? 1L: 0L);
        }
 
        String approvedApplicationList = entity.getApprovedApplicationList();
        if (approvedApplicationList != null) {
            stmt.bindString(35, approvedApplicationList);
        }
 
        Integer maxAttachmentSize = entity.getMaxAttachmentSize();
        if (maxAttachmentSize != null) {
            stmt.bindLong(36, maxAttachmentSize);
        }
 
        Integer maxTextTruncationSize = entity.getMaxTextTruncationSize();
        if (maxTextTruncationSize != null) {
            stmt.bindLong(37, maxTextTruncationSize);
        }
 
        Integer maxHtmlTruncationSize = entity.getMaxHtmlTruncationSize();
        if (maxHtmlTruncationSize != null) {
            stmt.bindLong(38, maxHtmlTruncationSize);
        }
 
        Integer maxEmailLookback = entity.getMaxEmailLookback();
        if (maxEmailLookback != null) {
            stmt.bindLong(39, maxEmailLookback);
        }
 
        Integer maxCalendarLookback = entity.getMaxCalendarLookback();
        if (maxCalendarLookback != null) {
            stmt.bindLong(40, maxCalendarLookback);
        }
 
        Boolean passwordRecoveryEnabled = entity.getPasswordRecoveryEnabled();
        if (passwordRecoveryEnabled != null) {
            stmt.bindLong(41, passwordRecoveryEnabled ? 1L: 0L);
        }
 
        Boolean requireEncryptedSmimeMessages = entity.getRequireEncryptedSmimeMessages();
        if (requireEncryptedSmimeMessages != null) {
            stmt.bindLong(42, requireEncryptedSmimeMessages ? 1L: 0L);
        }
 
        Integer requireEncryptionSmimeAlgorithm = entity.getRequireEncryptionSmimeAlgorithm();
        if (requireEncryptionSmimeAlgorithm != null) {
            stmt.bindLong(43, requireEncryptionSmimeAlgorithm);
        }
 
        Integer requireSignedSmimeAlgorithm = entity.getRequireSignedSmimeAlgorithm();
        if (requireSignedSmimeAlgorithm != null) {
            stmt.bindLong(44, requireSignedSmimeAlgorithm);
        }
 
        Boolean requireSignedSmimeMessages = entity.getRequireSignedSmimeMessages();
        if (requireSignedSmimeMessages != null) {
            stmt.bindLong(45, requireSignedSmimeMessages ? 1L: 0L);
        }
 
        Boolean requireStorageCardEncryption = entity.getRequireStorageCardEncryption();
        if (requireStorageCardEncryption != null) {
            stmt.bindLong(46, requireStorageCardEncryption ? 1L: 0L);
        }
 
        String unapprovedInRomApplicationList = entity.getUnapprovedInRomApplicationList();
        if (unapprovedInRomApplicationList != null) {
            stmt.bindString(47, unapprovedInRomApplicationList);
        }
 
        Integer codewordFrequency = entity.getCodewordFrequency();
        if (codewordFrequency != null) {
            stmt.bindLong(48, codewordFrequency);
        }
 
        // Ordinal 48 at index 49, bound only when non-null.
        String protocolPoliciesEnforced = entity.getProtocolPoliciesEnforced();
        if (protocolPoliciesEnforced != null) {
            stmt.bindString(49, protocolPoliciesEnforced);
        }
 
        // Final bind at index 50, matching the last column in createTable.
        String protocolPoliciesUnsupported = entity.getProtocolPoliciesUnsupported();
        if (protocolPoliciesUnsupported != null) {
            stmt.bindString(50, protocolPoliciesUnsupported);
        }
    }

    /**
     * greenDAO calls this to get the primary key from a result row; offset is where this table's
     * columns start in the cursor, which is non-zero when the row holds other columns first.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Delegates to readLongKey, which reads position offset + 0, where "_id" sits in the
        // column order.
        return readLongKey(cursor, offset);
    }
    
    /**
     * Builds a fresh entity for each row; the base class uses this when loading query results.
     */
    @Override
    public PolicyMeta readEntity(Cursor cursor, int offset) {
        // All work is in readPolicyMeta, which reads every column starting at the given offset.
        PolicyMeta entity = readPolicyMeta(cursor, offset);
         return entity;
    }

    /**
     * Returns null when "_id" is NULL in the cursor, rather than the 0 that getLong would report
     * for NULL.
     */
    public Long readLongKey(Cursor cursor, int offset) {
        // For example, with offset 3 the key comes from cursor column 3; with offset 0 from column
        // 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Reads the 50 columns in table order and passes them to the PolicyMeta constructor, whose
     * parameter order must match this list. Each column is first tested with isNull so SQL NULL
     * becomes a Java null instead of 0, false or an empty value.
     */
    public PolicyMeta readPolicyMeta(Cursor cursor, int offset) {
        // Flags are read with getShort and compared with 0, so a stored 1 gives true, 0 gives
        // false, and any other nonzero value, for example 5, also gives true. Integer settings use
        // getInt and text uses getString, matching how bindValues stored them.
        PolicyMeta entity = new PolicyMeta(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // securitySyncKey
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // passwordMode
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // devicePasswordEnabled
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // passwordMinLength
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // passwordExpirationDays
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // passwordHistory
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // passwordComplexChars
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // passwordMaxFails
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // maxScreenLockTime
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // requireRemoteWipe
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // requireEncryption
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0, // requireEncryptionExternal
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0, // requireManualSyncRoaming
            cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0, // dontAllowCamera
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0, // dontAllowAttachments
            cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0, // dontAllowHtml
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // allowBluetooth
            cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0, // allowBrowser
            cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0, // allowConsumerEmail
            cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0, // allowDesktopSync
            cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0, // allowInternetSharing
            cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0, // allowIrDA
            cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0, // allowPopImapEmail
            cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0, // allowRemoteDesktop
            cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0, // allowSimpleDevicePassword
            cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26), // allowSmimeAlgorithmNegotiation
            cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0, // allowSmimeSoftCerts
            cursor.isNull(offset + 28) ? null : cursor.getShort(offset + 28) != 0, // allowStorageCard
            cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0, // allowTextMessage
            cursor.isNull(offset + 30) ? null : cursor.getShort(offset + 30) != 0, // allowUnsignedApplications
            cursor.isNull(offset + 31) ? null : cursor.getShort(offset + 31) != 0, // allowUnsignedInstallationPackages
            cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0, // allowWifi
            cursor.isNull(offset + 33) ? null : cursor.getShort(offset + 33) != 0, // alphanumericPassword
            cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34), // approvedApplicationList
            cursor.isNull(offset + 35) ? null : cursor.getInt(offset + 35), // maxAttachmentSize
            cursor.isNull(offset + 36) ? null : cursor.getInt(offset + 36), // maxTextTruncationSize
            cursor.isNull(offset + 37) ? null : cursor.getInt(offset + 37), // maxHtmlTruncationSize
            cursor.isNull(offset + 38) ? null : cursor.getInt(offset + 38), // maxEmailLookback
            cursor.isNull(offset + 39) ? null : cursor.getInt(offset + 39), // maxCalendarLookback
            cursor.isNull(offset + 40) ? null : cursor.getShort(offset + 40) != 0, // passwordRecoveryEnabled
            cursor.isNull(offset + 41) ? null : cursor.getShort(offset + 41) != 0, // requireEncryptedSmimeMessages
            cursor.isNull(offset + 42) ? null : cursor.getInt(offset + 42), // requireEncryptionSmimeAlgorithm
            cursor.isNull(offset + 43) ? null : cursor.getInt(offset + 43), // requireSignedSmimeAlgorithm
            cursor.isNull(offset + 44) ? null : cursor.getShort(offset + 44) != 0, // requireSignedSmimeMessages
            cursor.isNull(offset + 45) ? null : cursor.getShort(offset + 45) != 0, // requireStorageCardEncryption
            cursor.isNull(offset + 46) ? null : cursor.getString(offset + 46), // unapprovedInRomApplicationList
            cursor.isNull(offset + 47) ? null : cursor.getInt(offset + 47), // codewordFrequency
            cursor.isNull(offset + 48) ? null : cursor.getString(offset + 48), // protocolPoliciesEnforced
            cursor.isNull(offset + 49) ? null : cursor.getString(offset + 49) // protocolPoliciesUnsupported
        );
        // The entity is not attached to the session here; identity-scope handling is left to the
        // caller in the base class.
        return entity;
    }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(PolicyMeta entity, long rowId) {
        // Copies the row id SQLite assigned into the entity, so that an entity inserted with a
        // null id carries its new key afterwards; for example, if the new row got id 12, getId()
        // now returns 12.
        entity.setId(rowId);
        // The returned key is what the base class uses for the just-inserted entity.
        return rowId;
    }

    
    /** @inheritdoc */
    @Override
    public Long getKey(PolicyMeta entity) {
        // A null entity yields a null key instead of failing, so callers can pass a possibly
        // missing entity.
        if(entity != null) {
            return entity.getId();
        } else {
            // Also the result for an entity that has not been inserted yet and whose id is still
            // null.
            return null;
        }
    }

    /**
     * Refreshes an existing entity in place through its setters instead of building a new one, so
     * the object keeps its identity while every field is overwritten from the row, including nulls
     * for NULL columns.
     */
    @Override
    public void readEntity(Cursor cursor, PolicyMeta entity, int offset) {
        // Uses the same positions and conversions as readPolicyMeta; a change to the column layout
        // must be made in both readers.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSecuritySyncKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPasswordMode(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        // Same flag rule as the constructor path: NULL gives null, 0 gives false, any other value
        // gives true.
        entity.setDevicePasswordEnabled(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setPasswordMinLength(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setPasswordExpirationDays(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setPasswordHistory(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setPasswordComplexChars(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setPasswordMaxFails(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setMaxScreenLockTime(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setRequireRemoteWipe(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setRequireEncryption(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setRequireEncryptionExternal(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setRequireManualSyncRoaming(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setDontAllowCamera(cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0);
        entity.setDontAllowAttachments(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
        entity.setDontAllowHtml(cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0);
        // Read as a number, matching how both bindValues overloads store this field.
        entity.setAllowBluetooth(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setAllowBrowser(cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0);
        entity.setAllowConsumerEmail(cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0);
        entity.setAllowDesktopSync(cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0);
        entity.setAllowInternetSharing(cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0);
        entity.setAllowIrDA(cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0);
        entity.setAllowPopImapEmail(cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0);
        entity.setAllowRemoteDesktop(cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0);
        entity.setAllowSimpleDevicePassword(cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0);
        entity.setAllowSmimeAlgorithmNegotiation(cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26));
        entity.setAllowSmimeSoftCerts(cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0);
        entity.setAllowStorageCard(cursor.isNull(offset + 28) ? null : cursor.getShort(offset + 28) != 0);
        entity.setAllowTextMessage(cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0);
        entity.setAllowUnsignedApplications(cursor.isNull(offset + 30) ? null : cursor.getShort(offset + 30) != 0);
        entity.setAllowUnsignedInstallationPackages(cursor.isNull(offset + 31) ? null : cursor.getShort(offset + 31) != 0);
        entity.setAllowWifi(cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0);
        entity.setAlphanumericPassword(cursor.isNull(offset + 33) ? null : cursor.getShort(offset + 33) != 0);
        // Text column at position offset + 34; NULL becomes null, an empty string stays an empty
        // string.
        entity.setApprovedApplicationList(cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34));
        entity.setMaxAttachmentSize(cursor.isNull(offset + 35) ? null : cursor.getInt(offset + 35));
        entity.setMaxTextTruncationSize(cursor.isNull(offset + 36) ? null : cursor.getInt(offset + 36));
        entity.setMaxHtmlTruncationSize(cursor.isNull(offset + 37) ? null : cursor.getInt(offset + 37));
        entity.setMaxEmailLookback(cursor.isNull(offset + 38) ? null : cursor.getInt(offset + 38));
        entity.setMaxCalendarLookback(cursor.isNull(offset + 39) ? null : cursor.getInt(offset + 39));
        entity.setPasswordRecoveryEnabled(cursor.isNull(offset + 40) ? null : cursor.getShort(offset + 40) != 0);
        entity.setRequireEncryptedSmimeMessages(cursor.isNull(offset + 41) ? null : cursor.getShort(offset + 41) != 0);
        entity.setRequireEncryptionSmimeAlgorithm(cursor.isNull(offset + 42) ? null : cursor.getInt(offset + 42));
        entity.setRequireSignedSmimeAlgorithm(cursor.isNull(offset + 43) ? null : cursor.getInt(offset + 43));
        entity.setRequireSignedSmimeMessages(cursor.isNull(offset + 44) ? null : cursor.getShort(offset + 44) != 0);
        entity.setRequireStorageCardEncryption(cursor.isNull(offset + 45) ? null : cursor.getShort(offset + 45) != 0);
        entity.setUnapprovedInRomApplicationList(cursor.isNull(offset + 46) ? null : cursor.getString(offset + 46));
        entity.setCodewordFrequency(cursor.isNull(offset + 47) ? null : cursor.getInt(offset + 47));
        entity.setProtocolPoliciesEnforced(cursor.isNull(offset + 48) ? null : cursor.getString(offset + 48));
        // Last column, at position offset + 49; the cursor must contain all 50 columns from offset
        // onward, or this read fails.
        entity.setProtocolPoliciesUnsupported(cursor.isNull(offset + 49) ? null : cursor.getString(offset + 49));
    }

    /**
     * Expects a non-null entity, since it calls getId on it directly; getKey is the variant that
     * accepts null.
     */
    @Override
    public boolean hasKey(PolicyMeta entity) {
        // An entity counts as having a key only once its id is set, for example after
        // updateKeyAfterInsert has run following an insert.
        return entity.getId() != null;
    }

    /**
     * Tells greenDAO that rows of this table may be changed through update calls, not only
     * inserted and deleted.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        // Updates locate the row by the entity's key, so the entity must have a non-null id when
        // updated.
        return true;
    }

}
