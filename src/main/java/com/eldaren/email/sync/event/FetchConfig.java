/*
 * Builds a FetchConfig, a serializable set of public flags plus a Rule and an email, from either
 * an AccountConfig or a Folder. Both Builder constructors fill the same eight private builder
 * fields, the setters adjust some of them, and build copies all eight onto a new FetchConfig under
 * other names. buildEmpty keeps only the rule and the email and sets every flag false. The
 * FetchConfig fields are public and mutable, so a caller can still change them after build.
 */
package com.eldaren.email.sync.event;

import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Rule;

import java.io.Serializable;

public class FetchConfig implements Serializable{
    public boolean syncTasks;
    public boolean syncEmail;
    public boolean syncCalendar;
    public boolean syncContacts;

    public String email;
    public Rule config;

    public boolean checkExisting;
    public boolean addAccount;
    public boolean needCheckRemoteAdmin;
    public boolean checkUserInfo;

    /**
     * build copies fetchBody into checkExisting, fetchAttachments into addAccount, fetchHeader
     * into needCheckRemoteAdmin, fetchFlags into checkUserInfo, active into syncEmail, empty into
     * syncCalendar, local into syncContacts and syncable into syncTasks.
     */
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
         * For an account, remoteId is its email. Body, header and flags are fetched by
         * default, attachments are not.
         */
        public Builder(AccountConfig config){
            this.rule = config.toRule();
            this.remoteId = config.getEmail();

            this.fetchBody = true;
            this.fetchAttachments = false;
            this.fetchHeader = true;
            this.fetchFlags = true;
            this.active = config.isEnabled();
            this.empty = config.isSyncEnabled();
            this.local = config.isPushAllowed();
            this.syncable = config.isNotifyOnReceive();
        }

        /**
         * Same defaults as the account constructor, but the rule is the folder's settings info and
         * the four sync flags come from its running, empty-state, local and syncable states.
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

        /**
         * Sets fetchHeader, which build writes to needCheckRemoteAdmin.
         */
        public Builder setNeedCheckRemoteAdmin(boolean fetchHeader) {
            this.fetchHeader = fetchHeader;
            return this;
        }

        /**
         * A full login (validateOnly false) also adds the account; a validate-only fetch does not.
         */
        public Builder setValidateOnly(boolean validateOnly) {
            // Example: setValidateOnly(true) sets fetchAttachments to false, so build gives
            // addAccount false. This shares its field with setFetchAttachments, so whichever of
            // the two is called last wins.
            this.fetchAttachments = !validateOnly;
            return this;
        }

        public Builder setFetchFlags(boolean fetchFlags){
            this.fetchFlags = fetchFlags;
            return this;
        }

        public FetchConfig build() {
            FetchConfig config = new FetchConfig();
            config.config = this.rule;
            config.email = this.remoteId;
            config.checkExisting = this.fetchBody;
            config.addAccount = this.fetchAttachments;
            config.needCheckRemoteAdmin = this.fetchHeader;
            config.checkUserInfo = this.fetchFlags;
            config.syncEmail = this.active;
            config.syncCalendar = this.empty;
            config.syncContacts = this.local;
            config.syncTasks = this.syncable;
            return config;
        }

        /**
         * Ignores both constructors' flag values and every setter; only the rule and the email
         * carry over.
         */
        public FetchConfig buildEmpty() {
            FetchConfig config = new FetchConfig();
            config.config = this.rule;
            config.email = this.remoteId;
            config.checkExisting = false;
            config.addAccount = false;
            config.needCheckRemoteAdmin = false;
            config.checkUserInfo = false;
            config.syncEmail = false;
            config.syncCalendar = false;
            config.syncContacts = false;
            config.syncTasks = false;
            return config;
        }
    }
}
