/*
 * Keeps one message body as a BodyMeta record and moves its two large text fields between memory,
 * a body cache, encrypted per-account files and the database. The setters and updateMeta change
 * the meta under a write lock, mark a dirty flag and call saveAndNotify. The doSave step then
 * decides for each field whether it exceeds 20480 characters; if it does, the field goes to a
 * file, and flag bit 2 (for the htmlContent field) or bit 1 (for the content field) records that.
 * Readers check the meta first, then the cache, then loadContent, which tries the file and then
 * the database and fills the cache. A missing or unreadable file clears the flags and asks the
 * parent message to fetch again.
 */
package com.eldaren.email.model;

import android.text.TextUtils;
import com.eldaren.email.api.model.BodyObserver;
import com.eldaren.email.api.model.IBody;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.model.ModelConstants;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.meta.BodyMeta;
import com.eldaren.email.platform.persistence.IBodyCache;
import com.eldaren.email.platform.persistence.Persistence;
import com.eldaren.email.platform.security.SecurityUtility;
import com.eldaren.email.protocol.data.BodyData;
import com.eldaren.email.protocol.mime.Rfc822Output;
import com.eldaren.email.utils.DataToMetaUtils;
import com.eldaren.email.utils.common.ByteBufferPool;
import com.eldaren.email.utils.common.TextUtilities;
import com.eldaren.email.utils.common.PooledByteArrayOutStream;
import com.eldaren.email.utils.model.BodyUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

public class Body extends EntityBase<BodyObserver> implements IBody {
    /**
     * Assigned only when persistence was enabled at construction and null otherwise. Every use of
     * it sits behind a persistenceEnabled check.
     */
    private IBodyCache bodyCache;
    private BodyMeta meta;
    private Message message;
    /**
     * Guards the two large text fields of meta and both dirty flags. Writers take the write lock,
     * and the getters take the read lock only while peeking at meta.
     */
    private ReadWriteLock lock3 = new ReentrantReadWriteLock();
    /**
     * Set when the meta htmlContent field is changed (setContent, or updateMeta with non-empty
     * text). doSave reads it and resets it to false.
     */
    private boolean textDirty = false;
    /**
     * Set when the meta content field is changed (setRawContent, or updateMeta with non-empty
     * content). doSave reads it and resets it to false.
     */
    private boolean htmlDirty = false;
    /**
     * Captured once in the constructor, so a later change to Persistence.isEnabled() does not
     * affect an existing Body.
     */
    private boolean persistenceEnabled = false;

    @Override
    public IMessage getMessage() {
        return getParentMessage();
    }

    private Body(Message message, BodyMeta meta) {
        // The base class receives true only when the meta already carries a positive id. For
        // example, an id of null or 0 gives false, and 42 gives true.
        super(meta.getId() != null && meta.getId() > 0L);
        this.meta = meta;
        this.message = message;
        this.persistenceEnabled = Persistence.isEnabled();
        if (this.persistenceEnabled) {
            this.bodyCache = Persistence.getBodyCache();
        }
        // This does something only when a parent message resolves to an account, so bodies built
        // through forMeta never read files here.
        loadFromFiles();
    }

    /**
     * Copies the meta fields into a fresh BodyMeta without an id and wraps it in a Body that has
     * no parent message. Both text fields are taken through the getters, so they may be pulled
     * from the cache, a file or the database first.
     */
    Body buildMeta() {
        BodyMeta meta = new BodyMeta();
        meta.setFlags(getMeta().getFlags());
        meta.setHtmlContent(getHtmlContent());
        meta.setContent(getContent());
        meta.setQuotedText(getMeta().getQuotedText());
        meta.setPlainText(getMeta().getPlainText());
        meta.setSignatureText(getMeta().getSignatureText());
        meta.setMessageId(getMeta().getMessageId());
        meta.setDisplaySize(getMeta().getDisplaySize());
        meta.setTotalSize(getMeta().getTotalSize());
        meta.setFileName(getMeta().getFileName());
        meta.setContentId(getMeta().getContentId());
        meta.setHeader(getMeta().getHeader());
        meta.setLocation(getMeta().getLocation());
        meta.setLineCount(getMeta().getLineCount());
        return forMeta(meta);
    }

