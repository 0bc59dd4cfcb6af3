package com.eldaren.email.log;

/**
 * The logging facade (Logger2) under the name a few screens use, with their module names.
 */
public class AppLogger extends Logger2 {

    /** Categories under the name these callers use. */
    public static final class LogModule {
        public static final LogCategory FILEPREVIEW = LogCategory.FILEPREVIEW;
        public static final LogCategory UPDATE = LogCategory.UPDATE;
        public static final LogCategory READER = LogCategory.READER;
        public static final LogCategory ATTACHMENT = LogCategory.ATTACHMENT;
        public static final LogCategory APP = LogCategory.APP;

        private LogModule() {
        }
    }

    protected AppLogger() {
    }
}
