package com.eldaren.email.sync.model;

import com.eldaren.email.platform.service.PlatformServices;

public final class Defaults {
    public static final Long ZERO_LONG = 0L;
    /**
     * Id of an entity whose meta has none yet; Entity2.hasId counts only positive ids as saved.
     */
    public static final Long DEFAULT_ID = ZERO_LONG;
    public static final Long DEFAULT_LONG = ZERO_LONG;
    /**
     * Default sync window and sync frequency of a new account. Read once during class
     * initialization, so PlatformServices must be ready before Defaults is first used.
     */
    public static final Integer DEFAULT_SYNC_WINDOW = PlatformServices.getInstance().getPrimaryPort();
    public static final Integer DEFAULT_SYNC_FREQUENCY = PlatformServices.getInstance().getSecondaryPort();
    public static final Integer DEFAULT_RETRY = 9;
    /**
     * Window of a task folder with none stored, the same 8 that Mailbox.getSyncWindow gives task
     * types.
     */
    public static final int DEFAULT_TASK_SYNC_WINDOW = 8;
    public static <T> T firstNonNull(T a, T b){
        return a != null ? a : b;
    }
    
    public static String generateMessageId(){
        StringBuilder builder = new StringBuilder();
        builder.append("<");
        // Math.random()*35 truncates to 0..34, written in base 36 as 0-9 or a-y.
        for(int i = 0; i < 24; i++){
            builder.append(Integer.toString((int) (Math.random() * 35), 36));
        }
        long time = System.currentTimeMillis();
        return builder.append(".").append(Long.toString(time)).append("@host.example>").toString();
    }
}
