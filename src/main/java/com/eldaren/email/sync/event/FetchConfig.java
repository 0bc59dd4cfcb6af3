package com.eldaren.email.sync.event;

import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Rule;

import java.io.Serializable;

/**
 * Plain mutable carrier with public fields, normally filled through Builder.
 */
public class FetchConfig implements Serializable{
    public boolean syncable;
    public boolean active;
    public boolean empty;
    public boolean local;

    public String remoteId;
    public Rule rule;

    public boolean fetchBody;
    public boolean fetchAttachments;
    public boolean fetchHeader;
    public boolean fetchFlags;

    public static class Builder{
        private boolean syncable;
        private boolean active;
        private boolean empty;
        private boolean local;

        private String remoteId;
        private final Rule rule;

        private boolean fetchBody;
        private boolean fetchAttachments;
        private boolean fetchHeader;
        private boolean fetchFlags;

        /**
         * For an account, remoteId is the account id. Body, header and flags are fetched by
         * default, attachments are not.
         */
        public Builder(AccountConfig config){
            this.rule = config.getRule();
            this.remoteId = config.getAccountId();

            this.fetchBody = true;
            this.fetchAttachments = false;
            this.fetchHeader = true;
            this.fetchFlags = true;
            this.active = config.isActive();
            this.empty = config.isEmpty();
            this.local = config.isLocal();
            this.syncable = config.isSyncable();
        }

        /**
         * For a folder, active mirrors isRunning() and empty mirrors isEmptyState(). The fetch
         * defaults match the account constructor.
         */
        public Builder(Folder folder){
            this.rule = folder.getSettingsInfo();
            this.remoteId = folder.getRemoteId();

            this.fetchBody = true;
            this.fetchAttachments = false;
            this.fetchHeader = true;
            this.fetchFlags = true;
            this.active = folder.isRunning();
            this.empty = folder.isEmptyState();
            this.local = folder.isLocal();
            this.syncable = folder.isSyncable();
        }

        public Builder setFetchBody(boolean fetchBody) {
            this.fetchBody = fetchBody;
            return this;
        }

        public Builder setFetchAttachments(boolean fetchAttachments) {
            this.fetchAttachments = fetchAttachments;
            return this;
        }

        public Builder setFetchHeader(boolean fetchHeader) {
            this.fetchHeader = fetchHeader;
            return this;
        }

        public Builder setFetchFlags(boolean fetchFlags){
            this.fetchFlags = fetchFlags;
            return this;
        }

        public FetchConfig build() {
            FetchConfig config = new FetchConfig();
            config.rule = this.rule;
            config.remoteId = this.remoteId;
            config.fetchBody = this.fetchBody;
            config.fetchAttachments = this.fetchAttachments;
            config.fetchHeader = this.fetchHeader;
            config.fetchFlags = this.fetchFlags;
            config.active = this.active;
            config.empty = this.empty;
            config.local = this.local;
            config.syncable = this.syncable;
            return config;
        }

        /**
         * Keeps rule and remoteId but sets every fetch and state flag to false, so earlier setter
         * calls have no effect here.
         */
        public FetchConfig buildEmpty() {
            FetchConfig config = new FetchConfig();
            config.rule = this.rule;
            config.remoteId = this.remoteId;
            config.fetchBody = false;
            config.fetchAttachments = false;
            config.fetchHeader = false;
            config.fetchFlags = false;
            config.active = false;
            config.empty = false;
            config.local = false;
            config.syncable = false;
            return config;
        }
    }
}
