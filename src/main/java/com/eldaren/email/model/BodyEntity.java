/*
 * Keeps one mail body, meaning its HTML and plain-text content plus reply text, intro text, sizes,
 * charsets, transfer encodings and a quote position, on top of an IBodyMeta record. It moves that
 * content between memory, an optional external string cache, files written through SecurityFacade
 * stream wrappers, and the database. Readers use getNickname for HTML and getDisplayName for text;
 * both fall back from the in-memory meta to the cache, then to a body file or a database lookup.
 * Setters mark a part dirty, and copyMeta (the save path) spills long dirty parts to files, builds
 * the meta copy to store and clears the dirty marks. A background thread later drops saved content
 * from memory so it is reloaded on demand, and a read-write lock guards the content and dirty
 * marks across these paths.
 */
package com.eldaren.email.model;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.convert.MetaConverter;
import com.eldaren.email.helper.AddressUtils;
import com.eldaren.email.helper.SharedBufferPool;
import com.eldaren.email.utils.common.PooledByteArrayOutStream;
import com.eldaren.email.mailutil.BodyFiles;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.meta.IBodyMeta;
import com.eldaren.email.model.meta.IEntityMeta;
import com.eldaren.email.platform.database.MetaManager;
import com.eldaren.email.platform.database.StringCache2;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.send.dto.MailboxInfo;
import com.eldaren.email.encoding.MimeWriter;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Recipient;
import com.eldaren.email.sync.model.SettingsListenerAdapter;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Serves the Recipient interface with body fields: getNickname/setNickname carry the HTML content,
 * getDisplayName/setDisplayName the plain text, getEmail the HTML reply, getType the text reply,
 * getGroup the intro text and getCount the quote start.
 */
public class BodyEntity extends Entity2<SettingsListenerAdapter> implements Recipient
{
    @Override
    public MessageItem getAddress()
    {
        // Returns the owning message, which is null for bodies built with create.
        return getAccount();
    }

    @Override
    protected IEntityMeta getMeta()
    {
        return getBodyMeta();
    }

    /**
     * The persisted flag passed up is true only for a non-null id above zero. The owner is set
     * before loadContentFromFiles because that method needs the owner's account to locate files. A
     * body that is not yet persisted starts with both parts dirty, so its first save writes both.
     */
    protected BodyEntity(MailMessage mailMessage, IBodyMeta body)
    {
        super(body.getId() != null && body.getId() > 0);
        storedMeta = body;
        bodyMeta = createMetaProxy(storedMeta);
        this.account = mailMessage;
        // The cache accessor is fetched only when MetaManager is initialized; otherwise
        // contentCache stays null, and every path that touches the cache is reached only while
        // useExternalCache is true.
        useExternalCache = MetaManager.isInitialized();
        if (useExternalCache)
        {
            contentCache = MetaManager.getAccessor();
        }
        // Reads nothing when there is no owner, so bodies from create never read files here.
        loadContentFromFiles(body);
        if (!isPersisted())
        {
            htmlDirty = true;
            textDirty = true;
        }
    }

    /**
     * Wraps the meta in a dynamic proxy that implements only IBodyMeta, using the meta's class
     * loader and a MetaInvocationHandler that also receives this entity.
     */
    private IBodyMeta createMetaProxy(IBodyMeta bodyMeta)
    {
        return (IBodyMeta) Proxy.newProxyInstance(
                bodyMeta.getClass().getClassLoader(),
                new Class[] { IBodyMeta.class },
                new MetaInvocationHandler(bodyMeta, this, IBodyMeta.class));
    }

    /**
     * Create another BodyEntity that has the same content with current body
     */
    BodyEntity copy()
    {
        IBodyMeta copy = MetaManager.getFactory().createBodyMeta();
        copy.setFlags(getBodyMeta().getFlags());
        // Content is copied through getNickname and getDisplayName rather than from the raw meta,
        // so HTML or text that was released or held only in a file, the cache or the database row
        // is loaded into the copy. The id and owner are not copied, and create gives the new
        // entity no owning message.
        copy.setHtmlContent(getNickname());
        copy.setTextContent(getDisplayName());
        copy.setHtmlReply(getBodyMeta().getHtmlReply());
        copy.setTextReply(getBodyMeta().getTextReply());
        copy.setIntroText(getBodyMeta().getIntroText());
        copy.setQuotedTextStartPos(getBodyMeta().getQuotedTextStartPos());
        copy.setTextSize(getBodyMeta().getTextSize());
        copy.setHtmlSize(getBodyMeta().getHtmlSize());
        copy.setHtmlTransferEncoding(getBodyMeta().getHtmlTransferEncoding());
        copy.setTextTransferEncoding(getBodyMeta().getTextTransferEncoding());
        copy.setHtmlCharset(getBodyMeta().getHtmlCharset());
        copy.setTextCharset(getBodyMeta().getTextCharset());
        copy.setQuoteStart(getBodyMeta().getQuoteStart());
        return create(copy);
    }

