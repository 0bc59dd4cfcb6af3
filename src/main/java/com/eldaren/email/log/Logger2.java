/*
 * Holds the registered sinks as one map from sink to level table; applyLevels replaces that map
 * whole, and write reads it without locking. write filters each sink by its table and by the DEBUG
 * floor, builds the text once through buildLine, and passes it on in registration order. Every
 * public logging method is a one-line forward to write that fixes the level and takes its tag
 * either as a string or as category.name(). Methods with the same name can still differ in level,
 * as log, b and report do. The nested holders and the boolean constants only re-expose enum values
 * and LogConfig's switches under further names.
 */
package com.eldaren.email.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static logging facade. Every call is formatted (String.format when arguments are given) and
 * handed to each sink registered through applyLevels, at the level that sink's table allows.
 * LogUtils and AppLogger are this facade under the names other files use; log.Logger (and
 * ILogger) is the sink interface.
 *
 * A sink's table has one entry per LogCallback ordinal: 0 never writes that level, 1 writes it
 * only in debug builds, 2 always writes it. Logcat (AndroidLogger) is registered from the start;
 * ClientLogUtils.init() adds the file, online and event loggers.
 */
public class Logger2 {

    /**
     * Levels in table order (see ClientLogUtils' level tables): verbose, debug, info, warn, error,
     * fatal, user event (page and event tracking) and event (reported by EventLogger).
     */
    public enum LogCallback {
        /**
         * Ordinals index every level table: V is 0 and EV is 7, so LOGCAT_LEVELS and each table
         * passed to applyLevels need eight entries in this order. Adding or reordering constants
         * shifts which table entry applies to which level, and write treats an ordinal past a
         * table's end as 0.
         */
        V, D, I, W, E, F, UE, EV
    }

    /** The module a line belongs to; its name is the tag written to the sinks. */
    public enum LogCategory {
        /**
         * Callers pass category.name() as the tag, so renaming a constant changes the tag that
         * every sink records for it.
         */
        ENTITY, IMAP, ATTACHMENT, LOG, APP, EAS, READER, HTTP, CLOUD, PERMISSION, UPDATE, JOB,
        FILEPREVIEW, TRANSLATE, SHARE, MODEL_NOTIFICATION, LOGIN, WRITER, QUOTE, POLICY, CONTACT,
        FILTER, UNCAUGHT, PERSISTENCE, NOTIFICATION, SMIME, AUTOSYNC, SMTP, PROXY, HOMELIST, EFFECT,
        CALENDAR
    }

    /** Categories under the name some callers use. */
    public static final class Category {
        /**
         * Each field is the same enum constant as in LogCategory, so comparisons with == or equals
         * match the enum constant itself.
         */
        public static final LogCategory LOGIN = LogCategory.LOGIN;
        public static final LogCategory POLICY = LogCategory.POLICY;
        public static final LogCategory NOTIFICATION = LogCategory.NOTIFICATION;
        public static final LogCategory EAS = LogCategory.EAS;
        public static final LogCategory LOG = LogCategory.LOG;
        public static final LogCategory APP = LogCategory.APP;

        private Category() {
        }
    }

    /** Categories under the name some callers use. */
    public static final class Module {
        public static final LogCategory LOGIN = LogCategory.LOGIN;

        private Module() {
        }
    }

    /** Names of the events written at level EV; callers pass name() as the tag. */
    public enum LogEvent {
        /**
         * Renaming a constant changes the tag under which sinks store that event, since the tag is
         * the name itself.
         */
        IMAP_PARSER, UNKNOWN_COMMON_STATUS, TOO_MANY_MOBILE_DATA_USAGE_RX, TOO_MANY_MESSAGES,
        DETECT_FOLDER_FAIL, UnitedAccountBuilder_V2, UPGRADE, SYSTEM_PERMISSION,
        RENAME_SYSTEM_ACCOUNT, MESSAGE_DAO, JAVASCRIPT_TOO_LONG_TIME, JAVASCRIPT_DOES_NOT_RUN,
        IMAP_INBOX_NOT_EXIST, HTTP_403, FOLDER_NAME_IS_EMPTY, FLAG_LOADED_UNLOADED_V2,
        FILE_ENCRYPTION, EMAIL_CHANGED_IN_SETTING, EMAIL_ADDRESS_EMPTY, EAS_503,
        DATA_BASE_NOT_EXIST, DATA_BASE_CAN_NOT_WRITE, DATA_BASE_CAN_NOT_READ,
        ATT_CONTENT_URI_MIGRATE_START, ATT_CONTENT_URI_MIGRATE_NOT_COMPLETE,
        ATT_CONTENT_URI_MIGRATE_FAIL, ATTACHMENT_LOCATION_IS_EMPTY, LIST_BIND_VIEW_ENTITY_EMPTY,
        STREAM_OUT_OF_BUFFER
    }