    public static Body forMeta(BodyMeta meta) {
        return new Body(null, meta);
    }

    public static Body forMessage(Message msg, BodyMeta meta) {
        return new Body(msg, meta);
    }

    @Nullable
    private static String toRfc822(Message msg) {
        // Serializes the body data of the message together with its send parameters into a single
        // RFC 822 string; the result may be null.
        return Rfc822Output.toRfc822String(msg.resolveBody().toData(), msg.createSendParams(false));
    }

    Account getAccount() {
        return this.message == null ? null : this.message.resolveAccount();
    }

    /**
     * Fills meta from files for each flag that is set. Bit 1 reads the file with hasHtml true into
     * the content field, and bit 2 reads the file with hasHtml false into the htmlContent field. A
     * missing file resets the body state instead of failing.
     */
    private synchronized void loadFromFiles() {
        String content;
        String html;
        Account account = getAccount();
        if (account != null) {
            long accountId = account.getAccountId();
            if (hasFlag(1)) {
                try {
                    html = readBodyFile(accountId, true);
                    this.meta.setContent(html);
                } catch (FileNotFoundException e) {
                    resetBodyState();
                }
            }
            if (hasFlag(2)) {
                try {
                    content = readBodyFile(accountId, false);
                    this.meta.setHtmlContent(content);
                } catch (FileNotFoundException e2) {
                    resetBodyState();
                }
            }
        }
    }

    /**
     * The hasHtml argument picks which of the two per-account files for this body id is read.
     * Every failure surfaces as FileNotFoundException, which callers treat as a signal to reset
     * the body state.
     */
    private String readBodyFile(long accountId, boolean hasHtml) throws FileNotFoundException {
        File bodyFile = BodyUtilities.getBodyFile(accountId, getId().longValue(), hasHtml);
        if (bodyFile == null) {
            LogUtils.e("JadeMail", "file can't be found on the underlying file system.");
            throw new FileNotFoundException("file can't be found on the underlying file system.");
        }
        if (!bodyFile.exists()) {
            LogUtils.e("JadeMail", "file can't be found on the underlying file system.");
            throw new FileNotFoundException("file can't be found on the underlying file system.");
        }
        byte[] decryptBuffer = null;
        byte[] textBuffer = null;
        PooledByteArrayOutStream textOutput = null;
        InputStream inputStream = null;
        try {
            FileInputStream fis = new FileInputStream(bodyFile);
            // the raw stream is closed below if wrapping it fails
            inputStream = fis;
            // Decryption wraps the raw stream; a null wrapper means the file cannot be decrypted.
            inputStream = SecurityUtility.getInstance().wrapDecryptInput(fis);
            if (inputStream == null) {
                IOUtils.closeQuietly(fis);
                // An unreadable file is removed, so the next save or fetch can recreate it.
                if (!bodyFile.delete()) {
                    LogUtils.e("JadeMail", "Delete body file failed.");
                }
                LogUtils.e("JadeMail", "decrypt file failed.");
                throw new FileNotFoundException("decrypt file failed.");
            }
            decryptBuffer = ByteBufferPool.acquire();
            // The output buffer is pre-sized to the encrypted file length as a capacity hint. The
            // pooled buffers are released in finally whether reading succeeds or not.
            textBuffer = ByteBufferPool.acquireSized((int) bodyFile.length());
            textOutput = new PooledByteArrayOutStream(textBuffer);
            IOUtils.copyLarge(inputStream, textOutput, decryptBuffer);
            return textOutput.toString();
        } catch (IOException e) {
            // Any I/O error while decrypting or copying also deletes the file, so a damaged file
            // is not read again.
            if (!bodyFile.delete()) {
                LogUtils.e("JadeMail", "Delete body file failed.");
            }
            LogUtils.e("JadeMail", "IOException detected when load body file. %s", e.getMessage());
            throw new FileNotFoundException();
        } finally {
            IOUtils.closeQuietly(textOutput);
            IOUtils.closeQuietly(inputStream);
            ByteBufferPool.release(decryptBuffer);
            ByteBufferPool.release(textBuffer);
        }
    }