    /**
     * Builds a body with no owning message, so nothing is read from body files at construction and
     * getMailAccount returns null until setAccount is called.
     */
    public static BodyEntity create(IBodyMeta body)
    {
        return new BodyEntity(null, body);
    }

    public static BodyEntity createForAccount(MailMessage mailMessage, IBodyMeta body)
    {
        return new BodyEntity(mailMessage, body);
    }

    private static String buildDigest(MailMessage mailMessage)
    {
        // Renders an HTML body from the mailbox info of the message's current body together with a
        // send request built by the message; spillToFile stores the result as the HTML content.
        return MimeWriter.buildHtmlBody(mailMessage.getBodyOrNull().getMailboxInfo(), mailMessage.createSendRequest(false));
    }

    Account2 getMailAccount()
    {
        // Null when there is no owning message; the file paths treat that as having no account and
        // do nothing.
        return account == null ? null : account.getAccount();
    }

    /**
     * Guards the content fields of bodyMeta and the dirty marks: getters and loadContent take the
     * read lock, while setters, updateFrom, copyMeta and releaseContent take the write lock.
     */
    private ReadWriteLock contentLock = new ReentrantReadWriteLock();

    /**
     * Runs at construction to pull file-held content into the meta: flag 1 reads the text file and
     * flag 2 the HTML file. A missing or unreadable file clears the flags through resetLoadState
     * instead of failing construction.
     */
    private synchronized void loadContentFromFiles(IBodyMeta body)
    {
        Account2 account = getMailAccount();
        if (account != null)
        {
            long accountId = account.getId2();
            if (hasFlag(1))
            {
                try
                {
                    body.setTextContent(readBodyFile(accountId, true));
                } catch (FileNotFoundException e)
                {
                    resetLoadState();
                }
            }
            if (hasFlag(2))
            {
                try
                {
                    body.setHtmlContent(readBodyFile(accountId, false));
                } catch (FileNotFoundException e)
                {
                    resetLoadState();
                }
            }
        }
    }

    /**
     * Returns the whole file, read through the SecurityFacade input wrapper, as a string. Every
     * failure surfaces as FileNotFoundException, so callers need only one catch, and each of them
     * then calls resetLoadState.
     */
    private String readBodyFile(long accountId, boolean plainText) throws FileNotFoundException
    {
        File attachmentFile = BodyFiles.getBodyFile(accountId, getId2(), plainText);
        if (attachmentFile == null)
        {
            Logger2.debug("JadeMail", "file can't be found on the underlying file system.");
            throw new FileNotFoundException("file can't be found on the underlying file system.");
        }

        if (!attachmentFile.exists())
        {
            Logger2.debug("JadeMail", "file can't be found on the underlying file system.");
            throw new FileNotFoundException("file can't be found on the underlying file system.");
        }

        InputStream inputStream = null;
        PooledByteArrayOutStream outputStream = null;
        byte[] buff = null;
        byte[] source = null;
        try
        {
            FileInputStream fileStream = new FileInputStream(attachmentFile);
            // Holding fileStream in inputStream before wrapping means that if wrapInput throws,
            // the finally block still closes the raw file stream.
            inputStream = fileStream;
            inputStream = SecurityFacade.getInstance().wrapInput(fileStream);
            // A null wrapper is treated as a failed decryption: the raw stream is closed and the
            // file is deleted, so later loads find no file and skip it.
            if (inputStream == null)
            {
                IOUtils.closeQuietly(fileStream);
                if (!attachmentFile.delete())
                {
                    Logger2.debug("JadeMail", "Delete body file failed.");
                }
                Logger2.debug("JadeMail", "decrypt file failed.");
                throw new FileNotFoundException("decrypt file failed.");
            }
            buff = SharedBufferPool.getDefaultBuffer();
            // The output array is taken from the pool at the file's byte length; both pooled
            // arrays go back to the pool in finally whether or not the copy succeeds.
            source = SharedBufferPool.getExactBuffer((int) attachmentFile.length());
            outputStream = new PooledByteArrayOutStream(source);
            IOUtils.copyLarge(inputStream, outputStream, buff);
            return outputStream.toString();
        } catch (IOException e)
        {
            // A read error also deletes the file, and the error is rethrown without its message as
            // FileNotFoundException.
            if (!attachmentFile.delete())
            {
                Logger2.debug("JadeMail", "Delete body file failed.");
            }
            Logger2.debug("JadeMail", "IOException detected when load body file. %s", e.getMessage());
            throw new FileNotFoundException();

        } finally
        {
            IOUtils.closeQuietly(outputStream);
            IOUtils.closeQuietly(inputStream);
            SharedBufferPool.returnBuffer(buff);
            SharedBufferPool.returnBuffer(source);
        }

    }