    /** Events under the name some callers use. */
    public static final class Event {
        /**
         * The same constant as LogEvent.LIST_BIND_VIEW_ENTITY_EMPTY, reachable under a second
         * class name.
         */
        public static final LogEvent LIST_BIND_VIEW_ENTITY_EMPTY = LogEvent.LIST_BIND_VIEW_ENTITY_EMPTY;

        private Event() {
        }
    }

    /** Events under the name some callers use. */
    public static final class EventType {
        public static final LogEvent STREAM_OUT_OF_BUFFER = LogEvent.STREAM_OUT_OF_BUFFER;

        private EventType() {
        }
    }

    // Build flags, from LogConfig: debug output and test aids are on only in a debug build, and
    // database strings are encrypted unless it is one.
    public static final boolean RELEASE = LogConfig.isRelease;
    /**
     * Each alias equals RELEASE, so with LogConfig.isRelease false they are all false. They are
     * constant variables, so any class reading them takes the value when it is built, and a
     * changed LogConfig needs those classes rebuilt.
     */
    public static final boolean isRelease = RELEASE;
    public static final boolean releaseBuild = RELEASE;
    public static final boolean RELEASE_BUILD = RELEASE;
    public static final boolean IS_RELEASE = RELEASE;
    /**
     * DEBUG sets write's floor. When false, the minimum table entry is 2, so entries of 1 are
     * dropped; when true, the minimum is 1, so those entries are written.
     */
    public static final boolean DEBUG = LogConfig.DEBUG;
    public static final boolean debugEnabled = DEBUG;
    public static final boolean isDebugEnabled = DEBUG;
    public static final boolean enabled = DEBUG;
    public static final boolean ENABLED = DEBUG;
    public static final boolean LOG_ENABLED = DEBUG;
    public static final boolean LOGGING_ENABLED = DEBUG;
    public static final boolean L = DEBUG;
    /**
     * VERBOSE follows DEBUG rather than a switch of its own, and LogUtils.isVerbose reads it.
     */
    public static final boolean VERBOSE = DEBUG;
    public static final boolean verbose = DEBUG;
    public static final boolean debug = DEBUG;
    public static final boolean info = DEBUG;
    public static final boolean verboseEnabled = DEBUG;
    public static final boolean TRACE = DEBUG;
    public static final boolean TRACE_SEARCH = DEBUG;
    public static final boolean DEBUG_WAKE_LOCK = DEBUG;
    public static final boolean DEBUG_THROTTLE = DEBUG;
    public static final boolean DEBUG_DATES = DEBUG;
    public static final boolean IMAP_DEBUG = DEBUG;
    public static final boolean LOG_OPTIONS = DEBUG;
    /**
     * disabled, silent and encryptionEnabled are the negation of DEBUG, so all three are true
     * while DEBUG is false.
     */
    public static final boolean disabled = !DEBUG;
    public static final boolean silent = !DEBUG;
    public static final boolean encryptionEnabled = !DEBUG;
    /** Test runs skip background refreshes; the shipped program is never in test mode. */
    public static final boolean TEST_MODE = false;
    /** Toasts queue one at a time unless this is set. */
    public static final boolean immediateToasts = false;

    /** Logcat: verbose to info only in debug builds, warn to fatal always, events in debug. */
    private static final int[] LOGCAT_LEVELS = {1, 1, 1, 2, 2, 2, 1, 1};

