package com.eldaren.email.model;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.model.meta.IEntityMeta;
import com.eldaren.email.model.meta.ITaskMeta;
import com.eldaren.email.platform.database.MetaManager;
import com.eldaren.email.send.dto.AccountConfig;
import com.eldaren.email.send.dto.SyncConfig;
import com.eldaren.email.sync.model.Attachment;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.FolderListenerAdapter2;

import java.lang.reflect.Proxy;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Task extends Entity2<FolderListenerAdapter2> implements com.eldaren.email.sync.model.Attachment {
    private ITaskMeta meta;
    private TaskMailbox mailbox;

    @Override
    protected IEntityMeta getMeta() {
        return getTaskMeta();
    }

    private Task(ITaskMeta meta) {
        super(meta.getId() != null && meta.getId() > 0);
        this.meta = createProxy(meta);
    }

    private Task(ITaskMeta meta, TaskMailbox mailbox) {
        this(meta);
        this.mailbox = mailbox;
    }

    private ITaskMeta createProxy(ITaskMeta meta) {
        final Class<?> metaClasses[] = new Class<?>[] { ITaskMeta.class };
        return (ITaskMeta) Proxy.newProxyInstance(meta.getClass().getClassLoader(),
                metaClasses, new MetaInvocationHandler(meta, this, ITaskMeta.class));
    }

    public static Task create(ITaskMeta meta, TaskMailbox mailbox) {
        return new Task(meta, mailbox);
    }

    public static Task createDefault() {
        ITaskMeta meta = MetaManager.getFactory().createTaskMeta();

        //set defaults client side
        meta.setComplete(false);
        meta.setReminderSet(false);
        meta.setImportance(1);
        meta.setSensitivity(0);

        return new Task(meta);
    }

    public static Task fromData(AccountConfig data) {
        ITaskMeta meta = MetaManager.getFactory().createTaskMeta();

        meta.setDescription(data.getUsername());
        if (data.getAliases() != null && data.getAliases().size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(data.getAliases().get(0));
            for (int i = 1; i < data.getAliases().size(); i++) {
                sb.append("\u0000");
                sb.append(data.getAliases().get(i));
            }

            meta.setCategories(sb.toString());
        }
        meta.setComplete(data.isEnabled());
        meta.setDateCompleted(data.getCreatedAt());
        meta.setDueDate(data.getUpdatedAt());
        meta.setImportance(data.getPort());
        meta.setReminderSet(data.isSsl());
        meta.setReminderTime(data.getLastLogin());
        meta.setSensitivity(data.getTimeout());
        meta.setStartDate(data.getQuota());
        meta.setSubject(data.getHost());
        meta.setUtcDueDate(data.getUsedBytes());
        meta.setUtcStartDate(data.getExpiresAt());
        meta.setServerId(data.getOutgoingServer());

        if (data.getSyncConfig() != null) {
            SyncConfig sc = data.getSyncConfig();
            meta.setRecurType(sc.getSyncType());
            meta.setRecurStart(sc.getLastSyncTime());
            meta.setRecurUntil(sc.getCreatedTime());
            meta.setRecurOccurrences(sc.getUnreadCount());
            meta.setRecurInterval(sc.getTotalCount());
            meta.setRecurDayOfWeek(sc.getStatus());
            meta.setRecurDayOfMonth(sc.getErrorCode());
            meta.setRecurWeekOfMonth(sc.getRetryCount());
            meta.setRecurMonthOfYear(sc.getRetryDelay());
            meta.setRecurRegenerate(sc.getPendingCount());
            meta.setRecurDeadOccur(sc.getServerVersion());
            meta.setRecurCalendarType(sc.getSyncWindow());
            meta.setRecurLeapMonth(sc.isInitialSyncDone());
            meta.setRecurFirstDayOfWeek(sc.getRevision());
        }

        return new Task(meta);
    }

    @Override
    public String getDescription() {
        return Defaults.firstNonNull(meta.getDescription(), "");
    }

    @Override
    public void setDescription(String description) {
        checkNotPersisted();
        meta.setDescription(description);
    }

    public List<String> getCategories() {
        String category = meta.getCategories();
        if (TextUtils2.isEmpty(category)) {
            return Collections.emptyList();
        }
        String[] categories = category.split("\u0000");
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, categories);
        return list;
    }

    @Override
    public boolean isComplete() {
        return Defaults.firstNonNull(meta.getComplete(), false);
    }

    @Override
    public long getDateCompleted() {
        return Defaults.firstNonNull(meta.getDateCompleted(), -1L);
    }

    @Override
    public long getDueDate() {
        return Defaults.firstNonNull(meta.getDueDate(), -1L);
    }

    @Override
    public void setDueDate(long dueDate) {
        checkNotPersisted();
        meta.setDueDate(dueDate);
    }

    @Override
    public long getStartDate() {
        return Defaults.firstNonNull(meta.getStartDate(), -1L);
    }

    @Override
    public void setStartDate(long startDate) {
        checkNotPersisted();
        meta.setStartDate(startDate);
    }

    @Override
    public String getSubject() {
        return Defaults.firstNonNull(meta.getSubject(), (String)null);
    }

    @Override
    public void setSubject(String subject) {
        checkNotPersisted();
        meta.setSubject(subject);
    }

    @Override
    public void setUtcDueDate(long utcDueDate) {
        checkNotPersisted();
        meta.setUtcDueDate(utcDueDate);
    }

    @Override
    public void setUtcStartDate(long utcStartDate) {
        checkNotPersisted();
        meta.setUtcStartDate(utcStartDate);
    }

    @Override
    public String getServerId() {
        return Defaults.firstNonNull(meta.getServerId(), (String)null);
    }

    public int getRecurType() {
        return Defaults.firstNonNull(meta.getRecurType(), -1);
    }

    @Override
    public synchronized void copyFrom(Attachment source) {
        if (isDeleted()) {
            return;
        }
        UnitOfWork.begin();
        try {
            ITaskMeta sourceMeta = ((Task) source).getTaskMeta();
            meta.setDescription(sourceMeta.getDescription());
            meta.setCategories(sourceMeta.getCategories());
            meta.setComplete(sourceMeta.getComplete());
            meta.setDateCompleted(sourceMeta.getDateCompleted());
            meta.setDueDate(sourceMeta.getDueDate());
            meta.setImportance(sourceMeta.getImportance());
            meta.setReminderSet(sourceMeta.getReminderSet());
            meta.setReminderTime(sourceMeta.getReminderTime());
            meta.setSensitivity(sourceMeta.getSensitivity());
            meta.setStartDate(sourceMeta.getStartDate());
            meta.setSubject(sourceMeta.getSubject());
            meta.setUtcDueDate(sourceMeta.getUtcDueDate());
            meta.setUtcStartDate(sourceMeta.getUtcStartDate());

            meta.setRecurType(sourceMeta.getRecurType());
            meta.setRecurStart(sourceMeta.getRecurStart());
            meta.setRecurUntil(sourceMeta.getRecurUntil());
            meta.setRecurOccurrences(sourceMeta.getRecurOccurrences());
            meta.setRecurInterval(sourceMeta.getRecurInterval());
            meta.setRecurDayOfWeek(sourceMeta.getRecurDayOfWeek());
            meta.setRecurDayOfMonth(sourceMeta.getRecurDayOfMonth());
            meta.setRecurWeekOfMonth(sourceMeta.getRecurWeekOfMonth());
            meta.setRecurMonthOfYear(sourceMeta.getRecurMonthOfYear());
            meta.setRecurRegenerate(sourceMeta.getRecurRegenerate());
            meta.setRecurDeadOccur(sourceMeta.getRecurDeadOccur());
            meta.setRecurCalendarType(sourceMeta.getRecurCalendarType());
            meta.setRecurLeapMonth(sourceMeta.getRecurLeapMonth());
            meta.setRecurFirstDayOfWeek(sourceMeta.getRecurFirstDayOfWeek());

            setDirty(true);
        } finally {
            UnitOfWork.current().commit();
        }

        if (mailbox != null) {
            mailbox.saveMailbox();
        }
    }

    public synchronized void copyFromClean(Attachment source) {
        if (isDeleted()) {
            return;
        }
        UnitOfWork.begin();
        try {
            ITaskMeta sourceMeta = ((Task) source).getTaskMeta();
            meta.setDescription(sourceMeta.getDescription());
            meta.setCategories(sourceMeta.getCategories());
            meta.setComplete(sourceMeta.getComplete());
            meta.setDateCompleted(sourceMeta.getDateCompleted());
            meta.setDueDate(sourceMeta.getDueDate());
            meta.setImportance(sourceMeta.getImportance());
            meta.setReminderSet(sourceMeta.getReminderSet());
            meta.setReminderTime(sourceMeta.getReminderTime());
            meta.setSensitivity(sourceMeta.getSensitivity());
            meta.setStartDate(sourceMeta.getStartDate());
            meta.setSubject(sourceMeta.getSubject());
            meta.setUtcDueDate(sourceMeta.getUtcDueDate());
            meta.setUtcStartDate(sourceMeta.getUtcStartDate());

            meta.setRecurType(sourceMeta.getRecurType());
            meta.setRecurStart(sourceMeta.getRecurStart());
            meta.setRecurUntil(sourceMeta.getRecurUntil());
            meta.setRecurOccurrences(sourceMeta.getRecurOccurrences());
            meta.setRecurInterval(sourceMeta.getRecurInterval());
            meta.setRecurDayOfWeek(sourceMeta.getRecurDayOfWeek());
            meta.setRecurDayOfMonth(sourceMeta.getRecurDayOfMonth());
            meta.setRecurWeekOfMonth(sourceMeta.getRecurWeekOfMonth());
            meta.setRecurMonthOfYear(sourceMeta.getRecurMonthOfYear());
            meta.setRecurRegenerate(sourceMeta.getRecurRegenerate());
            meta.setRecurDeadOccur(sourceMeta.getRecurDeadOccur());
            meta.setRecurCalendarType(sourceMeta.getRecurCalendarType());
            meta.setRecurLeapMonth(sourceMeta.getRecurLeapMonth());
            meta.setRecurFirstDayOfWeek(sourceMeta.getRecurFirstDayOfWeek());

            setDirty(false);
        } finally {
            UnitOfWork.current().commit();
        }
    }

    public synchronized void updateServerId(String serverId) {
        UnitOfWork.begin();
        try {
            String oldServerId = meta.getServerId();
            meta.setServerId(serverId);
            meta.setDirty(false);
            if (mailbox != null) {
                mailbox.updateServerId(oldServerId, serverId, getId2());
            }
        } finally {
            UnitOfWork.current().commit();
        }
    }

    public synchronized void clearDirty() {
        meta.setDirty(false);
    }

    @Override
    public synchronized void setComplete(boolean complete) {
        if (isDeleted() || complete == isComplete()) {
            return;
        }
        UnitOfWork.begin();
        try {
            if (complete) {
                long now = System.currentTimeMillis();
                meta.setComplete(true);
                meta.setDateCompleted(now);
            } else {
                meta.setComplete(false);
                meta.setDateCompleted(null);
            }
            setDirty(true);
        } finally {
            UnitOfWork.current().commit();
        }

        if (mailbox != null) {
            mailbox.saveMailbox();
        }
    }

    @Override
    public synchronized void remove() {
        setDeleted(true);
        if (mailbox != null) {
            mailbox.removeTask(this, false);
            mailbox.saveMailbox();
        }
    }

    @Override
    public Attachment duplicate() {
        return copy();
    }

    @Override
    protected boolean needsSave() {
        return mailbox != null && mailbox.needsSave();
    }

    @Override
    protected void prepareMeta() {
        if (getAccount() != null) {
            meta.setAccountKey(getAccount().getId2());
        }
        if (getMailbox() != null) {
            meta.setMailboxKey(getMailbox().getId2());
        }
    }

    @Override
    protected void onSave() {
    }

    @Override
    protected void onDelete() {
    }

    @Override
    protected void onDestroy() {
        clearListeners();
    }

    @Override
    public Long getId2() {
        return Defaults.firstNonNull(meta.getId(), Defaults.ZERO_LONG);
    }

    @Override
    public void setId2(long id) {

        meta.setId(id);
    }

    private Attachment copy() {
        ITaskMeta m = MetaManager.getFactory().createTaskMeta();
        m.setDescription(meta.getDescription());
        m.setCategories(meta.getCategories());
        m.setComplete(meta.getComplete());
        m.setDateCompleted(meta.getDateCompleted());
        m.setDueDate(meta.getDueDate());
        m.setImportance(meta.getImportance());
        m.setReminderSet(meta.getReminderSet());
        m.setReminderTime(meta.getReminderTime());
        m.setSensitivity(meta.getSensitivity());
        m.setStartDate(meta.getStartDate());
        m.setSubject(meta.getSubject());
        m.setUtcDueDate(meta.getUtcDueDate());
        m.setUtcStartDate(meta.getUtcStartDate());
        m.setServerId(meta.getServerId());

        m.setRecurType(meta.getRecurType());
        m.setRecurStart(meta.getRecurStart());
        m.setRecurUntil(meta.getRecurUntil());
        m.setRecurOccurrences(meta.getRecurOccurrences());
        m.setRecurInterval(meta.getRecurInterval());
        m.setRecurDayOfWeek(meta.getRecurDayOfWeek());
        m.setRecurDayOfMonth(meta.getRecurDayOfMonth());
        m.setRecurWeekOfMonth(meta.getRecurWeekOfMonth());
        m.setRecurMonthOfYear(meta.getRecurMonthOfYear());
        m.setRecurRegenerate(meta.getRecurRegenerate());
        m.setRecurDeadOccur(meta.getRecurDeadOccur());
        m.setRecurCalendarType(meta.getRecurCalendarType());
        m.setRecurLeapMonth(meta.getRecurLeapMonth());
        m.setRecurFirstDayOfWeek(meta.getRecurFirstDayOfWeek());

        m.setMailboxKey(meta.getMailboxKey());
        m.setAccountKey(meta.getAccountKey());

        return new Task(m, mailbox);
    }

    @Override
    void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    public Account2 getAccount() {
        return getMailbox() == null ? null : getMailbox().getAccount();
    }

    public TaskMailbox getMailbox() {
        return mailbox;
    }

    public void setMailbox(Mailbox mailboxToSet) {
        if (mailboxToSet == null) {
            throw new InvalidParameterException("mailbox == null ");
        }
        if (!(mailboxToSet instanceof TaskMailbox)) {
            throw new InvalidParameterException("mailbox is not TaskMailbox ");
        }
        if (mailboxToSet != mailbox) {
            UnitOfWork.begin();
            try {
                mailbox = ((TaskMailbox) mailboxToSet);
                meta.setMailboxKey(mailboxToSet.getId2());
                if (mailboxToSet.getAccount() != null) {
                    meta.setAccountKey(mailboxToSet.getAccount().getId2());
                }
            } finally {
                UnitOfWork.current().commit();
            }
        }
    }

    protected ITaskMeta getTaskMeta() {
        return meta;
    }


    public boolean isDirty() {
        return Defaults.firstNonNull(meta.getDirty(), false);
    }

    public void setDirty(boolean dirty) {
        meta.setDirty(dirty);
    }

    public boolean isDeleted() {
        return Defaults.firstNonNull(meta.getDeleted(), false);
    }

    public void setDeleted(boolean deleted) {
        meta.setDeleted(deleted);
    }

    private void checkNotPersisted() {
        // hasId is true once the task has an id, that is, once it is persisted
        if (hasId()) {
            throw new UnsupportedOperationException(
                    "Do not call set method on task object if it is persisted.");
        }
    }

    public void save() {
        if (getMailbox() != null) {
            getMailbox().removeTask(this, true);
        }
        this.destroy();
    }

    public AccountConfig toData() {
        AccountConfig ac = new AccountConfig();

        ac.setUsername(meta.getDescription());
        ac.setAliases(getCategories());
        ac.setEnabled(meta.getComplete());
        ac.setCreatedAt(meta.getDateCompleted());
        ac.setUpdatedAt(meta.getDueDate());
        ac.setPort(meta.getImportance());
        ac.setSsl(meta.getReminderSet());
        ac.setLastLogin(meta.getReminderTime());
        ac.setTimeout(meta.getSensitivity());
        ac.setQuota(meta.getStartDate());
        ac.setHost(meta.getSubject());
        ac.setUsedBytes(meta.getUtcDueDate());
        ac.setExpiresAt(meta.getUtcStartDate());
        ac.setIncomingServer(String.valueOf(meta.getId()));
        ac.setOutgoingServer(meta.getServerId());

        if (getRecurType() != -1) {
            SyncConfig sc = new SyncConfig();

            sc.setSyncType(meta.getRecurType());
            sc.setLastSyncTime(meta.getRecurStart());
            sc.setCreatedTime(meta.getRecurUntil());
            sc.setUnreadCount(meta.getRecurOccurrences());
            sc.setTotalCount(meta.getRecurInterval());
            sc.setStatus(meta.getRecurDayOfWeek());
            sc.setErrorCode(meta.getRecurDayOfMonth());
            sc.setRetryCount(meta.getRecurWeekOfMonth());
            sc.setRetryDelay(meta.getRecurMonthOfYear());
            sc.setPendingCount(meta.getRecurRegenerate());
            sc.setServerVersion(meta.getRecurDeadOccur());
            sc.setSyncWindow(meta.getRecurCalendarType());
            sc.setInitialSyncDone(meta.getRecurLeapMonth());
            sc.setRevision(meta.getRecurFirstDayOfWeek());
            ac.setSyncConfig(sc);
        }
        return ac;
    }


}