    /**
     * Returns false without writing when the content is null or empty or when there is no account;
     * otherwise returns whether writeStreamToFile succeeded.
     */
    private boolean saveContentToFile(String content, boolean isPlainText)
    {
        Account2 account = getMailAccount();
        boolean succeed = false;
        if (!TextUtils2.isEmpty(content) && account != null)
        {
            // String.getBytes() with no argument encodes in the platform default charset.
            InputStream inputStream = new ByteArrayInputStream(content.getBytes());
            File outputFile = BodyFiles.getBodyFile(account.getId2(), getId2(), isPlainText);
            succeed = writeStreamToFile(inputStream, outputFile);
        } else
        {
            Logger2.error("JadeMail", "Try to save a null content to file!");
        }

        return succeed;
    }

    /**
     * Copies the stream into the file through the SecurityFacade output wrapper. Any failure,
     * including a null wrapper, is logged rather than thrown, and the partly written file is
     * deleted so no truncated body is left for readBodyFile to find.
     */
    private boolean writeStreamToFile(InputStream inputStream, File outputFile)
    {
        boolean succeed = false;
        OutputStream outputStream = null;
        byte[] buff = SharedBufferPool.getDefaultBuffer();
        try
        {
            FileOutputStream fileStream = new FileOutputStream(outputFile);
            outputStream = SecurityFacade.getInstance().wrapOutput(fileStream);
            if (outputStream == null)
            {
                IOUtils.closeQuietly(fileStream);
                throw new IOException("encrypt file failed.");
            }
            IOUtils.copyLarge(inputStream, outputStream, buff);
            outputStream.flush();
            succeed = true;
        } catch (IOException e)
        {
            Logger2.debug("JadeMail", "IOException detected when saving body file. %s", e.getMessage());
        } finally
        {
            SharedBufferPool.returnBuffer(buff);
            IOUtils.closeQuietly(outputStream);
        }

        if (!succeed)
        {
            if (!outputFile.delete())
            {
                Logger2.debug("JadeMail", "Delete corrupted body file failed!");
            }
        }
        return succeed;
    }

    /**
     * Returns true only when the file existed and was deleted; a missing file, no account or a
     * failed delete all give false.
     */
    private boolean deleteBodyFile(boolean isPlainText)
    {
        boolean succeed = false;
        Account2 account = getMailAccount();
        if (account != null)
        {
            File attachmentFile = BodyFiles.getBodyFile(account.getId2(), getId2(), isPlainText);
            if (attachmentFile != null && attachmentFile.exists()
                    && attachmentFile.delete())
            {
                succeed = true;
            }
        }
        return succeed;
    }

    @Override
    protected boolean needsSave()
    {
        // Defers to the owning message; a body with no owner never reports that it needs saving.
        if (account != null)
        {
            return account.needsSave();
        }
        return false;
    }

    @Override
    protected void prepareMeta()
    {
        // Links the body row to its message by the message id; copyMeta calls this first.
        bodyMeta.setMessageKey(getAccount().getId2());
    }

