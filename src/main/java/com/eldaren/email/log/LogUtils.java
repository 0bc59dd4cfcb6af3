/*
 * Adds no behaviour to Logger2: a call such as LogUtils.e reaches Logger2's inherited static
 * method, and the nested holders hand out Logger2's own enum constants. Every flag is fixed from
 * LogConfig through DEBUG and VERBOSE. Nothing here changes at run time.
 */
package com.eldaren.email.log;

/**
 * The logging facade (Logger2) under the name that part of the code uses: the same methods,
 * categories, levels and sinks, plus the flags and event names only these callers read.
 */
public class LogUtils extends Logger2 {

    /**
     * Logger2's categories under this class's name, so that files can import
     * LogUtils.LogCategory; each constant is the Logger2.LogCategory of the same name.
     */
    public static final class LogCategory {
        /**
         * Inside LogUtils, the simple name LogCategory means this holder, not the inherited enum,
         * which is why each field spells out Logger2.LogCategory. The fields hold the enum
         * constants themselves, so == against Logger2's values holds.
         */
        public static final Logger2.LogCategory ENTITY = Logger2.LogCategory.ENTITY;
        public static final Logger2.LogCategory IMAP = Logger2.LogCategory.IMAP;
        public static final Logger2.LogCategory ATTACHMENT = Logger2.LogCategory.ATTACHMENT;
        public static final Logger2.LogCategory LOG = Logger2.LogCategory.LOG;
        public static final Logger2.LogCategory APP = Logger2.LogCategory.APP;
        public static final Logger2.LogCategory EAS = Logger2.LogCategory.EAS;
        public static final Logger2.LogCategory READER = Logger2.LogCategory.READER;
        public static final Logger2.LogCategory HTTP = Logger2.LogCategory.HTTP;
        public static final Logger2.LogCategory CLOUD = Logger2.LogCategory.CLOUD;
        public static final Logger2.LogCategory PERMISSION = Logger2.LogCategory.PERMISSION;
        public static final Logger2.LogCategory UPDATE = Logger2.LogCategory.UPDATE;
        public static final Logger2.LogCategory JOB = Logger2.LogCategory.JOB;
        public static final Logger2.LogCategory FILEPREVIEW = Logger2.LogCategory.FILEPREVIEW;
        public static final Logger2.LogCategory TRANSLATE = Logger2.LogCategory.TRANSLATE;
        public static final Logger2.LogCategory SHARE = Logger2.LogCategory.SHARE;
        public static final Logger2.LogCategory MODEL_NOTIFICATION = Logger2.LogCategory.MODEL_NOTIFICATION;
        public static final Logger2.LogCategory LOGIN = Logger2.LogCategory.LOGIN;
        public static final Logger2.LogCategory WRITER = Logger2.LogCategory.WRITER;
        public static final Logger2.LogCategory QUOTE = Logger2.LogCategory.QUOTE;
        public static final Logger2.LogCategory POLICY = Logger2.LogCategory.POLICY;
        public static final Logger2.LogCategory CONTACT = Logger2.LogCategory.CONTACT;
        public static final Logger2.LogCategory FILTER = Logger2.LogCategory.FILTER;
        public static final Logger2.LogCategory UNCAUGHT = Logger2.LogCategory.UNCAUGHT;
        public static final Logger2.LogCategory PERSISTENCE = Logger2.LogCategory.PERSISTENCE;
        public static final Logger2.LogCategory NOTIFICATION = Logger2.LogCategory.NOTIFICATION;
        public static final Logger2.LogCategory SMIME = Logger2.LogCategory.SMIME;
        public static final Logger2.LogCategory AUTOSYNC = Logger2.LogCategory.AUTOSYNC;
        public static final Logger2.LogCategory SMTP = Logger2.LogCategory.SMTP;
        public static final Logger2.LogCategory PROXY = Logger2.LogCategory.PROXY;
        public static final Logger2.LogCategory HOMELIST = Logger2.LogCategory.HOMELIST;
        public static final Logger2.LogCategory EFFECT = Logger2.LogCategory.EFFECT;
        /**
         * With CALENDAR, the holder covers all 32 constants of the enum in the same order. A
         * constant added to the enum has no field here until one is written.
         */
        public static final Logger2.LogCategory CALENDAR = Logger2.LogCategory.CALENDAR;

        /**
         * Private, because the holder only carries constants and is never instantiated.
         */
        private LogCategory() {
        }
    }

    /** Events under the name some callers use. */
    public static final class EventCategory {
        /**
         * LogEvent needs no qualifier here because only LogCategory is shadowed. These seven
         * fields are a subset of LogEvent, so other events are reached through LogEvent itself.
         */
        public static final LogEvent ATTACHMENT_LOCATION_IS_EMPTY = LogEvent.ATTACHMENT_LOCATION_IS_EMPTY;
        public static final LogEvent SYSTEM_PERMISSION = LogEvent.SYSTEM_PERMISSION;
        public static final LogEvent FOLDER_NAME_IS_EMPTY = LogEvent.FOLDER_NAME_IS_EMPTY;
        public static final LogEvent FLAG_LOADED_UNLOADED_V2 = LogEvent.FLAG_LOADED_UNLOADED_V2;
        public static final LogEvent FILE_ENCRYPTION = LogEvent.FILE_ENCRYPTION;
        public static final LogEvent EAS_503 = LogEvent.EAS_503;
        public static final LogEvent DETECT_FOLDER_FAIL = LogEvent.DETECT_FOLDER_FAIL;

        private EventCategory() {
        }
    }

    /**
     * All of these equal Logger2.DEBUG, which LogConfig sets false, so each is false. Because the
     * values are constant variables, code guarded by them runs only once LogConfig.DEBUG is
     * switched on and the calling classes are rebuilt.
     */
    public static final boolean D = DEBUG;
    public static final boolean I = DEBUG;
    public static final boolean DEBUG_ENABLED = DEBUG;
    public static final boolean isDebug = DEBUG;
    /**
     * isVerbose goes through Logger2.VERBOSE, which is itself DEBUG, so it moves with the others.
     */
    public static final boolean isVerbose = VERBOSE;
    public static final boolean DEBUG_PUSH = DEBUG;
    public static final boolean DEBUG_OBSERVER = DEBUG;
    public static final boolean DEBUG_STALE_MESSAGE = DEBUG;
    public static final boolean DEBUG_SMIME = DEBUG;
    public static final boolean DEBUG_TOUCH = DEBUG;
    public static final boolean DEBUG_SEARCH = DEBUG;
    public static final boolean DEBUG_SYNC = DEBUG;
    public static final boolean PROTOCOL_LOGGING = DEBUG;
    /**
     * The negated switches are true while DEBUG is false, so a test such as if (!SILENT) behaves
     * like if (DEBUG).
     */
    public static final boolean SILENT = !DEBUG;
    public static final boolean QUIET = !DEBUG;
    public static final boolean debugDisabled = !DEBUG;
    public static final boolean LOG_DISABLED = !DEBUG;
    /** The reader prefetches bodies of shown messages unless this is set. */
    public static final boolean NO_PREFETCH = false;
    /** Deleted messages are left out of the reader's prefetch unless this is set. */
    public static final boolean PREFETCH_DELETED = false;

    /**
     * Protected, not private, so the class may still be extended the way it extends Logger2. It
     * holds no instance state, so instances add nothing.
     */
    protected LogUtils() {
    }
}