    /**
     * Returns false without writing when the content is null or empty or when no account resolves.
     * Otherwise it returns the result of writeStreamToFile.
     */
    private boolean saveContent(String content, boolean isHtmlFile) {
        boolean z;
        Account account = getAccount();
        if (TextUtils.isEmpty(content) || account == null) {
            LogUtils.warn("JadeMail", "Try to save a null content to file!");
            z = false;
        } else {
            InputStream toWrite = new ByteArrayInputStream(content.getBytes());
            z = writeStreamToFile(toWrite, BodyUtilities.getBodyFile(account.getAccountId(), getId().longValue(), isHtmlFile));
        }
        return z;
    }

    /**
     * Returns true only when the encrypted copy completes and flushes. On any IOException the
     * method falls through past finally and deletes the destination file.
     */
    private boolean writeStreamToFile(InputStream fromWrite, File desFile) {
        boolean z = false;
        byte[] copyBuffer = ByteBufferPool.acquire();
        OutputStream fileOutput = null;
        try {
            fileOutput = new FileOutputStream(desFile);
            OutputStream encryptedOutput = SecurityUtility.getInstance().wrapEncryptOutput(fileOutput);
            if (encryptedOutput == null) {
                throw new IOException("encrypt file failed.");
            }
            // From here on, closing fileOutput in finally closes the encrypting wrapper rather
            // than the raw stream.
            fileOutput = encryptedOutput;
            IOUtils.copyLarge(fromWrite, fileOutput, copyBuffer);
            fileOutput.flush();
            return true;
        } catch (IOException e) {
            LogUtils.e("JadeMail", "IOException detected when saving body file. %s", e.getMessage());
        } finally {
            ByteBufferPool.release(copyBuffer);
            IOUtils.closeQuietly(fileOutput);
        }
        // a partially written file is useless
        if (!desFile.delete()) {
            LogUtils.e("JadeMail", "Delete corrupted body file failed!");
        }
        return z;
    }

    /**
     * Returns true only if the file existed and was deleted; with no account it does nothing.
     */
    private boolean deleteBodyFile(boolean isHtmlFile) {
        boolean z = false;
        Account account = getAccount();
        if (account != null) {
            File bodyFile = BodyUtilities.getBodyFile(account.getAccountId(), getId().longValue(), isHtmlFile);
            if (bodyFile != null && bodyFile.exists() && bodyFile.delete()) {
                z = true;
            }
        }
        return z;
    }

    @Override
    protected boolean shouldPersist() {
        Account account = getAccount();
        // Saving is skipped when there is no account, when the account is not persisted or has
        // flag 16, or when the parent message is missing or not persisted.
        if (account == null || !account.isPersisted() || account.hasFlag(16) || this.message == null || !this.message.isPersisted()) {
            return false;
        }
        return true;
    }

    @Override
    protected void beforeSave() {
        // Ties the row to the parent message's local id before it is written.
        this.meta.setMessageId(getParentMessage().getLocalId());
    }