    /**
     * Replaced as a whole by applyLevels and never changed after it is published. volatile makes
     * each write call see the latest complete map, and LinkedHashMap keeps the sinks in
     * registration order.
     */
    private static volatile Map<Logger, int[]> sinks = new LinkedHashMap<>();

    static {
        // Runs when the class is initialized, so Logcat is the first entry of sinks. It stays
        // first even when applyLevels later replaces its table.
        applyLevels(AndroidLogger.getInstance(), LOGCAT_LEVELS);
    }

    /**
     * Protected so that LogUtils and AppLogger can extend the class to re-expose its statics; the
     * class holds no instance state.
     */
    protected Logger2() {
    }

    /**
     * Registers the sink, or replaces its table. levels holds one entry per LogCallback ordinal.
     */
    public static synchronized void applyLevels(Logger logger, int[] levels) {
        // Copy-on-write: the new map is built aside and published in one assignment, so a write
        // running meanwhile keeps iterating the old map without a ConcurrentModificationException.
        // synchronized keeps two concurrent registrations from losing one another's change.
        Map<Logger, int[]> copy = new LinkedHashMap<>(sinks);
        // The table is cloned, so changing the caller's array afterwards does not alter this
        // sink's levels. Calling put for a sink already present replaces its table and keeps its
        // place in the order.
        copy.put(logger, levels.clone());
        sinks = copy;
    }

    /**
     * Formats the line once and writes it to each sink that takes this level. When no throwable
     * is given and the last argument is one, its stack trace is appended as well.
     */
    static void write(LogCallback level, String tag, Throwable t, String msg, Object[] args) {
        // Stays null until some sink accepts the level. The line is therefore formatted, and any
        // stack trace printed, at most once, and not at all when every sink skips it.
        String line = null;
        // Worked example with DEBUG false: minimum is 2. For a D call, Logcat's entry is 1, below
        // 2, so Logcat is skipped; for a W call its entry is 2, so the line is written.
        int minimum = DEBUG ? 1 : 2;
        for (Map.Entry<Logger, int[]> sink : sinks.entrySet()) {
            int[] levels = sink.getValue();
            // A table shorter than the level's ordinal plus one counts as 0 there, so that level
            // never reaches this sink; a six-entry table, for example, never writes UE or EV.
            int mode = level.ordinal() < levels.length ? levels[level.ordinal()] : 0;
            if (mode < minimum) {
                continue;
            }
            if (line == null) {
                line = buildLine(t, msg, args);
            }
            // The same tag string and formatted line go to every accepting sink, together with the
            // level, in map order.
            sink.getKey().log(tag, line, level);
        }
    }

    private static String buildLine(Throwable t, String msg, Object[] args) {
        String text;
        // With no message, the arguments are joined by single spaces: args {"sync", 5} give "sync
        // 5", and null or empty args give an empty string.
        if (msg == null) {
            StringBuilder joined = new StringBuilder();
            for (int i = 0; args != null && i < args.length; i++) {
                joined.append(i == 0 ? "" : " ").append(args[i]);
            }
            text = joined.toString();
        } else if (args == null || args.length == 0) {
            // With no arguments, msg is used as it stands, so a lone % in it is not treated as a
            // format.
            text = msg;
        } else {
            try {
                // Locale.US keeps numbers in ASCII digits with a dot as decimal separator,
                // whatever the device locale. String.format ignores surplus arguments, so a
                // trailing Throwable that no specifier uses is only appended below.
                text = String.format(Locale.US, msg, args);
            } catch (IllegalFormatException e) {
                // A bad format does not throw to the caller: msg "%d items" with args {"x"} yields
                // "%d items [x]".
                text = msg + " " + Arrays.toString(args);
            }
        }
        // Example: error(tag, "failed %s", e) has t null and e last, so the text becomes "failed "
        // plus e's toString, then a newline and e's stack trace. An explicit t takes precedence,
        // and the last argument is then only formatted.
        if (t == null && args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
        }
        if (t != null) {
            StringWriter writer = new StringWriter();
            t.printStackTrace(new PrintWriter(writer));
            // When the text is empty, as for warnThrowable or logThrowable(category, t) with no
            // message and no arguments, the line is the stack trace alone.
            text = text.isEmpty() ? writer.toString() : text + "\n" + writer;
        }
        return text;
    }