    /**
     * Builds the meta record to store. With no owner, it copies the meta as is and leaves the
     * dirty marks set. With an owner, it works under the write lock: it pushes each dirty part to
     * the cache and either into a file or out of files, then copies the meta.
     */
    @Override
    protected IEntityMeta copyMeta()
    {
        prepareMeta();

        IBodyMeta copy;
        boolean releaseHandled = false;
        if (getMailAccount() == null)
        {
            Logger2.info(Logger2.LogCategory.PERSISTENCE, "Account is null when try to save Body entity. ");
            copy = (IBodyMeta) bodyMeta.copy();
        } else
        {
            contentLock.writeLock().lock();
            try
            {

                // Content longer than 20480 chars is kept in a file and flagged (1: text, 2: html)
                if (htmlDirty)
                {
                    // Dirty content goes to the cache first so the getters can still find it there
                    // after releaseContent drops it from memory.
                    if (useExternalCache)
                    {
                        writeHtmlToCache(bodyMeta.getHtmlContent());
                    }
                    // Example: a 30 000-char HTML part sets flag 2 and is written to the HTML
                    // file; if that write fails, the flag is removed and the part stays in the
                    // stored copy. A part of 20 480 chars or fewer, or a null part, clears flag 2
                    // and deletes any older file, so a stale file is not read later.
                    if (bodyMeta.getHtmlContent() != null
                            && bodyMeta.getHtmlContent().length() > 20480)
                    {
                        addFlag(2);
                        if (!saveContentToFile(bodyMeta.getHtmlContent(), false))
                        {
                            removeFlag(2);
                        }
                    } else
                    {
                        removeFlag(2);
                        deleteBodyFile(false);
                    }
                }
                if (textDirty)
                {
                    if (useExternalCache)
                    {
                        writeTextToCache(bodyMeta.getTextContent());
                    }
                    // Same rule for the text part, using flag 1 and the text file.
                    if (bodyMeta.getTextContent() != null
                            && bodyMeta.getTextContent().length() > 20480)
                    {
                        addFlag(1);
                        if (!saveContentToFile(bodyMeta.getTextContent(), true))
                        {
                            removeFlag(1);
                        }
                    } else
                    {
                        removeFlag(1);
                        deleteBodyFile(true);
                    }
                }

                // Content that now lives in a file is nulled in the copy, so the stored row does
                // not also hold it.
                copy = (IBodyMeta) bodyMeta.copy();
                if (htmlDirty && hasFlag(2))
                {
                    copy.setHtmlContent(null);
                }
                if (textDirty && hasFlag(1))
                {
                    copy.setTextContent(null);
                }
                // A clean part with no file and null in memory, as after releaseContent, is
                // fetched from the database row by id, so the copy does not store null over it.
                // Example: text clean and released while HTML is dirty gives only loadText true,
                // and the text comes from findById.
                boolean loadHtml = !htmlDirty && !hasFlag(2) && bodyMeta.getHtmlContent() == null;
                boolean loadText = !textDirty && !hasFlag(1) && bodyMeta.getTextContent() == null;
                if (loadHtml || loadText)
                {
                    IBodyMeta oldBody = MetaManager.getProvider().getMetaQueryHelper()
                            .findById(getId2());
                    if (oldBody != null)
                    {
                        if (loadHtml)
                        {
                            copy.setHtmlContent(oldBody.getHtmlContent());
                        }
                        if (loadText)
                        {
                            copy.setTextContent(oldBody.getTextContent());
                        }
                    }
                }

                // Release is scheduled only when the cache is on and some content is in memory;
                // released parts are read back later through the cache or the loaders.
                releaseHandled = useExternalCache
                        && (bodyMeta.getHtmlContent() != null || bodyMeta.getTextContent() != null);

                // The marks are cleared inside the lock, so a setter that runs after the save
                // re-marks its part for the next save.
                htmlDirty = false;
                textDirty = false;
            } finally
            {
                contentLock.writeLock().unlock();
            }
        }
        // Scheduling after unlocking keeps one lock order: the handler thread holds the
        // pendingReleases monitor while taking this write lock, so calling track under the write
        // lock could deadlock.
        if (releaseHandled)
        {
            BodyReleaseHandler.schedule(this);
        }
        return copy;
    }

    @Override
    protected void onSave()
    {

    }