    @Override
    protected void doSave() {
        if (getAccount() != null) {
            this.lock3.writeLock().lock();
            try {
                // Reading and clearing the dirty flags under the write lock means a later change
                // sets them again for the next save.
                boolean textChanged = this.textDirty;
                this.textDirty = false;
                boolean htmlChanged = this.htmlDirty;
                this.htmlDirty = false;
                // contents longer than 20480 chars are kept in files instead of the database
                if (this.persistenceEnabled) {
                    // On a first insert, every non-null field is processed whether or not it is
                    // dirty. After an insert, only dirty fields are processed.
                    if (!isPersisted()) {
                        if (this.meta.getHtmlContent() != null) {
                            // With persistence on, each field is written to the body cache before
                            // the length check, so readers can find it after meta is cleared.
                            cacheText(this.meta.getHtmlContent());
                            // For example, a 30000-character text goes to the non-HTML file, bit 2
                            // is set and the field is nulled so the row does not hold it. A
                            // 100-character text clears bit 2 and stays in meta.
                            if (this.meta.getHtmlContent().length() > 20480) {
                                saveContent(this.meta.getHtmlContent(), false);
                                addFlag(2);
                                this.meta.setHtmlContent(null);
                            } else {
                                removeFlag(2);
                            }
                        }
                        if (this.meta.getContent() != null) {
                            cacheHtml(this.meta.getContent());
                            if (this.meta.getContent().length() > 20480) {
                                saveContent(this.meta.getContent(), true);
                                addFlag(1);
                                this.meta.setContent(null);
                            } else {
                                removeFlag(1);
                            }
                        }
                    } else {
                        if (textChanged) {
                            cacheText(this.meta.getHtmlContent());
                            if (this.meta.getHtmlContent() != null && this.meta.getHtmlContent().length() > 20480) {
                                addFlag(2);
                                saveContent(this.meta.getHtmlContent(), false);
                                this.meta.setHtmlContent(null);
                            } else {
                                removeFlag(2);
                                // When the field is short or null again, the old file is deleted
                                // so that a stale file is not read later.
                                deleteBodyFile(false);
                            }
                        }
                        if (htmlChanged) {
                            cacheHtml(this.meta.getContent());
                            if (this.meta.getContent() != null && this.meta.getContent().length() > 20480) {
                                addFlag(1);
                                saveContent(this.meta.getContent(), true);
                                this.meta.setContent(null);
                            } else {
                                removeFlag(1);
                                deleteBodyFile(true);
                            }
                        }
                    }
                } else if (!isPersisted()) {
                    if (this.meta.getHtmlContent() != null) {
                        if (this.meta.getHtmlContent().length() > 20480) {
                            saveContent(this.meta.getHtmlContent(), false);
                            addFlag(2);
                        } else {
                            removeFlag(2);
                        }
                    }
                    if (this.meta.getContent() != null) {
                        if (this.meta.getContent().length() > 20480) {
                            saveContent(this.meta.getContent(), true);
                            addFlag(1);
                        } else {
                            removeFlag(1);
                        }
                    }
                } else {
                    if (textChanged) {
                        if (this.meta.getHtmlContent() != null && this.meta.getHtmlContent().length() > 20480) {
                            addFlag(2);
                            saveContent(this.meta.getHtmlContent(), false);
                        } else {
                            removeFlag(2);
                            deleteBodyFile(false);
                        }
                    }
                    if (htmlChanged) {
                        if (this.meta.getContent() != null && this.meta.getContent().length() > 20480) {
                            addFlag(1);
                            saveContent(this.meta.getContent(), true);
                        } else {
                            removeFlag(1);
                            deleteBodyFile(true);
                        }
                    }
                }
                if (this.persistenceEnabled && isPersisted()) {
                    // For a persisted row, a field counts as missing when it was not changed, is
                    // not in a file and is null in meta. In that case, the stored value is loaded
                    // so the meta passed to update carries it instead of null.
                    boolean missText = !textChanged && !hasFlag(2) && this.meta.getHtmlContent() == null;
                    boolean missHtml = !htmlChanged && !hasFlag(1) && this.meta.getContent() == null;
                    if (missText || missHtml) {
                        BodyMeta metaInDb = Persistence.getPersistenceManager().getBodyDao().load(getId().longValue());
                        if (metaInDb != null) {
                            if (missText) {
                                this.meta.setHtmlContent(metaInDb.getHtmlContent());
                            }
                            if (missHtml) {
                                this.meta.setContent(metaInDb.getContent());
                            }
                        }
                    }
                }
                String htmlContent = null;
                String textContent = null;
                // Without persistence, flagged fields are held aside here so the row written below
                // does not contain file-backed text.
                if (!this.persistenceEnabled) {
                    if (hasFlag(2)) {
                        textContent = this.meta.getHtmlContent();
                        this.meta.setHtmlContent(null);
                    }
                    if (hasFlag(1)) {
                        htmlContent = this.meta.getContent();
                        this.meta.setContent(null);
                    }
                }
                if (isPersisted()) {
                    Persistence.getPersistenceManager().getBodyDao().update(this.meta);
                } else {
                    Persistence.getPersistenceManager().getBodyDao().insert(this.meta);
                }
                // With persistence on, both fields are dropped from memory after the write, and
                // later reads go through the cache, the files or the database.
                if (this.persistenceEnabled) {
                    this.meta.setHtmlContent(null);
                    this.meta.setContent(null);
                } else {
                    // Only non-empty held values are put back, so a field that was null stays
                    // null.
                    if (!TextUtils.isEmpty(textContent)) {
                        this.meta.setHtmlContent(textContent);
                    }
                    if (!TextUtils.isEmpty(htmlContent)) {
                        this.meta.setContent(htmlContent);
                    }
                }
            } finally {
                this.lock3.writeLock().unlock();
            }
        }
    }