    /** One "at ..." line per frame, as in a printed stack trace. */
    public static String formatStack(StackTraceElement[] stack) {
        // Each frame is prefixed with a tab and "at " and ended by a newline; an empty array gives
        // an empty string.
        StringBuilder builder = new StringBuilder();
        for (StackTraceElement element : stack) {
            builder.append("\tat ").append(element).append('\n');
        }
        return builder.toString();
    }

    /**
     * This method and getStackTraceString are other names for formatStack and return the same
     * text.
     */
    public static String formatStackTrace(StackTraceElement[] stack) {
        return formatStack(stack);
    }

    public static String getStackTraceString(StackTraceElement[] stack) {
        return formatStack(stack);
    }

    /**
     * The verbose, v and trace methods all write at V. With DEBUG false and Logcat's V entry at 1,
     * they reach no Logcat output.
     */
    public static void verbose(String tag, String msg, Object... args) {
        write(LogCallback.V, tag, null, msg, args);
    }

    public static void verbose(LogCategory category, String msg, Object... args) {
        write(LogCallback.V, category.name(), null, msg, args);
    }

    public static void v(String tag, String msg, Object... args) {
        write(LogCallback.V, tag, null, msg, args);
    }

    public static void trace(String tag, String msg, Object... args) {
        write(LogCallback.V, tag, null, msg, args);
    }

    public static void trace(LogCategory category, String msg, Object... args) {
        write(LogCallback.V, category.name(), null, msg, args);
    }

    /**
     * debug, d, logDebug, debugWithTag, debugFormat, debugCategory, logFormat and logTo all write
     * at D; the category forms use category.name() as the tag.
     */
    public static void debug(String tag, String msg, Object... args) {
        write(LogCallback.D, tag, null, msg, args);
    }

    public static void debug(LogCategory category, String msg, Object... args) {
        write(LogCallback.D, category.name(), null, msg, args);
    }

    /**
     * The Throwable forms pass t straight through, so its stack trace is appended even when args
     * end with another Throwable.
     */
    public static void debug(String tag, Throwable t, String msg, Object... args) {
        write(LogCallback.D, tag, t, msg, args);
    }

    public static void debug(LogCategory category, Throwable t, String msg, Object... args) {
        write(LogCallback.D, category.name(), t, msg, args);
    }

    public static void d(String tag, String msg, Object... args) {
        write(LogCallback.D, tag, null, msg, args);
    }

    public static void d(LogCategory category, String msg, Object... args) {
        write(LogCallback.D, category.name(), null, msg, args);
    }

    public static void logDebug(String tag, String msg, Object... args) {
        write(LogCallback.D, tag, null, msg, args);
    }

    public static void logDebug(LogCategory category, String msg, Object... args) {
        write(LogCallback.D, category.name(), null, msg, args);
    }

    public static void debugWithTag(String tag, String msg, Object... args) {
        write(LogCallback.D, tag, null, msg, args);
    }

    public static void debugFormat(LogCategory category, String msg, Object... args) {
        write(LogCallback.D, category.name(), null, msg, args);
    }

    public static void debugCategory(LogCategory category, String msg, Object... args) {
        write(LogCallback.D, category.name(), null, msg, args);
    }

    public static void logFormat(String tag, String msg, Object... args) {
        write(LogCallback.D, tag, null, msg, args);
    }

    public static void logFormat(LogCategory category, String msg, Object... args) {
        write(LogCallback.D, category.name(), null, msg, args);
    }

    public static void logTo(LogCategory category, String msg, Object... args) {
        write(LogCallback.D, category.name(), null, msg, args);
    }

    /**
     * The info, i, logInfo, categoryInfo, record, logCategory and logFormatted methods all write
     * at I.
     */
    public static void info(String tag, String msg, Object... args) {
        write(LogCallback.I, tag, null, msg, args);
    }

