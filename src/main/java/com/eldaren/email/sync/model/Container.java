/*
 * Contract for a mail container that counts messages, lists attachments and runs local or server
 * searches; each search returns a Cancellable handle and reports through a ContainerCallback,
 * which takes loaded messages and a finishing TaskResult with a failure flag.
 */
package com.eldaren.email.sync.model;

import com.eldaren.email.d.protocol.SearchFilter;
import com.eldaren.email.task.Task;

import java.util.List;

public interface Container {

    Cancellable startSearch(SearchFilter searchFilter,
                          ContainerCallback callback);

    Long getId();

    Account3 getState();

    int getMessageCount();

    void syncAll();

    List<? extends EmailSummary> getAttachments();

    String getName();

    Cancellable startServerSearch(SearchFilter searchFilter,
                             ContainerCallback onLoaded);

    void applyTimestamp(long timeStamp);

    interface ContainerCallback {
        void onLoaded(List<MessageItem> messages);

        void onFinished(Task.TaskResult result,
                        boolean fail);
    }
}