    @Override
    protected void afterSave() {
    }

    @Override
    protected void doDelete() {
        // Files are removed only when an account resolves. The database row is deleted in every
        // case.
        if (getAccount() != null) {
            if (hasFlag(1)) {
                deleteBodyFile(true);
            }
            if (hasFlag(2)) {
                deleteBodyFile(false);
            }
        }
        Persistence.getPersistenceManager().getBodyDao().delete(this.meta);
    }

    @Override
    protected void beforeDelete() {
    }

    @Override
    public Long getId() {
        // Returns 0 when the meta has no id yet.
        return ModelConstants.firstNonNull(this.meta.getId(), ModelConstants.ZERO_LONG);
    }

    @Override
    public void setId(long id) {
        this.meta.setId(Long.valueOf(id));
    }

    public Message getParentMessage() {
        return this.message;
    }

    void setMessage(Message message) {
        this.message = message;
    }

    /**
     * Needs a parent message, because its local id is copied in. The new meta keeps the current
     * id, and a field is marked dirty only when its new value is non-empty.
     */
    void updateMeta(BodyMeta meta) {
        Integer oldSize;
        this.lock3.writeLock().lock();
        try {
            meta.setId(this.meta.getId());
            meta.setMessageId(this.message.getLocalId());
            oldSize = getTotalSize();
            this.meta = meta;
            if (!TextUtils.isEmpty(meta.getHtmlContent())) {
                this.textDirty = true;
            }
            if (!TextUtils.isEmpty(meta.getContent())) {
                this.htmlDirty = true;
            }
            // A replacement meta with no total size keeps the old one, so a size of 2048 survives
            // an update that does not carry a size.
            if (getTotalSize() == null && oldSize != null) {
                this.meta.setTotalSize(oldSize);
            }
            saveAndNotify();
        } finally {
            this.lock3.writeLock().unlock();
        }
    }

    protected BodyMeta getMeta() {
        return this.meta;
    }

    BodyData toData() {
        BodyData data = DataToMetaUtils.toBodyData(getMeta());
        data.setTextPreview(getHtmlContent());
        data.setHtmlPreview(getContent());
        return data;
    }

    @Override
    public void clearContent() {
        // The snippet is set from the summary, which prefers the htmlContent field as text and
        // falls back to the content field parsed as HTML. It is null when both are empty.
        this.message.setSnippet(buildSummary());
    }

    private String buildSummary() {
        String summary = null;
        String htmlContent = getHtmlContent();
        String content = getContent();
        if (!TextUtils.isEmpty(htmlContent)) {
            summary = TextUtilities.snippetFromText(htmlContent);
        } else if (!TextUtils.isEmpty(content)) {
            summary = TextUtilities.snippetFromHtml(content);
        }
        return summary;
    }

    @Override
    public String getContent() {
        String out = null;
        this.lock3.readLock().lock();
        try {
            String str = this.meta.getContent();
            if (str != null) {
                return str;
            }
        } finally {
            this.lock3.readLock().unlock();
        }
        if (hasId() && this.persistenceEnabled) {
            out = this.bodyCache.readCachedBody(getId().longValue());
            if (out == null) {
                out = loadContent(false);
            }
        }
        return out;
    }

