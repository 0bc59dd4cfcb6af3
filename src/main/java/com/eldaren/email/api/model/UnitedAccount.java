/*
 * Abstract root of an account model that spans every configured account. It offers lookups of
 * accounts, messages, mailboxes, conversations, attachments and contacts by id, email or name. It
 * also provides observers, task posting, login and daily data statistics. The single instance
 * comes from ModelFactory through getInstance, and release calls reset on that same factory. Its
 * root mailbox is the united inbox. setDefaultAccount records the chosen default in Preferences
 * both as an id and as a key.
 */
package com.eldaren.email.api.model;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.eldaren.email.context.Preferences;
import com.eldaren.email.login.IConfig;
import com.eldaren.email.login.ILoginCallback;
import com.eldaren.email.login.ILoginHandler;
import com.eldaren.email.model.LoadObserver;
import com.eldaren.email.model.IUnitedInbox;
import com.eldaren.email.model.UnitedAccountObserver;
import com.eldaren.email.model.factory.ModelFactory;

import java.util.Collection;
import java.util.List;

public abstract class UnitedAccount implements IBaseAccount {
    /**
     * Id 1L << 60 (1152921504606846976), which setDefaultAccount compares against to recognise the
     * united account instead of looking up a real one.
     */
    public static long UNITED_ACCOUNT_ID = 1L << 60;

    @Override
    public IBaseMailbox getRootMailbox() {
        // The united inbox serves as the root, so callers walking from the root start at the
        // merged inbox.
        return getUnitedInbox();
    }

    public abstract IAccount getAccount(long accountId) throws EntityNotFoundException;

    public abstract IAccount getAccount(String email) throws EntityNotFoundException;

    public abstract IAccount getDefaultAccount();

    public abstract IAccount getCurrentAccount();

    public abstract Collection<? extends IAccount> getAccounts();

    public abstract Collection<? extends IAccount> getActiveAccounts();

    public abstract int getAccountCount();

    public abstract List<? extends IAccount> getAccountList();

    public abstract void setAccountOrder(IAccount account, int newPosition);

    public abstract IMessage getMessage(long messageId) throws EntityNotFoundException;

    public abstract IAttachment getAttachment(long attachmentId) throws EntityNotFoundException;

    public abstract IContact getContact(String email) throws EntityNotFoundException;

    public abstract Collection<? extends IContact> getContacts();

    public abstract IConversation getConversation(long conversationId) throws EntityNotFoundException;

    public abstract List<? extends IMessage> getMessages();

    public abstract IUnitedInbox getUnitedInbox();

    public abstract IMailbox getMailbox(long id) throws EntityNotFoundException;

    public abstract void addContact(IContact contact);

    public abstract void setSyncEnabled(boolean syncEnabled);

    public abstract void reload();

    /**
     * This overload also accepts an optional Handler, annotated nullable; the later two-argument
     * overload takes neither annotation nor Handler.
     */
    public abstract ILoginHandler login(@NonNull IConfig config, @NonNull ILoginCallback loginCallback, @Nullable Handler handler);

    public abstract void addAccount(IAccount account);

    public abstract void removeAccount(IAccount account);

    public abstract void addObserver(UnitedAccountObserver observer);

    public static void release() {
        ModelFactory.getInstance().reset();
    }

    /**
     * Stores the id first, then the key: 'united_account' for UNITED_ACCOUNT_ID, otherwise the key
     * of the account found through getInstance().
     */
    public static void setDefaultAccount(Context context, long accountId) {
        Preferences preferencess = Preferences.getInstance(context);
        preferencess.setDefaultAccountId(accountId);
        if (UNITED_ACCOUNT_ID == accountId)
            preferencess.setDefaultAccountKey("united_account");
        else {
            try {
                IAccount account = getInstance().getAccount(accountId);
                preferencess.setDefaultAccountKey(account.getAccountInfo().getKey());
            } catch (EntityNotFoundException e) {
                preferencess.setDefaultAccountKey("united_account");
            }
        }
    }

    public static UnitedAccount getInstance() {
        return ModelFactory.getInstance().getUnitedAccount();
    }

    public abstract void removeObserver(UnitedAccountObserver observer);

    public abstract List<? extends IMashUpMailbox> getMashUpMailboxes();

    /**
     * Element type returned by getDailyStatistics: a byte total, a date and a list of hourly byte
     * counts, all public fields set directly with no checks.
     */
    public static class DailyDataStatistics {
        public long totalBytes;
        public long date;
        public List<Long> hourlyBytes;
    }

    public abstract void post(Runnable action);

    public abstract void cancelTask(Runnable task);

    public abstract List<DailyDataStatistics> getDailyStatistics(long fromDate, long toDate);

    public abstract void clear();

    public abstract void addLoadObserver(LoadObserver observer);

    public abstract void removeLoadObserver(LoadObserver observer);

    public abstract void postTask(Runnable task);

    public abstract void removeTask(Runnable task);

    public abstract Collection<? extends IAccount> getEnabledAccounts();

    public abstract IAccount getAccountById(long id) throws EntityNotFoundException;

    public abstract IAccount getAccountByEmail(String email) throws EntityNotFoundException;

    public abstract IConversation getConversationById(long key) throws EntityNotFoundException;

    public abstract IMailbox getMailboxById(long id) throws EntityNotFoundException;

    public abstract IMessage getMessageById(long id) throws EntityNotFoundException;

    public abstract IAttachment getAttachmentById(long id) throws EntityNotFoundException;

    public abstract IContact getContactByName(String name) throws EntityNotFoundException;

    public abstract void updateAccount(IAccount account, int index);

    public abstract void setDefault(IAccount account);

    public abstract void setOnline(boolean isOnline);

    public abstract ILoginHandler login(IConfig config, ILoginCallback loginCallback);
}
