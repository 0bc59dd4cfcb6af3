/*
 * Builds the in-memory account model from stored metas and then fills it with messages,
 * attachments, operations and tasks. loadAccounts reads the account, policy, host-auth and mailbox
 * metas into lists and creates accounts, removing each meta it uses from those lists.
 * buildAccounts splits the accounts into at most 20 groups, loads each group on a serial task, and
 * waits on a latch until every group is done. Afterwards it links copied attachments to their
 * sources, marks entities ready, notifies listeners and saves the metas left in the lists. It then
 * removes orphan rows, body files and attachment files. The attachment map keyed by account id is
 * filled by createAccounts and attachMessages, and later read by the linking and cleanup steps.
 */
package com.eldaren.email.model;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.filter.FilterManager;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.mailutil.BodyFiles;
import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.platform.database.MetaManager;
import com.eldaren.email.platform.storage.PathProvider;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.TaskListener;
import com.eldaren.email.model.meta.IAccountMeta;
import com.eldaren.email.model.meta.IAttachmentMeta;
import com.eldaren.email.model.meta.IContactMeta;
import com.eldaren.email.model.meta.IHostAuthMeta;
import com.eldaren.email.model.meta.IMailboxMeta;
import com.eldaren.email.model.meta.IMessageMeta;
import com.eldaren.email.model.meta.IOperationMeta;
import com.eldaren.email.model.meta.IPolicyMeta;
import com.eldaren.email.model.meta.ITaskMeta;
import com.eldaren.email.rule.RuleList;
import com.eldaren.email.rule.parser.ParserException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class UnitedAccountBuilder {
    /**
     * Filled in buildAccounts; applyOperations removes each operation it restores, and
     * persistAndRelease saves whatever remains.
     */
    private final List<IOperationMeta> operations = new LinkedList<IOperationMeta>();
    private final List<TaskListener> listeners = new ArrayList<TaskListener>();
    private List<IAccountMeta> accountMetas = new LinkedList<IAccountMeta>();
    private List<IHostAuthMeta> hostAuthMetas = new LinkedList<IHostAuthMeta>();
    private List<IPolicyMeta> policyMetas = new LinkedList<IPolicyMeta>();
    private List<IMailboxMeta> mailboxMetas = new LinkedList<IMailboxMeta>();
    /**
     * Account id to a map of attachment id to attachment. The outer map is concurrent because
     * worker threads use it at the same time, while each inner map is written only by the one
     * worker whose group holds that account.
     */
    private Map<Long, Map<Long, Attachment>> accountAttachmentMap = new ConcurrentHashMap<Long, Map<Long, Attachment>>();

    void addListeners(List<TaskListener> listeners) {
        // Guards against listeners being added while a worker thread is iterating the list to
        // notify them.
        synchronized (this.listeners) {
            this.listeners.addAll(listeners);
        }
    }

    /**
     * Called from worker threads; all three notify methods hold the listeners lock for the whole
     * loop.
     */
    private void notifyAccountLoaded(Folder account) {
        synchronized (listeners) {
            for (TaskListener l : listeners) {
                l.onAccountLoaded(account);
            }
        }
    }

    private void notifyEntityLoaded(Message2 message) {
        synchronized (listeners) {
            for (TaskListener l : listeners) {
                l.onEntityLoaded(message);
            }
        }
    }

    private void notifyBuildFinished() {
        synchronized (listeners) {
            for (TaskListener l : listeners) {
                l.onBuildFinished();
            }
        }
    }

    /**
     * Only registers the id counters for the entity classes; loading happens in loadAccounts and
     * buildAccounts.
     */
    public void build() {
        registerEntityClasses();
    }

    List<Contact> loadContacts() {
        List<Contact> contacts = new LinkedList<Contact>();
        List<IContactMeta> meta = MetaManager.getProvider().getContactRepository().loadAll();
        for (IContactMeta contactMeta : meta) {
            contacts.add(Contact.wrapContactMeta(contactMeta));
        }
        return contacts;
    }

    /**
     * loadMetas must run first, because createAccounts takes metas out of the lists it fills.
     */
    List<Account2> loadAccounts() {
        loadMetas();
        return createAccounts();
    }

    /**
     * If several accounts are marked default, the last one found wins; it moves to index 0, so it
     * becomes the first account of the first partition.
     */
    private void moveDefaultAccountFirst(List<Folder> accounts) {
        Folder defaultAccount = null;
        for (Folder account : accounts) {
            if (PlatformServices.getInstance().getPreferences().isDefaultAccount(account.getId2())) {
                defaultAccount = account;
            }
        }

        if (defaultAccount != null) {
            accounts.remove(defaultAccount);
            accounts.add(0, defaultAccount);
        }
    }

    /**
     * A ParserException is ignored, so an account whose rules fail to parse is still loaded.
     */
    private void addRules(List<Folder> accounts) {
        for (Folder account : accounts) {
            try {
                RuleList.addRuleList(account);
            } catch (ParserException e) {
            }
        }
    }

    /**
     * Reads messages in pages of up to 200 by offset; for example a total of 450 gives pages at
     * offsets 0, 200 and 400. After each page, every subfolder takes its own messages from the
     * shared map.
     */
    private void loadAccountMessages(Folder account, int mode) {
        Map<Long, List<IMessageMeta>> mailboxMessages = new HashMap<Long, List<IMessageMeta>>();
        long totalCount = MetaManager.getProvider().getMessageRepository().countByAccount(account.getId2());

        for (Mailbox mailbox : ((Account2) account).getSubfolders()) {
            // Pending counts restart from zero before this account's messages are added.
            mailbox.resetPendingCount();
        }

        int currentCount = 0;
        while (currentCount < totalCount) {
            List<IMessageMeta> group = null;
            try  {
                group = MetaManager.getProvider().getMessageRepository().findByMailbox(account.getId2(), 200, currentCount, false);
            } catch (IllegalStateException ex) {
                Logger2.warn("UnitedAccountBuilder", ex.getMessage());
                // Logs a fresh count next to the one read at the start, then rethrows; the
                // worker's per-account catch reports the failure.
                Logger2.event(Logger2.LogEvent.MESSAGE_DAO.name(), "account:%s, accountId:%d, currentCount:%d, totalCount:%d, lastTotalCount:%d", account.getRemoteId(), account.getId2(), currentCount, totalCount, MetaManager.getProvider().getMessageRepository().countByAccount(account.getId2()));
                throw ex;
            }
            // The page size must be read before groupMessagesByMailbox, because that method clears
            // the page list.
            currentCount += group.size();
            groupMessagesByMailbox(group, mailboxMessages);
            for (Mailbox mailbox : ((Account2) account).getSubfolders()) {
                attachMessages(mailbox, mailboxMessages, mode);
            }
        }

        // Runs after all pages are attached, because non-delete operations find their message by
        // row id.
        applyOperations((Account2)account);
        attachTasks(account);
    }

    /**
     * Groups task metas by mailbox key, dropping those with a null key; only mailboxes that have
     * tasks are cast to TaskMailbox.
     */
    private void attachTasks(Folder account) {
        Map<Long,List<ITaskMeta>> mailboxTaskMap = new HashMap<Long, List<ITaskMeta>>();
        for (ITaskMeta taskMeta : MetaManager.getProvider().getTaskRepository().findTasksByAccount(account.getId2())) {
            Long mailboxId = taskMeta.getMailboxKey();
            if (mailboxId != null) {
                List<ITaskMeta> mailboxTasks = mailboxTaskMap.get(mailboxId);
                if (mailboxTasks == null) {
                    mailboxTasks = new ArrayList<ITaskMeta>();
                    mailboxTaskMap.put(mailboxId, mailboxTasks);
                }
                mailboxTasks.add(taskMeta);
            }
        }

        for (Mailbox mailbox : ((Account2) account).getSubfolders()) {
            List<ITaskMeta> mailboxTasks = mailboxTaskMap.get(mailbox.getId2());
            if (mailboxTasks == null || mailboxTasks.size() <= 0) {
                continue;
            }

            for (ITaskMeta taskMeta : mailboxTasks) {
                Task task = Task.create(taskMeta, (TaskMailbox) mailbox);
                ((TaskMailbox) mailbox).restoreTask(task);
            }
        }
    }

    /**
     * Operations are loaded before the workers start, so they only remove from the list, and they
     * do so under its lock in applyOperations.
     */
    void buildAccounts(final int mode) {
        try {
            operations.addAll(MetaManager.getProvider().getOperationRepository().loadAll());

            ArrayList<Folder> accounts = new ArrayList<Folder>(MailStore.getInstance().getAccounts());
            moveDefaultAccountFirst(accounts);
            addRules(accounts);
            List<List<Folder>> partitions = partitionAccounts(accounts);
            // One count per partition, and each worker counts down in a finally block, so await
            // returns even when loading throws; with no accounts there are no partitions and the
            // count starts at 0.
            final CountDownLatch latch = new CountDownLatch(partitions.size());
            for (final List<Folder> group : partitions) {
                TaskExecutor.executeSerial(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (Folder account : group) {
                                try {
                                    loadAccountMessages(account, mode);
                                } catch (Exception ex) {
                                    Logger2.report(Logger2.LogCategory.ENTITY, ex, "buildAccount failed, accountId: " + account.getId2());
                                } finally {
                                    // In a finally block, so listeners hear about every account,
                                    // including ones whose loading failed.
                                    notifyAccountLoaded(account);
                                }
                            }
                        } finally {
                            latch.countDown();
                        }
                    }
                }, com.eldaren.email.task.Task.TaskPriority.EMERGENCY);
            }

            try {
                // On interrupt the error is logged and the method goes on to linking without
                // waiting any longer.
                latch.await();
            } catch (InterruptedException e) {
                Logger2.severe("UnitedAccountBuilder", e, "buildMessages() this should not happen");
            }

            // Runs only after the workers finish, because an attachment's source may belong to
            // another account's map.
            linkSourceAttachments();
        } catch (IllegalStateException ex) {
            // Reached for an IllegalStateException thrown on this thread; the repository caches
            // are cleared, and the finally block still runs.
            Logger2.report(Logger2.LogCategory.ENTITY, ex);
            releaseResources();
        } finally {
            // Always runs, so entities are marked ready, listeners get onBuildFinished and metas
            // are saved even after a failure.
            Entity2.markReady();
            notifyBuildFinished();
            persistAndRelease();
        }
    }

    // Spreads the accounts round-robin over at most 20 groups that are loaded in parallel
    private List<List<Folder>> partitionAccounts(List<Folder> accounts) {
        List<List<Folder>> partitions = new ArrayList<List<Folder>>();

        int partitionNum = 0;

        // With fewer than 20 accounts each gets its own partition; zero accounts give zero
        // partitions, and the modulo below is never reached.
        if (accounts.size() < 20) {
            partitionNum = accounts.size();
        } else {
            partitionNum = 20;
        }

        for (int i = 0; i < partitionNum; i++) {
            partitions.add(new ArrayList<Folder>());
        }

        // Account i goes to partition i % partitionNum; for example 45 accounts fill 20
        // partitions, with partitions 0 to 4 holding 3 accounts and the others 2.
        for (int i = 0; i < accounts.size(); i++) {
            int index = i % partitionNum;
            Folder account = accounts.get(i);
            List<Folder> partition = partitions.get(index);
            partition.add(account);
        }

        return partitions;
    }

    /**
     * Replaces the lists wholesale; the take methods later remove the metas they use from them.
     */
    private void loadMetas() {
        accountMetas =  MetaManager.getProvider().getAccountRepository().loadAll();
        policyMetas = MetaManager.getProvider().getPolicyRepository().loadAll();
        hostAuthMetas = MetaManager.getProvider().getHostAuthRepository().loadAll();
        mailboxMetas = MetaManager.getProvider().getMailboxRepository().loadAll();
    }

    /**
     * Clears the provider's query and repository caches after a failed build.
     */
    private void releaseResources() {
        MetaManager.getProvider().getMessageQuery().clear();
        MetaManager.getProvider().getOperationRepository().clear();
        MetaManager.getProvider().getMessageRepository().clear();
        MetaManager.getProvider().getMailboxRepository().clear();
        MetaManager.getProvider().getPolicyRepository().clear();
        MetaManager.getProvider().getContactRepository().clear();
    }

    /**
     * findOrphanIds on bodies returns the ids whose files are deleted last. The attachment folder
     * cleanup must run before the map is cleared, because it reads that map.
     */
    private void persistAndRelease() {
        // By now these lists hold only the metas that createAccounts did not take, and operations
        // holds only those that applyOperations did not restore.
        MetaManager.getProvider().getAccountRepository().saveAll(accountMetas);
        MetaManager.getProvider().getPolicyRepository().saveAll(policyMetas);
        MetaManager.getProvider().getHostAuthRepository().saveAll(hostAuthMetas);
        MetaManager.getProvider().getMailboxRepository().saveAll(mailboxMetas);
        MetaManager.getProvider().getOperationRepository().saveAll(operations);
        MetaManager.getProvider().getMessageRepository().deleteOrphans();
        List<Long> removedBodyIds = MetaManager.getProvider().getMetaQueryHelper().findOrphanIds();
        MetaManager.getProvider().getMessageQuery().findOrphanIds();
        cleanupAttachmentFolders();
        BodyFiles.deleteBodies(removedBodyIds);
        
        accountAttachmentMap.clear();
    }

    // Deletes attachment files that no loaded attachment refers to, and folders of unknown accounts
    private void cleanupAttachmentFolders() {
        // If there is no attachment path or it is not a directory, nothing is cleaned.
        String attPath = PathProvider.getInstance().getAttachmentPath(".");
        if (attPath == null) {
            return;
        }

        File attFolder = new File(attPath);
        if (!attFolder.isDirectory()) {
            return;
        }

        File[] attAccounts = attFolder.listFiles();
        if (attAccounts != null) {
            for (File attAccount : attAccounts) {
                Account2 account = null;
                String folderName = attAccount.getName();
                // Only folders named "<accountId>.db_att" are handled; for example "12.db_att" has
                // its last dot at index 2, giving the id 12, and a non-numeric prefix is skipped.
                if (!folderName.endsWith(".db_att")) {
                    continue;
                }
                int position = folderName.lastIndexOf('.');
                long accountId = 0;
                try {
                    accountId = Long.parseLong(folderName.substring(0, position));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    continue;
                }

                try {
                    account = (Account2) MailStore.getInstance().getAccount(accountId);
                } catch (EntityException e) {
                    // EntityException for an unknown account id removes that account's whole
                    // attachment folder.
                    try {
                        org.apache.commons.io.FileUtils.deleteDirectory(attAccount);
                    } catch (IOException ex) {
                        Logger2.warn("JadeMail", "Fail to delete attachment folder. AccountId:"+accountId);
                    }
                    continue;
                }

                // Collects the names of files that are still referenced; a file is kept only if
                // its name is one of these ids.
                Set<String> attachmentNames = new HashSet<String>();
                Map<Long, Attachment> accountAttachments = accountAttachmentMap.get(account.getId2());
                for (Attachment att : accountAttachments.values()) {
                    // A copy shares its source's file, so files are named by source attachment id
                    // when it is positive, otherwise by attachment id.
                    Long cid = att.getSourceAttachmentId();
                    if (cid != null && cid > 0) {
                        attachmentNames.add(Long.toString(cid));
                    } else if (att.getId2() > 0) {
                        attachmentNames.add(Long.toString(att.getId2()));
                    }
                }

                // For example an attachment with id 7 and source 3 keeps the file "3"; a file
                // named "7" is deleted unless another attachment refers to it. Directories named
                // "dec" are always deleted.
                File[] attachmentFiles = attAccount.listFiles();
                if (attachmentFiles != null) {
                    for (File attachment : attachmentFiles) {
                        String attachmentName = attachment.getName();
                        if (attachment.isFile() && !attachmentNames.contains(attachmentName)) {
                            if (Logger2.DEBUG) {
                                Logger2.debug("JadeMail", "delete invalid attachment : " + attachment.getName());
                            }
                            if (!attachment.delete()) {
                                Logger2.warn("JadeMail", "delete invalid attachment file failed!");
                            }
                        } else if (attachment.isDirectory() && attachment.getName().equals("dec")) {
                            try {
                                org.apache.commons.io.FileUtils.deleteDirectory(attachment);
                            } catch (IOException e) {
                                Logger2.warn("JadeMail", "Fail to delete decrypted attachment folder. AccountId: "+accountId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends to lists that already exist from earlier pages; metas with a null mailbox key are
     * dropped, and the input list is emptied at the end.
     */
    private void groupMessagesByMailbox(List<IMessageMeta> messages, Map<Long, List<IMessageMeta>> mailboxMessageMap) {
        for (IMessageMeta message : messages) {
            Long mailboxId = message.getMailboxKey();
            if (mailboxId != null) {
                List<IMessageMeta> mailboxMessages = mailboxMessageMap.get(mailboxId);
                if (mailboxMessages == null) {
                    mailboxMessages = new LinkedList<IMessageMeta>();
                    mailboxMessageMap.put(mailboxId, mailboxMessages);
                }
                mailboxMessages.add(message);
            }
        }
        messages.clear();
    }

    /**
     * For every attachment with a positive source id, searches every account's map, its own
     * included, and adds it as a child of the first source found; copies whose source is not
     * loaded stay unlinked.
     */
    private void linkSourceAttachments() {
        Collection<Map<Long, Attachment>> accountAttachmentsCollection = accountAttachmentMap.values();
        Iterator<Map<Long, Attachment>> accountAttachmentIterator = accountAttachmentsCollection.iterator();

        while (accountAttachmentIterator.hasNext()) {
            Map<Long, Attachment> accountAttachments = accountAttachmentIterator.next();
            for (Attachment attachment : accountAttachments.values()) {
                Long sourceId = attachment.getSourceAttachmentId();
                if (sourceId == null || sourceId <= 0) {
                    continue;
                }

                Iterator<Map<Long, Attachment>> looper = accountAttachmentsCollection.iterator();
                while (looper.hasNext()) {
                    Map<Long, Attachment> looperAttachments = looper.next();
                    Attachment sourceAttachment = looperAttachments.get(sourceId);
                    if (sourceAttachment != null) {
                        sourceAttachment.addChild(attachment);
                        break;
                    }
                }
            }
        }
    }

    /**
     * An account meta with no matching host auth is skipped and stays in accountMetas; every built
     * account has its meta removed through the iterator.
     */
    private List<Account2> createAccounts() {
        List<Account2> accounts = new LinkedList<Account2>();
        Iterator<IAccountMeta> accountITor = accountMetas.iterator();
        while (accountITor.hasNext()) {
            IAccountMeta accountMeta = accountITor.next();
            IHostAuthMeta authMeta = takeHostAuth(accountMeta);
            if (authMeta == null) {
                continue;
            }

            Account2 account = Account2.create(accountMeta, HostAuth.createFromMeta(authMeta));
            // A policy is looked up only when the account has a policy key, and it is attached
            // only if a matching policy meta still exists.
            if (accountMeta.getPolicyKey() != null) {
                IPolicyMeta policyMeta = takePolicy(accountMeta);
                if (policyMeta != null) {
                    account.setPolicy(new SecurityPolicy(policyMeta));
                }
            }
            loadMailboxes(account);
            // attachMessages relies on this entry; if it is missing, it logs an error and the
            // account's attachments are not recorded.
            accountAttachmentMap.put(account.getId2(), new HashMap<Long, Attachment>());
            accounts.add(account);
            accountITor.remove();
        }

        return accounts;
    }

    /**
     * Adds the account's mailboxes from its metas; addMissingTypes is called unless getAttempts()
     * returns 1 or 2.
     */
    private void loadMailboxes(Account2 account) {
        List<Mailbox> mailboxes = new ArrayList<Mailbox>();
        List<IMailboxMeta> mailboxMetas = takeMailboxMetas(account.getAccountMeta());
        for (IMailboxMeta mailboxMeta : mailboxMetas) {
            Mailbox mailbox = Mailbox.create(mailboxMeta);
            mailboxes.add(mailbox);
        }
        account.addMailboxes(mailboxes);

        if ((account.getAttempts() != 1) &&
                (account.getAttempts() != 2)) {
            account.addMissingTypes();
        }
    }

    /**
     * Holds the operations lock because several worker threads walk and remove from the same list.
     * DELETE operations with a non-empty server id become aliases on the account. Other operations
     * are restored onto the message with their row id and added to that message in a single call.
     * Operations that are not restored stay in the list.
     */
    private void applyOperations(Account2 account) {
        long accountId = account.getId2();
        synchronized (operations) {
            Map<MailMessage, List<Operation>> messageOperationMap = new HashMap<MailMessage, List<Operation>>();
            Iterator<IOperationMeta> operationsITor = operations.iterator();
            while (operationsITor.hasNext()) {
                IOperationMeta operationMeta = operationsITor.next();
                if (operationMeta.getAccountRowId() == accountId) {
                    if (OperationType.DELETE == OperationType.fromCode(operationMeta.getOperator())) {
                        String messageId = operationMeta.getMessageServerId();
                        if (!TextUtils2.isEmpty(messageId)) {
                            Operation operation = OperationFactory.fromMeta(account, operationMeta);
                            if (operation != null) {
                                account.addAlias(operation);
                                operationsITor.remove();
                            }
                        }
                    } else {
                        MailMessage message = account.findMessageById(operationMeta.getMessageRowId());
                        if (message != null) {
                            Operation operation = OperationFactory.restore(account, message, operationMeta);
                            if (operation != null) {
                                List<Operation> configOperations = messageOperationMap.get(message);
                                if (configOperations == null) {
                                    configOperations = new ArrayList<Operation>();
                                    messageOperationMap.put(message, configOperations);
                                }

                                configOperations.add(operation);
                                operationsITor.remove();
                            }
                        }
                    }
                }
            }

            for (Map.Entry<MailMessage, List<Operation>> entry : messageOperationMap.entrySet()) {
                entry.getKey().addOperations(entry.getValue());
            }
        }
    }

    /**
     * Takes this mailbox's messages out of the shared map and builds them with attachments and
     * tagged information. It hands them to the mailbox in batches of 200, so 450 messages go in as
     * 200, 200 and 50.
     */
    private void attachMessages(Mailbox mailbox, Map<Long, List<IMessageMeta>> mailboxMessageMap, int mode) {
        List<IMessageMeta> group = mailboxMessageMap.get(mailbox.getId2());
        Account2 account = mailbox.getAccount();
        Map<Long, Attachment> attachmentMap = accountAttachmentMap.get(account.getId2());
        if (attachmentMap == null) {
            StringBuilder info = new StringBuilder();
            info.append("account id is ");
            info.append(account.getId2() == null ? "null" : account.getId2()).append(";");
            info.append("attachment map has keys : ");

            Iterator<Long> iterator = accountAttachmentMap.keySet().iterator();
            while (iterator.hasNext()) {
                Long key = iterator.next();
                info.append(key == null ? "null" : key).append(",");
            }

            Logger2.error("UnitedAccountBuilder", "account's accountAttachmentMap is null!!!"+info);
            Logger2.event(Logger2.LogEvent.UnitedAccountBuilder_V2.name(), "account's accountAttachmentMap is null when initializing : "+info);
        }

        // Removed whether or not messages exist, so the next page starts with no leftovers for
        // this mailbox.
        mailboxMessageMap.remove(mailbox.getId2());
        if (group != null && !group.isEmpty()) {
            List<MessageItem> messages = new ArrayList<MessageItem>(200);
            for (IMessageMeta meta : group) {
                MailMessage message = MailMessage.fromMeta(meta);
                // Gmail accounts also record every message that has a Gmail message id in their
                // Gmail state.
                if (account.isGmail() && !TextUtils2.isEmpty(message.getGmailMessageId())) {
                    account.getStateIfGmail().addEntry(message);
                }

                loadAttachments(message);
                message.setInformation(FilterManager.getInstance().parseTaggedInformation(message));
                if (attachmentMap != null) {
                    for (Attachment attachment : message.attachments) {
                        attachmentMap.put(attachment.getId2(), attachment);
                    }
                }
                messages.add(message);

                if (messages.size() == 200) {
                    mailbox.addMessagesWithFlags(messages, mode);
                    messages.clear();
                }
            }
            if (messages.size() > 0) {
                mailbox.addMessagesWithFlags(messages, mode);
            }

            // The page's metas now live in their messages; the repository's cache is dropped.
            MetaManager.getProvider().getMessageRepository().clear();
        }

        // Listeners are notified once per mailbox on each page, even when it received no messages.
        notifyEntityLoaded(mailbox);
    }

    /**
     * Queries attachments for a single message id; a null or empty result leaves the message
     * without attachments.
     */
    private void loadAttachments(MailMessage message) {
        List<Long> ids = new ArrayList<Long>();
        ids.add(message.getId2());
        List<IAttachmentMeta> attachmentMetas = MetaManager.getProvider().getMessageQuery().findByIds(ids);

        if (attachmentMetas == null || attachmentMetas.isEmpty()) {
            return;
        }

        for (IAttachmentMeta meta : attachmentMetas) {
            message.addAttachment(Attachment.create(meta));
        }
    }

    /**
     * Removes the matched metas from the shared list, so later accounts scan fewer entries and
     * unmatched mailboxes are left for saving.
     */
    private List<IMailboxMeta> takeMailboxMetas(IAccountMeta accountMeta) {
        List<IMailboxMeta> metas = new LinkedList<IMailboxMeta>();
        for (IMailboxMeta mailboxMeta : mailboxMetas) {
            if (mailboxMeta.getAccountKey().equals(accountMeta.getId())) {
                metas.add(mailboxMeta);
            }
        }
        mailboxMetas.removeAll(metas);
        return metas;
    }

    /**
     * Calls break right after removing from the list, so the iterator is never advanced after the
     * change and no ConcurrentModificationException occurs.
     */
    private IPolicyMeta takePolicy(IAccountMeta accountMeta) {
        IPolicyMeta policyMeta = null;
        Iterator<IPolicyMeta> policyITor = policyMetas.iterator();
        while (policyITor.hasNext()) {
            IPolicyMeta meta = policyITor.next();
            if (accountMeta.getPolicyKey().equals(meta.getId())) {
                policyMeta = meta;
                policyMetas.remove(policyMeta);
                break;
            }
        }
        return policyMeta;
    }

    /**
     * Compares by calling equals on the host-auth meta's id, so a null host-auth key on the
     * account matches nothing and the account is skipped.
     */
    private IHostAuthMeta takeHostAuth(IAccountMeta accountMeta) {
        IHostAuthMeta authMeta = null;
        Iterator<IHostAuthMeta> authITor = hostAuthMetas.iterator();
        while (authITor.hasNext()) {
            IHostAuthMeta meta = authITor.next();
            if (meta.getId().equals(accountMeta.getHostAuthKey())) {
               authMeta = meta;
               hostAuthMetas.remove(authMeta);
               break;
            }
        }
        return authMeta;
    }

    /**
     * Seeds each entity class's id counter from the stored id lookup, using 0 when its key is
     * missing.
     */
    private void registerEntityClasses() {
        Map<String,Long> counters = getCounters();
        Entity2.registerCounter(Account2.class, getLongOrZero(counters, "Account"));
        Entity2.registerCounter(Mailbox.class, getLongOrZero(counters, "Mailbox"));
        Entity2.registerCounter(MailMessage.class, getLongOrZero(counters, "Message"));
        Entity2.registerCounter(Operation.class, getLongOrZero(counters, "Operation"));
        Entity2.registerCounter(Attachment.class, getLongOrZero(counters, "Attachment"));
        Entity2.registerCounter(Contact.class, getLongOrZero(counters, "Contact"));
        Entity2.registerCounter(BodyEntity.class, getLongOrZero(counters, "Body"));
        Entity2.registerCounter(HostAuth.class, getLongOrZero(counters, "HostAuth"));
        Entity2.registerCounter(SecurityPolicy.class, getLongOrZero(counters, "Policy"));
        Entity2.registerCounter(Task.class, getLongOrZero(counters, "Task"));
    }

    private long getLongOrZero(Map<String,Long> counters, String key) {
        Long value = counters.get(key);
        return value == null ? 0 : value.longValue();
    }

    public Map<String,Long> getCounters() {
        return MetaManager.getProvider().getIdLookup();
    }
}