    @Override
    public void setRawContent(String content) {
        this.lock3.writeLock().lock();
        try {
            // Marks the content field dirty so doSave reconsiders its file or database placement.
            this.meta.setContent(content);
            this.htmlDirty = true;
            saveAndNotify();
        } finally {
            this.lock3.writeLock().unlock();
        }
    }

    @Override
    public String getHtmlContent() {
        String out = null;
        this.lock3.readLock().lock();
        try {
            String str = this.meta.getHtmlContent();
            if (str != null) {
                return str;
            }
        } finally {
            this.lock3.readLock().unlock();
        }
        if (hasId() && this.persistenceEnabled) {
            out = this.bodyCache.readBody(getId().longValue());
            if (out == null) {
                out = loadContent(true);
            }
        }
        return out;
    }

    @Override
    public void setContent(String content) {
        this.lock3.writeLock().lock();
        try {
            // Stores the argument in the meta htmlContent field and marks it dirty for doSave.
            this.meta.setHtmlContent(content);
            this.textDirty = true;
            saveAndNotify();
        } finally {
            this.lock3.writeLock().unlock();
        }
    }

    // loads from the body file or, failing that, from the database, then fills the cache
    private String loadContent(boolean htmlContent) {
        String content = null;
        String fileContent;
        Account account = getAccount();
        if (htmlContent) {
            this.lock3.readLock().lock();
            try {
                String str = this.meta.getHtmlContent();
                if (str != null) {
                    return str;
                }
                if (hasFlag(2)) {
                    try {
                        fileContent = readBodyFile(account.getAccountId(), false);
                    } catch (FileNotFoundException e) {
                        // resetBodyState clears all flags, so the check below then falls through
                        // to the database. For example, if bit 2 is set and the file is missing,
                        // the flags become 0 and the row is loaded instead.
                        resetBodyState();
                        fileContent = null;
                    }
                } else {
                    fileContent = null;
                }
            } finally {
                this.lock3.readLock().unlock();
            }
            // The database is consulted only for a persisted body whose field is not file-backed.
            if (isPersisted() && fileContent == null && !hasFlag(2)) {
                try {
                    BodyMeta fullMeta = Persistence.getPersistenceManager().getBodyDao().load(getId().longValue());
                    if (fullMeta == null) {
                        LogUtils.warn("JadeMail", "No body meta in database : ", getId());
                        return content;
                    }
                    content = fullMeta.getHtmlContent();
                } catch (IllegalStateException ex) {
                    LogUtils.error("JadeMail", ex, "Got database error when load body meta : %s", getId() + ", " + ex.getMessage());
                    return content;
                }
            } else {
                content = fileContent;
            }
        } else {
            this.lock3.readLock().lock();
            try {
                String str2 = this.meta.getContent();
                if (str2 != null) {
                    return str2;
                }
                if (hasFlag(1)) {
                    try {
                        fileContent = readBodyFile(account.getAccountId(), true);
                    } catch (FileNotFoundException e2) {
                        resetBodyState();
                        fileContent = null;
                    }
                } else {
                    fileContent = null;
                }
            } finally {
                this.lock3.readLock().unlock();
            }
            if (isPersisted() && fileContent == null && !hasFlag(1)) {
                try {
                    BodyMeta fullMeta2 = Persistence.getPersistenceManager().getBodyDao().load(getId().longValue());
                    if (fullMeta2 == null) {
                        LogUtils.warn("JadeMail", "No body meta in database : ", getId());
                        return content;
                    }
                    content = fullMeta2.getContent();
                } catch (IllegalStateException e3) {
                    LogUtils.error("JadeMail", e3, "Got database error when load body meta : %s", getId() + ", " + e3.getMessage());
                    return content;
                }
            } else {
                content = fileContent;
            }
        }
        // A found value is cached under this body id, so the next getter call hits the cache. The
        // htmlContent field goes through writeBody and the content field through writeCachedBody.
        if (content != null && hasId()) {
            if (htmlContent) {
                this.bodyCache.writeBody(getId().longValue(), content);
            } else {
                this.bodyCache.writeCachedBody(getId().longValue(), content);
            }
        }
        return content;
    }