    /**
     * Removes the body files whose flag is set; the flags themselves are left unchanged.
     */
    @Override
    protected void onDelete()
    {
        Account2 account = getMailAccount();
        if (account != null)
        {
            if (hasFlag(1))
            {
                deleteBodyFile(true);
            }
            if (hasFlag(2))
            {
                deleteBodyFile(false);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
    }

    @Override
    public Long getId2()
    {
        // Returns 0 when the meta has no id yet.
        return Defaults.firstNonNull(bodyMeta.getId(), Defaults.ZERO_LONG);
    }

    @Override
    public void setId2(long id)
    {
        this.bodyMeta.setId(id);
    }

    public MailMessage getAccount()
    {
        return account;
    }

    /**
     * Attaching a message lets the file and database paths find the account through
     * getMailAccount.
     */
    void setAccount(MailMessage account)
    {
        this.account = account;
    }

    /**
     * Merges another meta into this one: only non-null fields overwrite, so a partial update
     * leaves the other fields alone, and the id and message key are never taken. Setting either
     * content part marks it dirty for the next save. The lock is taken before UnitOfWork.begin and
     * released after commit, the same order setDisplayName and setNickname use.
     */
    void updateFrom(IBodyMeta bodyMeta)
    {
        contentLock.writeLock().lock();
        UnitOfWork.begin();
        try
        {
            if (bodyMeta.getFlags() != null)
            {
                this.bodyMeta.setFlags(bodyMeta.getFlags());
            }
            if (bodyMeta.getHtmlContent() != null)
            {
                htmlDirty = true;
                this.bodyMeta.setHtmlContent(bodyMeta.getHtmlContent());
            }
            if (bodyMeta.getTextContent() != null)
            {
                textDirty = true;
                this.bodyMeta.setTextContent(bodyMeta.getTextContent());
            }
            if (bodyMeta.getHtmlReply() != null)
            {
                this.bodyMeta.setHtmlReply(bodyMeta.getHtmlReply());
            }
            if (bodyMeta.getTextReply() != null)
            {
                this.bodyMeta.setTextReply(bodyMeta.getTextReply());
            }
            if (bodyMeta.getIntroText() != null)
            {
                this.bodyMeta.setIntroText(bodyMeta.getIntroText());
            }
            if (bodyMeta.getQuotedTextStartPos() != null)
            {
                this.bodyMeta.setQuotedTextStartPos(bodyMeta.getQuotedTextStartPos());
            }

            if (bodyMeta.getTextLocation() != null)
            {
                this.bodyMeta.setTextLocation(bodyMeta.getTextLocation());
            }
            if (bodyMeta.getHtmlLocation() != null)
            {
                this.bodyMeta.setHtmlLocation(bodyMeta.getHtmlLocation());
            }
            if (bodyMeta.getTextSize() != null)
            {
                this.bodyMeta.setTextSize(bodyMeta.getTextSize());
            }
            if (bodyMeta.getHtmlSize() != null)
            {
                this.bodyMeta.setHtmlSize(bodyMeta.getHtmlSize());
            }
            if (bodyMeta.getHtmlTransferEncoding() != null)
            {
                this.bodyMeta.setHtmlTransferEncoding(bodyMeta.getHtmlTransferEncoding());
            }
            if (bodyMeta.getTextTransferEncoding() != null)
            {
                this.bodyMeta.setTextTransferEncoding(bodyMeta.getTextTransferEncoding());
            }
            if (bodyMeta.getHtmlCharset() != null)
            {
                this.bodyMeta.setHtmlCharset(bodyMeta.getHtmlCharset());
            }
            if (bodyMeta.getTextCharset() != null)
            {
                this.bodyMeta.setTextCharset(bodyMeta.getTextCharset());
            }
            if (bodyMeta.getQuoteStart() != null)
            {
                this.bodyMeta.setQuoteStart(bodyMeta.getQuoteStart());
            }
        } finally
        {
            UnitOfWork.current().commit();
            contentLock.writeLock().unlock();
        }
    }

    protected IBodyMeta getBodyMeta()
    {
        return bodyMeta;
    }

    /**
     * Builds a MailboxInfo from the meta, then sets smtpAddress to the HTML and legacyDn to the
     * text through the loading getters, so content not held in memory is filled in. applySummary
     * reads those two fields back the same way.
     */
    MailboxInfo getMailboxInfo()
    {
        MailboxInfo result;
        result = MetaConverter.toBodyModel(getBodyMeta());
        result.setSmtpAddress(getNickname());
        result.setLegacyDn(getDisplayName());
        return result;
    }

    @Override
    public void clearName()
    {
        // Recomputes the owning message's snippet from the current content.
        account.setSnippet(buildSnippet());
    }

    /**
     * HTML wins over text: a non-empty HTML part gives an HTML snippet even when text exists, and
     * with both empty the snippet is null.
     */
    private String buildSnippet()
    {
        String htmlContent = getNickname(), textContent = getDisplayName();
        String snippet = null;
        if (!TextUtils2.isEmpty(htmlContent))
        {
            snippet = AddressUtils.htmlToSnippet(htmlContent);
        } else if (!TextUtils2.isEmpty(textContent))
        {
            snippet = AddressUtils.textToSnippet(textContent);
        }
        return snippet;
    }

    /**
     * The read lock covers only the in-memory check and is released before the cache lookup and
     * loadContent, which takes the read lock itself. Returns null when the text is not in memory
     * and the body has no id or the cache is off. A cache miss falls through to
     * loadContent(false), the text path.
     */
    @Override
    public String getDisplayName()
    {
        String content = null;
        contentLock.readLock().lock();
        try
        {
            if (bodyMeta.getTextContent() != null)
            {
                return bodyMeta.getTextContent();
            }
        } finally
        {
            contentLock.readLock().unlock();
        }
        if (hasId() && useExternalCache)
        {
            content = contentCache.getFirst(getId2());
            if (content == null)
            {
                content = loadContent(false);
            }
        }
        return content;
    }

    @Override
    public void setDisplayName(String textContent)
    {
        contentLock.writeLock().lock();
        UnitOfWork.begin();
        try
        {
            // A null value always marks the text dirty, even if it was already null; an equal
            // string leaves the dirty mark untouched.
            if (textContent == null || !textContent.equals(bodyMeta.getTextContent()))
            {
                textDirty = true;
                bodyMeta.setTextContent(textContent);
            }
        } finally
        {
            UnitOfWork.current().commit();
            contentLock.writeLock().unlock();
        }
    }

    @Override
    public String getNickname()
    {
        String content = null;
        contentLock.readLock().lock();
        try
        {
            if (bodyMeta.getHtmlContent() != null)
            {
                return bodyMeta.getHtmlContent();
            }
        } finally
        {
            contentLock.readLock().unlock();
        }
        if (hasId() && useExternalCache)
        {
            content = contentCache.getSecond(getId2());
            if (content == null)
            {
                content = loadContent(true);
            }
        }
        return content;
    }

    @Override
    public void setNickname(String htmlContent)
    {
        contentLock.writeLock().lock();
        UnitOfWork.begin();
        try
        {
            // Same rule as setDisplayName, for the HTML part.
            if (htmlContent == null || !htmlContent.equals(bodyMeta.getHtmlContent()))
            {
                htmlDirty = true;
                bodyMeta.setHtmlContent(htmlContent);
            }
        } finally
        {
            UnitOfWork.current().commit();
            contentLock.writeLock().unlock();
        }
    }

    /**
     * The plain text and the HTML under their own names (the sync jobs store fetched parts
     * through these).
     */
    public void setTextContent(String textContent)
    {
        setDisplayName(textContent);
    }

    public void setHtmlContent(String htmlContent)
    {
        setNickname(htmlContent);
    }

    /**
     * Returns null for a body that is not persisted. The account id comes from the owner's account
     * or, failing that, from the account key stored on the message meta; without either it returns
     * null. For each part the order is memory, then the body file when its flag is set, then the
     * database row when no flag is set. A value that is found is put into the cache, text in the
     * first slot and HTML in the second.
     */
    private String loadContent(boolean shouldBeHtml)
    {
        String content = null;
        long accountId;
        if (isPersisted())
        {
            Account2 account = getMailAccount();
            if (account == null)
            {
                if (this.account != null && this.account.getMessageMeta().getAccountKey() != null)
                {
                    accountId = this.account.getMessageMeta().getAccountKey();
                } else
                {
                    return content;
                }
            } else
            {
                accountId = account.getId2();
            }
            if (shouldBeHtml)
            {
                contentLock.readLock().lock();
                try
                {
                    if (bodyMeta.getHtmlContent() != null)
                    {
                        return bodyMeta.getHtmlContent();
                    }
                    // A missing or undecryptable file clears the flags through resetLoadState and
                    // leaves content null; with the flag gone, the database lookup below then
                    // runs.
                    if (hasFlag(2))
                    {
                        try
                        {
                            content = readBodyFile(accountId, false);
                        } catch (FileNotFoundException e)
                        {
                            resetLoadState();
                        }
                    }
                } finally
                {
                    contentLock.readLock().unlock();
                }
                // Database errors reported as IllegalStateException are logged and give null
                // rather than propagating.
                if (isPersisted() && content == null && !hasFlag(2)) // lazy load
                {
                    try
                    {
                        IBodyMeta meta = MetaManager.getProvider().getMetaQueryHelper()
                                .findById(getId2());
                        if (meta == null)
                        {
                            Logger2.error("JadeMail", "No body meta in database : ", getId2());
                            return content;
                        }
                        content = meta.getHtmlContent();
                    } catch (IllegalStateException e)
                    {
                        Logger2.warn("JadeMail", e, "Got database error when load body meta : %s", getId2() + ", " + e.getMessage());
                        return content;
                    }
                }
            } else
            {
                // plain text
                contentLock.readLock().lock();
                try
                {
                    if (bodyMeta.getTextContent() != null)
                    {
                        return bodyMeta.getTextContent();
                    }
                    // The text path uses flag 1 and the text file and otherwise mirrors the HTML
                    // path.
                    if (hasFlag(1))
                    {
                        try
                        {
                            content = readBodyFile(accountId, true);
                        } catch (FileNotFoundException e)
                        {
                            resetLoadState();
                        }
                    }
                } finally
                {
                    contentLock.readLock().unlock();
                }
                if (isPersisted() && content == null && !hasFlag(1)) // lazy load
                {
                    try
                    {
                        IBodyMeta meta = MetaManager.getProvider().getMetaQueryHelper()
                                .findById(getId2());
                        if (meta == null)
                        {
                            Logger2.error("JadeMail", "No body meta in database : ", getId2());
                            return content;
                        }
                        content = meta.getTextContent();
                    } catch (IllegalStateException e)
                    {
                        Logger2.warn("JadeMail", e, "Got database error when load body meta : %s", getId2() + ", " + e.getMessage());
                        return content;
                    }
                }
            }

            // Only a loaded value is cached; a null result is not stored, so the next get tries
            // the loaders again.
            if (content != null && hasId()) // try cache
            {
                if (shouldBeHtml)
                {
                    contentCache.putSecond(getId2(), content);
                } else
                {
                    contentCache.putFirst(getId2(), content);
                }
            }
        }
        return content;
    }

    private void writeHtmlToCache(String htmlContent)
    {
        // Null content is skipped; the cache is written only for non-null values.
        if (htmlContent != null)
        {
            contentCache.putSecond(getId2(), htmlContent);
        }
    }

    private void writeTextToCache(String textContent)
    {
        if (textContent != null)
        {
            contentCache.putFirst(getId2(), textContent);
        }
    }

    @Override
    public String getEmail()
    {
        return bodyMeta.getHtmlReply();
    }

    @Override
    public void setEmail(String htmlReply)
    {
        getBodyMeta().setHtmlReply(htmlReply);
    }

    @Override
    public String getType()
    {
        return bodyMeta.getTextReply();
    }

    @Override
    public void setDomain(String textReply)
    {
        getBodyMeta().setTextReply(textReply);
    }

    @Override
    public String getGroup()
    {
        return bodyMeta.getIntroText();
    }

    @Override
    public void setAddress(String introText)
    {
        getBodyMeta().setIntroText(introText);
    }

    public int getFlags()
    {
        // Returns 0 when no flags are stored.
        return Defaults.firstNonNull(bodyMeta.getFlags(), 0);
    }

    public boolean hasFlag(int flag)
    {
        // True only when every bit of the mask is set: flags 3 with mask 2 gives true, and flags 1
        // with mask 3 gives false.
        return (getFlags() & flag) == flag;
    }

    public void addFlag(int flag)
    {
        // Writes only when the bit is missing, so adding a flag that is already set leaves the
        // meta untouched.
        if (!hasFlag(flag))
        {
            bodyMeta.setFlags(getFlags() | flag);
        }
    }

    public void removeFlag(int flag)
    {
        int temp = getFlags();
        // Always writes back, even when the bit was already clear.
        bodyMeta.setFlags(temp & ~flag);
    }

    @Override
    public int getCount()
    {
        // Returns -1 when no quote start is stored; applySummary resets it to null.
        return Defaults.firstNonNull(bodyMeta.getQuoteStart(), -1);
    }

    public void setQuoteStart(int position)
    {
        bodyMeta.setQuoteStart(position);
    }

    public void spillToFile()
    {
        // Replaces the HTML part with an HTML body rendered from the owning message and clears the
        // HTML reply inside one unit of work. The digest is built before the unit begins, and
        // setNickname's own begin and commit run inside this one.
        String digest = buildDigest(account);
        UnitOfWork.begin();
        try
        {
            setNickname(digest);
            setEmail(null);
        } finally
        {
            UnitOfWork.current().commit();
        }
    }

    /**
     * For a synced message the rank is the message's size. Otherwise the HTML size is used if
     * positive, then the text size if positive, else 0; for example, HTML size null and text size
     * 512 gives 512, and both 0 gives 0.
     */
    @Override
    public int getRank()
    {
        int rank;
        if (getAccount().isSynced())
        {
            rank = getAccount().getSize();
        } else
        {
            rank = 0;
            Integer size = bodyMeta.getHtmlSize();
            if (size == null || size <= 0)
            {
                size = bodyMeta.getTextSize();
            }
            if (size != null && size > 0)
            {
                rank = size;
            }
        }
        return rank;
    }

    @Override
    public String toString()
    {
        return bodyMeta.toString();
    }

    public String getHtmlLocation()
    {
        return bodyMeta.getHtmlLocation();
    }

    public String getHtmlTransferEncoding()
    {
        return bodyMeta.getHtmlTransferEncoding();
    }

    public String getHtmlCharset()
    {
        return bodyMeta.getHtmlCharset();
    }

    public String getTextLocation()
    {
        return bodyMeta.getTextLocation();
    }

    public String getTextTransferEncoding()
    {
        return bodyMeta.getTextTransferEncoding();
    }

    public String getTextCharset()
    {
        return bodyMeta.getTextCharset();
    }

    public Integer getHtmlSize()
    {
        return bodyMeta.getHtmlSize();
    }

    public Integer getTextSize()
    {
        return bodyMeta.getTextSize();
    }

    /**
     * Clears all flags, not just the failed part's, so both parts are next looked up in the
     * database, and marks the message meta with loaded flag 1, committed in a unit of work. The
     * message is notified after the commit; an owning message is required.
     */
    private void resetLoadState()
    {
        UnitOfWork.begin();
        try
        {
            getBodyMeta().setFlags(0);
            getAccount().getMessageMeta().setFlagLoaded(1);
        } finally
        {
            UnitOfWork.current().commit();
        }
        getAccount().notifyChanged();
    }

    /**
     * Reverse of getMailboxInfo for content: smtpAddress becomes the HTML and legacyDn the text,
     * and both mark their part dirty when changed. The remaining fields fill the reply, intro,
     * location, size, transfer encoding and charset fields one to one. The quote start is cleared,
     * so getCount then returns -1.
     */
    public void applySummary(MailboxInfo summary)
    {
        setNickname(summary.getSmtpAddress());
        setDisplayName(summary.getLegacyDn());
        setEmail(summary.getRawAddress());
        setDomain(summary.getExchangeDn());
        setAddress(summary.getRoutingType());

        bodyMeta.setHtmlLocation(summary.getDisplayName());
        bodyMeta.setTextLocation(summary.getEmailAddress());
        bodyMeta.setHtmlSize(summary.getTrackingStatus());
        bodyMeta.setTextSize(summary.getRecipientType());
        bodyMeta.setHtmlTransferEncoding(summary.getMailboxType());
        bodyMeta.setTextTransferEncoding(summary.getOrganization());
        bodyMeta.setHtmlCharset(summary.getDepartment());
        bodyMeta.setTextCharset(summary.getJobTitle());
        bodyMeta.setQuoteStart(null);
    }

    // Drops saved content from the underlying meta; it is loaded again on demand.
    private void releaseContent()
    {
        contentLock.writeLock().lock();
        try
        {
            // A dirty part is kept so unsaved edits are not lost; the null is written to
            // storedMeta, the record the proxy was built over.
            if (!htmlDirty && bodyMeta.getHtmlContent() != null)
            {
                storedMeta.setHtmlContent(null);
            }
            if (!textDirty && bodyMeta.getTextContent() != null)
            {
                storedMeta.setTextContent(null);
            }
        } finally
        {
            contentLock.writeLock().unlock();
        }
    }

    /**
     * A single background thread drops content from saved bodies some time after their save. It is
     * started in the static initializer only when MetaManager is initialized, and schedule does
     * nothing otherwise, so no entries pile up for a thread that never runs.
     */
    private static class BodyReleaseHandler extends Thread
    {
        private static BodyReleaseHandler instance = new BodyReleaseHandler();
        static
        {
            if (MetaManager.isInitialized())
            {
                instance.start();
            }
        }

        /**
         * Maps each body to the time it was last scheduled; scheduling it again overwrites the
         * time and delays its release. Entries hold their bodies until they are released.
         */
        private final Map<BodyEntity, Long> pendingReleases = new HashMap<BodyEntity, Long>();

        private BodyReleaseHandler()
        {
            this.setName("BodyReleaseHandler");
        }

        public static void schedule(BodyEntity bodyEntity)
        {
            if (MetaManager.isInitialized())
            {
                instance.track(bodyEntity);
            }
        }

        /**
         * Every 30 seconds, releases the bodies scheduled more than 10 seconds earlier. Example: a
         * body scheduled at t=0 is skipped by a pass at t=5 s and released by the next pass around
         * t=35 s, so a body stays loaded for between 10 and about 40 seconds. An interrupt is only
         * logged and the loop goes on.
         */
        @Override
        public void run()
        {
            while (true)
            {
                synchronized (pendingReleases)
                {
                    if (!pendingReleases.isEmpty())
                    {
                        long now = System.currentTimeMillis() - 10000L;
                        for (Iterator<Map.Entry<BodyEntity, Long>> iter = pendingReleases.entrySet().iterator(); iter
                                .hasNext();)
                        {
                            Map.Entry<BodyEntity, Long> entry = iter.next();
                            if (entry.getValue() < now)
                            {
                                entry.getKey().releaseContent();
                                iter.remove();
                            }
                        }
                    }
                }
                try
                {
                    sleep(30000L);
                } catch (InterruptedException e)
                {
                    Logger2.debug("BodyReleaseHandler", "Body release handler was interrupted! : %s", e.getMessage());
                }
            }
        }

        private void track(BodyEntity bodyEntity)
        {
            synchronized (pendingReleases)
            {
                pendingReleases.put(bodyEntity, System.currentTimeMillis());
            }
        }
    }

    /**
     * The meta as passed in; bodyMeta is the proxy over it and is used for all other access, while
     * releaseContent writes here directly.
     */
    private IBodyMeta storedMeta;
    private IBodyMeta bodyMeta;
    /**
     * The owning message, null for bodies built by create; getMailAccount reads the account
     * through it.
     */
    private MailMessage account;

    /**
     * Keyed by body id, with text in the first slot and HTML in the second; null unless
     * useExternalCache is set.
     */
    private StringCache2 contentCache;
    /**
     * Set by the content setters and updateFrom and cleared in copyMeta; a dirty part is written
     * out on save and is never dropped by releaseContent.
     */
    private boolean htmlDirty = false;
    private boolean textDirty = false;
    private boolean useExternalCache = false;
}