    public static void info(LogCategory category, String msg, Object... args) {
        write(LogCallback.I, category.name(), null, msg, args);
    }

    public static void info(String tag, Throwable t, String msg, Object... args) {
        write(LogCallback.I, tag, t, msg, args);
    }

    public static void info(LogCategory category, Throwable t, String msg, Object... args) {
        write(LogCallback.I, category.name(), t, msg, args);
    }

    public static void i(String tag, String msg, Object... args) {
        write(LogCallback.I, tag, null, msg, args);
    }

    public static void logInfo(String tag, String msg, Object... args) {
        write(LogCallback.I, tag, null, msg, args);
    }

    public static void logInfo(LogCategory category, String msg, Object... args) {
        write(LogCallback.I, category.name(), null, msg, args);
    }

    public static void categoryInfo(LogCategory category, String msg, Object... args) {
        write(LogCallback.I, category.name(), null, msg, args);
    }

    public static void record(LogCategory category, String msg, Object... args) {
        write(LogCallback.I, category.name(), null, msg, args);
    }

    public static void logCategory(LogCategory category, String msg, Object... args) {
        write(LogCallback.I, category.name(), null, msg, args);
    }

    public static void logFormatted(LogCategory category, String msg, Object... args) {
        write(LogCallback.I, category.name(), null, msg, args);
    }

    /**
     * warn and the w, logWarning, logWarn and warning forms write at W, which Logcat's table
     * writes in every build.
     */
    public static void warn(String tag, String msg, Object... args) {
        write(LogCallback.W, tag, null, msg, args);
    }

    public static void warn(LogCategory category, String msg, Object... args) {
        write(LogCallback.W, category.name(), null, msg, args);
    }

    public static void warn(String tag, Throwable t, String msg, Object... args) {
        write(LogCallback.W, tag, t, msg, args);
    }

    public static void warn(LogCategory category, Throwable t, String msg, Object... args) {
        write(LogCallback.W, category.name(), t, msg, args);
    }

    public static void w(String tag, String msg, Object... args) {
        write(LogCallback.W, tag, null, msg, args);
    }

    public static void w(LogCategory category, String msg, Object... args) {
        write(LogCallback.W, category.name(), null, msg, args);
    }

    public static void logWarning(String tag, String msg, Object... args) {
        write(LogCallback.W, tag, null, msg, args);
    }

    public static void logWarning(LogCategory category, String msg, Object... args) {
        write(LogCallback.W, category.name(), null, msg, args);
    }

    public static void logWarning(String tag, Throwable t, String msg, Object... args) {
        write(LogCallback.W, tag, t, msg, args);
    }

    public static void logWarn(String tag, String msg, Object... args) {
        write(LogCallback.W, tag, null, msg, args);
    }

    public static void warning(LogCategory category, String msg, Object... args) {
        write(LogCallback.W, category.name(), null, msg, args);
    }

    /**
     * With null msg and null args, buildLine produces an empty text, so the sinks receive only t's
     * stack trace; a null t here gives an empty line.
     */
    public static void warnThrowable(LogCategory category, Throwable t) {
        write(LogCallback.W, category.name(), t, null, null);
    }

    /**
     * The error family writes at E, which Logcat's table writes whatever DEBUG is.
     */
    public static void error(String tag, String msg, Object... args) {
        write(LogCallback.E, tag, null, msg, args);
    }

    public static void error(LogCategory category, String msg, Object... args) {
        write(LogCallback.E, category.name(), null, msg, args);
    }

    public static void error(String tag, Throwable t, String msg, Object... args) {
        write(LogCallback.E, tag, t, msg, args);
    }

    public static void error(LogCategory category, Throwable t, String msg, Object... args) {
        write(LogCallback.E, category.name(), t, msg, args);
    }

    public static void error(LogCategory category, Throwable t) {
        write(LogCallback.E, category.name(), t, null, null);
    }

    public static void e(String tag, String msg, Object... args) {
        write(LogCallback.E, tag, null, msg, args);
    }

    public static void e(LogCategory category, String msg, Object... args) {
        write(LogCallback.E, category.name(), null, msg, args);
    }