    /**
     * Callers reach this only when persistenceEnabled is true, since bodyCache is null otherwise.
     */
    private void cacheText(String content) {
        if (content != null) {
            this.bodyCache.writeBody(getId().longValue(), content);
        }
    }

    private void cacheHtml(String content) {
        if (content != null) {
            this.bodyCache.writeCachedBody(getId().longValue(), content);
        }
    }

    @Override
    public String getQuotedText() {
        return this.meta.getQuotedText();
    }

    @Override
    public void setQuotedText(String quotedText) {
        getMeta().setQuotedText(quotedText);
        saveAndNotify();
    }

    @Override
    public String getPlainText() {
        return this.meta.getPlainText();
    }

    @Override
    public void setPreview(String preview) {
        getMeta().setPlainText(preview);
        saveAndNotify();
    }

    @Override
    public String getSignatureText() {
        return this.meta.getSignatureText();
    }

    @Override
    public void setHtmlContent(String htmlContent) {
        // The argument is stored as signature text, not in either of the two large text fields.
        getMeta().setSignatureText(htmlContent);
        saveAndNotify();
    }

    public int getFlags() {
        Integer flags = ModelConstants.firstNonNull(this.meta.getFlags(), Integer.valueOf(0));
        return flags.intValue();
    }

    public boolean hasFlag(int mask) {
        // True only when every bit of the mask is set; for example, flags 2 with mask 3 gives
        // false.
        return (getFlags() & mask) == mask;
    }

    public void addFlag(int flag) {
        // A save happens only when the flag actually changes.
        if (!hasFlag(flag)) {
            this.meta.setFlags(Integer.valueOf(getFlags() | flag));
            saveAndNotify();
        }
    }

    public void removeFlag(int mask) {
        int flags = getFlags();
        // XOR with -1 inverts the mask, so only those bits are cleared; for example, flags 3 with
        // removeFlag(1) gives 2. Unlike addFlag, this always saves.
        this.meta.setFlags(Integer.valueOf(flags & (mask ^ (-1))));
        saveAndNotify();
    }

    @Override
    public int getLineCount() {
        // Returns -1 when no line count is stored.
        return ModelConstants.firstNonNull(this.meta.getLineCount(), Integer.valueOf(-1)).intValue();
    }

    public void setSize(int length) {
        // The length argument is stored as the line count.
        this.meta.setLineCount(Integer.valueOf(length));
        saveAndNotify();
    }

    public void relink() {
        // The message's serialized RFC 822 form replaces the htmlContent field, and the quoted
        // text is then cleared; each setter saves separately.
        setContent(toRfc822(this.message));
        setQuotedText(null);
    }

    @Override
    public int getContentLength() {
        Integer displaySize = this.meta.getTotalSize();
        // The total size is used when positive, otherwise the display size, otherwise 0. For
        // example, a null total with a display size of 512 gives 512.
        if (displaySize == null || displaySize.intValue() <= 0) {
            displaySize = this.meta.getDisplaySize();
            if (displaySize == null || displaySize.intValue() <= 0) {
                displaySize = 0;
            }
        }
        return displaySize.intValue();
    }

    @Override
    public String toString() {
        return this.meta.toString();
    }

    public String getPath() {
        return this.meta.getPath();
    }

    public String getFileName() {
        return this.meta.getFileName();
    }

    public String getHeader() {
        return this.meta.getHeader();
    }

    public String getSubject() {
        return this.meta.getSubject();
    }

    public String getContentId() {
        return this.meta.getContentId();
    }

    public String getLocation() {
        return this.meta.getLocation();
    }

    public Integer getTotalSize() {
        return this.meta.getTotalSize();
    }

    public Integer getDisplaySize() {
        return this.meta.getDisplaySize();
    }

    // the body file is gone or unreadable: clear the flags and fetch the message again
    private void resetBodyState() {
        // Every flag is cleared, so neither file is treated as present. The parent message must
        // exist, because its flags are set to 1 and it is asked to fetch again.
        getMeta().setFlags(Integer.valueOf(0));
        getParentMessage().setFlags(1);
        getParentMessage().fetchIfNeeded();
    }
}
