/*
 * Single-thread executor singleton, so update tasks run one at a time in submission order and
 * never overlap.
 */
package com.eldaren.email.upgrade.check;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateExecutor {
    private static UpdateExecutor instance;
    /**
     * Static, but assigned in the private constructor, so it is null until getInstance has run
     * once.
     */
    private static ExecutorService executor;

    private UpdateExecutor(){
        executor = Executors.newSingleThreadExecutor();
    }

    public synchronized static UpdateExecutor getInstance(){
        if(instance == null){
            instance = new UpdateExecutor();
        }
        return instance;
    }

    public void execute(UpdateTask updateTask){
        executor.execute(updateTask);
    }
}