    public static void e(String tag, Throwable t, String msg, Object... args) {
        write(LogCallback.E, tag, t, msg, args);
    }

    public static void e(LogCategory category, Throwable t, String msg, Object... args) {
        write(LogCallback.E, category.name(), t, msg, args);
    }

    public static void logError(String tag, String msg, Object... args) {
        write(LogCallback.E, tag, null, msg, args);
    }

    public static void logError(LogCategory category, String msg, Object... args) {
        write(LogCallback.E, category.name(), null, msg, args);
    }

    public static void logError(String tag, Throwable t, String msg, Object... args) {
        write(LogCallback.E, tag, t, msg, args);
    }

    public static void logError(LogCategory category, Throwable t, String msg, Object... args) {
        write(LogCallback.E, category.name(), t, msg, args);
    }

    public static void logError(LogCategory category, Throwable t) {
        write(LogCallback.E, category.name(), t, null, null);
    }

    public static void logException(String tag, Throwable t, String msg, Object... args) {
        write(LogCallback.E, tag, t, msg, args);
    }

    public static void logException(LogCategory category, Throwable t, String msg, Object... args) {
        write(LogCallback.E, category.name(), t, msg, args);
    }

    public static void logException(LogCategory category, Throwable t) {
        write(LogCallback.E, category.name(), t, null, null);
    }

    /**
     * msg is null here, so the args are joined with spaces and not used as a format. A call whose
     * third argument is a String resolves to the overload above, which treats that String as the
     * format.
     */
    public static void logException(String tag, Throwable t, Object... args) {
        write(LogCallback.E, tag, t, null, args);
    }

    public static void exception(LogCategory category, Throwable t, String msg, Object... args) {
        write(LogCallback.E, category.name(), t, msg, args);
    }

    public static void errorWithThrowable(LogCategory category, Throwable t, String msg, Object... args) {
        write(LogCallback.E, category.name(), t, msg, args);
    }

    public static void errorThrowable(LogCategory category, Throwable t, String msg, Object... args) {
        write(LogCallback.E, category.name(), t, msg, args);
    }

    public static void errorWithTag(String tag, Throwable t, String msg, Object... args) {
        write(LogCallback.E, tag, t, msg, args);
    }

    public static void errorWithStack(String tag, Throwable t, String msg, Object... args) {
        write(LogCallback.E, tag, t, msg, args);
    }

    public static void logStackTrace(String tag, Throwable t, String msg, Object... args) {
        write(LogCallback.E, tag, t, msg, args);
    }

    public static void a(String tag, Throwable t, String msg, Object... args) {
        write(LogCallback.E, tag, t, msg, args);
    }

    public static void logThrowable(String tag, Throwable t, String msg, Object... args) {
        write(LogCallback.E, tag, t, msg, args);
    }

    public static void logThrowable(LogCategory category, Throwable t, String msg, Object... args) {
        write(LogCallback.E, category.name(), t, msg, args);
    }

    public static void logThrowable(LogCategory category, Throwable t) {
        write(LogCallback.E, category.name(), t, null, null);
    }

    public static void logTagException(String tag, Throwable t, String msg, Object... args) {
        write(LogCallback.E, tag, t, msg, args);
    }

    public static void categoryError(LogCategory category, Throwable t, String msg, Object... args) {
        write(LogCallback.E, category.name(), t, msg, args);
    }

    /**
     * As in the message-less logException, msg is null, so the arguments are joined with spaces
     * ahead of t's stack trace.
     */
    public static void logCategoryException(LogCategory category, Throwable t, Object... args) {
        write(LogCallback.E, category.name(), t, null, args);
    }

    /**
     * logMessage, writeCategoryLog and logTagged write at E even though they take no Throwable.
     */
    public static void logMessage(LogCategory category, String msg, Object... args) {
        write(LogCallback.E, category.name(), null, msg, args);
    }

    public static void writeCategoryLog(LogCategory category, String msg, Object... args) {
        write(LogCallback.E, category.name(), null, msg, args);
    }

    public static void logTagged(String tag, String msg, Object... args) {
        write(LogCallback.E, tag, null, msg, args);
    }

    /**
     * f, fatal, wtf, severe, logSevere and logUnexpected all write at F, which Logcat's table
     * writes in every build.
     */
    public static void f(String tag, String msg, Object... args) {
        write(LogCallback.F, tag, null, msg, args);
    }

    public static void f(LogCategory category, String msg, Object... args) {
        write(LogCallback.F, category.name(), null, msg, args);
    }

    public static void fatal(String tag, String msg, Object... args) {
        write(LogCallback.F, tag, null, msg, args);
    }

    public static void wtf(String tag, String msg, Object... args) {
        write(LogCallback.F, tag, null, msg, args);
    }

    public static void wtf(LogCategory category, String msg, Object... args) {
        write(LogCallback.F, category.name(), null, msg, args);
    }

    public static void severe(String tag, Throwable t, String msg, Object... args) {
        write(LogCallback.F, tag, t, msg, args);
    }

    public static void severe(LogCategory category, String msg, Object... args) {
        write(LogCallback.F, category.name(), null, msg, args);
    }

    public static void logSevere(LogCategory category, String msg, Object... args) {
        write(LogCallback.F, category.name(), null, msg, args);
    }

    public static void logUnexpected(LogCategory category, String msg, Object... args) {
        write(LogCallback.F, category.name(), null, msg, args);
    }

    /**
     * event, logEvent and reportEvent write at EV. With DEBUG false, Logcat's EV entry of 1 keeps
     * them out of Logcat, so whether they are recorded rests on the tables of the other sinks.
     */
    public static void event(String tag, String msg, Object... args) {
        write(LogCallback.EV, tag, null, msg, args);
    }

    public static void logEvent(String tag, String msg, Object... args) {
        write(LogCallback.EV, tag, null, msg, args);
    }

    public static void reportEvent(String tag, String msg, Object... args) {
        write(LogCallback.EV, tag, null, msg, args);
    }

    /**
     * The only entry point that writes at UE.
     */
    public static void logTracking(String tag, String msg, Object... args) {
        write(LogCallback.UE, tag, null, msg, args);
    }

    /**
     * Without a Throwable, log writes at I; the Throwable overloads below write at E.
     */
    public static void log(String tag, String msg, Object... args) {
        write(LogCallback.I, tag, null, msg, args);
    }

    public static void log(LogCategory category, String msg, Object... args) {
        write(LogCallback.I, category.name(), null, msg, args);
    }

    public static void log(String tag, Throwable t, String msg, Object... args) {
        write(LogCallback.E, tag, t, msg, args);
    }

    public static void log(LogCategory category, Throwable t, String msg, Object... args) {
        write(LogCallback.E, category.name(), t, msg, args);
    }

    public static void log(LogCategory category, Throwable t) {
        write(LogCallback.E, category.name(), t, null, null);
    }

    /**
     * b follows log's split at a different level: the forms without a Throwable write at D, those
     * with one at E.
     */
    public static void b(String tag, String msg, Object... args) {
        write(LogCallback.D, tag, null, msg, args);
    }

    public static void b(LogCategory category, String msg, Object... args) {
        write(LogCallback.D, category.name(), null, msg, args);
    }

    public static void b(String tag, Throwable t, String msg, Object... args) {
        write(LogCallback.E, tag, t, msg, args);
    }

    public static void b(LogCategory category, Throwable t, String msg, Object... args) {
        write(LogCallback.E, category.name(), t, msg, args);
    }

    /**
     * report with a String tag writes at EV, while every report overload taking a LogCategory
     * writes at E.
     */
    public static void report(String tag, String msg, Object... args) {
        write(LogCallback.EV, tag, null, msg, args);
    }

    public static void report(LogCategory category, String msg, Object... args) {
        write(LogCallback.E, category.name(), null, msg, args);
    }

    public static void report(LogCategory category, Throwable t, String msg, Object... args) {
        write(LogCallback.E, category.name(), t, msg, args);
    }

    /**
     * No message and no arguments, so the line is t's stack trace alone.
     */
    public static void report(LogCategory category, Throwable t) {
        write(LogCallback.E, category.name(), t, null, null);
    }
}
