/*
 * Models one attachment of a mail message, storing its fields in a proxied meta record and its
 * file through an AttachmentFileOperator. Attachments form a two-level tree: a copy made by
 * duplicate or addChild hangs under a root and reads size, progress, content availability,
 * download permission and blocking from that root. Setters for size, progress and content URI on a
 * parent are pushed down to its children. Download control (setPending, cancelDownload, hasJob)
 * always acts on the root through the account's worker, and the child observer sets registered
 * into the root's composite receive that job's events. Multi-step meta changes run inside a
 * UnitOfWork that is committed in a finally block.
 */
package com.eldaren.email.model;

import com.eldaren.email.task.TaskListener;
import com.eldaren.email.api.model.AttachmentTypes;
import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.MessageItem;
import android.text.TextUtils;
import com.eldaren.email.model.meta.IAttachmentMeta;
import com.eldaren.email.model.meta.IEntityMeta;
import com.eldaren.email.sync.CompositeJobObserver;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.platform.database.MetaManager;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.convert.MetaConverter;
import com.eldaren.email.encoding.AttachmentDecoder;
import com.eldaren.email.mailutil.AttachmentFiles;
import com.eldaren.email.mailutil.SmimeTypes;
import com.eldaren.email.utils.common.HashUtility;
import com.eldaren.email.mime2.MimeTypes;
import com.eldaren.email.worker.AccountWorker;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

public class Attachment extends Entity2 implements IAttachment, EmailSummary {
    /**
     * The proxy built by wrapMeta. Every read and write below goes through its invocation handler,
     * which is bound to this entity.
     */
    private final IAttachmentMeta meta;
    private final AttachmentFileOperator fileOperator;
    /**
     * Copies hung under this attachment. Every read or write of this set synchronizes on the set
     * itself, so iterate only inside such a block.
     */
    private final Set<Attachment> children = new HashSet<Attachment>();
    private MailMessage message;
    private Attachment parent;
    /**
     * Kept only in memory and never written to the meta, so it is lost when the entity is rebuilt.
     */
    private boolean pending;
    /**
     * This attachment's listeners. addChild registers a child's composite into its parent's
     * composite, so events sent to the root reach the children's listeners too.
     */
    private final CompositeJobObserver observers = new CompositeJobObserver();
    /**
     * In-memory failure count. It feeds getRetryDelay and isFailed, and it starts again at zero
     * for each new instance.
     */
    private int retryCount = 0;

    @Override
    public MessageItem getMessageItem() {
        return getMailMessage();
    }

    public Mailbox getMailboxItem() {
        return getMailbox();
    }

    @Override
    protected IEntityMeta getMeta() {
        return getAttachmentMeta();
    }

    public Account2 getAccountItem() {
        return getAccount();
    }

    public Attachment getPrimary() {
        return getRoot();
    }

    public Attachment getParentItem() {
        return getParent();
    }

    /**
     * The super flag is true only for a positive id, so a meta with a null or zero id counts as
     * new. The "untitled" default is written on the unwrapped meta, so it skips the proxy's
     * handler. The file operator is built last because it receives this fully set-up instance.
     */
    protected Attachment(IAttachmentMeta thinMeta) {
        super(thinMeta.getId() != null && thinMeta.getId() > 0);
        this.meta = wrapMeta(thinMeta);
        if (TextUtils.isEmpty(thinMeta.getFileName())) {
            thinMeta.setFileName("untitled");
        }
        fileOperator = new AttachmentFileOperator(this);
    }

    // Wraps the meta in a dynamic proxy bound to this entity.
    private IAttachmentMeta wrapMeta(IAttachmentMeta thinMeta) {
        // The proxy implements only IAttachmentMeta, so casting the result to the concrete meta
        // class would throw ClassCastException.
        return (IAttachmentMeta) Proxy.newProxyInstance(thinMeta.getClass().getClassLoader(), new Class[]{IAttachmentMeta.class}, new MetaInvocationHandler(thinMeta, this, IAttachmentMeta.class));
    }

    public static Attachment create(IAttachmentMeta thinMeta) {
        return new Attachment(thinMeta);
    }
    
    public static Attachment createInitialized(IAttachmentMeta thinMeta) {
    	Attachment attachment = new Attachment(thinMeta);
    	attachment.ensureVersion();
    	return attachment;
    }
    
    public static Attachment fromDto(MessageDetail dto) {
    	IAttachmentMeta meta = MetaConverter.toAttachmentMeta(dto);
    	return new Attachment(meta);
    }

    /**
     * For a child, the fields come from its parent's meta. Location, vice location, content bytes
     * and content URI are not copied. prepareCopy receives this attachment, not the parent, as the
     * source of the file.
     */
    Attachment copyForSend() {
        IAttachmentMeta copyMeta = MetaManager.getFactory().createAttachmentMeta();
        IAttachmentMeta meta = this.getAttachmentMeta();
        if (parent != null) {
            meta = parent.getAttachmentMeta();
        }
        copyMeta.setFileName(meta.getFileName());
        copyMeta.setSmimeType(meta.getSmimeType());
        copyMeta.setSize(meta.getSize());
        copyMeta.setMimeType(meta.getMimeType());
        copyMeta.setContentId(meta.getContentId());
        copyMeta.setInline(meta.getInline());
        copyMeta.setProgress(meta.getProgress());
        copyMeta.setEncoding(meta.getEncoding());
        copyMeta.setFlags(meta.getFlags());
        Attachment copy = create(copyMeta);
        copy.getFileOperator().prepareCopy(this);
        return copy;
    }
    
    
    /**
     * Unlike copyForSend, this also copies location, vice location and inline content bytes.
     * copyContentTo then gives the new attachment its own copy of the file data.
     */
    public Attachment copyWithContent()
    {
    	IAttachmentMeta copyMeta = MetaManager.getFactory().createAttachmentMeta();
        IAttachmentMeta meta = this.getAttachmentMeta();
        if (parent != null)
        {
            meta = parent.getAttachmentMeta();
        }
        copyMeta.setFileName(meta.getFileName());
        copyMeta.setMimeType(meta.getMimeType());
        copyMeta.setSmimeType(meta.getSmimeType());
        copyMeta.setSize(meta.getSize());
        copyMeta.setContentId(meta.getContentId());
        copyMeta.setInline(meta.getInline());
        copyMeta.setProgress(meta.getProgress());
        copyMeta.setLocation(meta.getLocation());
        copyMeta.setEncoding(meta.getEncoding());
        copyMeta.setFlags(meta.getFlags());
        copyMeta.setContentBytes(meta.getContentBytes());
        copyMeta.setViceLocation(meta.getViceLocation());
        Attachment copy = create(copyMeta);
        this.fileOperator.copyContentTo(copy);
        return copy;
    }
    
    /**
     * Overwrites this attachment's own meta in place. It returns false and changes nothing when
     * att is null or its content is not yet available. Progress and content URI are not copied;
     * linkTo ties the file to att instead. The commit in finally runs even if linkTo throws.
     */
    public boolean copyFrom(Attachment att) 
    {
    	if(att == null || !att.isContentAvailable())
    	{
    		return false;
    	}
    	
    	UnitOfWork.begin();
    	try {
    		IAttachmentMeta copyMeta = getAttachmentMeta();
            IAttachmentMeta meta = att.getAttachmentMeta();
            if (att.getParent() != null)
            {
                meta = att.getParent().getAttachmentMeta();
            }
            copyMeta.setFileName(meta.getFileName());
            copyMeta.setMimeType(meta.getMimeType());
            copyMeta.setSmimeType(meta.getSmimeType());
            copyMeta.setSize(meta.getSize());
            copyMeta.setContentId(meta.getContentId());
            copyMeta.setInline(meta.getInline());
            copyMeta.setLocation(meta.getLocation());
            copyMeta.setEncoding(meta.getEncoding());
            copyMeta.setFlags(meta.getFlags());
            copyMeta.setContentBytes(meta.getContentBytes());
            copyMeta.setViceLocation(meta.getViceLocation());
           
            fileOperator.linkTo(att);
            return true;
            
    	}finally {
    		UnitOfWork.current().commit();
    	}
    }

    /**
     * The copy is attached to att's root, or to att itself when att has no parent, so a child is
     * never hung under another child. addChild runs before ensureVersion so the source id is set
     * first. The content URI is copied; location and vice location are not.
     */
    public static Attachment duplicate(Attachment att) {
        IAttachmentMeta copyMeta = MetaManager.getFactory().createAttachmentMeta();

        IAttachmentMeta meta = att.getAttachmentMeta();
        copyMeta.setFileName(meta.getFileName());
        copyMeta.setContentId(meta.getContentId());
        copyMeta.setContentUri(meta.getContentUri());
        copyMeta.setProgress(meta.getProgress());
        copyMeta.setContentBytes(meta.getContentBytes());
        copyMeta.setEncoding(meta.getEncoding());
        copyMeta.setFlags(meta.getFlags());
        copyMeta.setMimeType(meta.getMimeType());
        copyMeta.setSize(meta.getSize());
        copyMeta.setInline(meta.getInline());

        Attachment copy = create(copyMeta);
        // Resolving to the root keeps the tree one level deep: duplicating a child C of root R
        // gives a new child of R, not of C.
        Attachment attRoot = att.getParent();
        if (attRoot == null) {
            attRoot = att;
        }
        attRoot.addChild(copy);
        copy.ensureVersion();
        return copy;
    }

    /**
     * Held only in memory, not in the meta; getName returns null until setName is called.
     */
    String displayName;

    // Temp file that commitTmpFile moves into the content path.
    String contentFileName;

    void setContentFileName(String contentFileName) {
        this.contentFileName = contentFileName;
    }

    public String getName() {
        return displayName;
    }

    public void setName(String name) {
        this.displayName = name;
    }

    public void commitTmpFile() {
        fileOperator.commitTmpFile();
    }

    @Override
    public Attachment copy() {
        return Attachment.duplicate(this);
    }

    @Override
    public Long getId2() {
        // An unsaved meta has a null id, so callers get ValueUtils.DEFAULT_ID instead of null.
        return ValueUtils.firstNonNull(meta.getId(), ValueUtils.DEFAULT_ID);
    }

    @Override
    public void setId2(long id) {
        meta.setId(id);
    }

    @Override
    public Long getEntityId() {
        return getId2();
    }

    @Override
    public void setEntityId(long id) {
        setId2(id);
    }

    @Override
    protected boolean needsSave() {
        // An attachment is saved only together with its owning message. With no message it never
        // asks to be saved.
        return message != null && message.needsSave();
    }

    @Override
    protected void prepareMeta() {
        // Foreign keys are copied from the live objects just before saving. The account key is
        // written only when the message has an account.
        if (message != null) {
            meta.setMessageKey(message.getId2());
            if (message.getAccount() != null) {
                meta.setAccountKey(message.getAccount().getId2());
            }
        }
        // addChild stamps the parent's id when the link is made. Restamping here stores an id the
        // parent only received after that point.
        if (parent != null) {
            meta.setSourceAttachment(parent.getId2());
        }
    }

    @Override
    protected void onSave() {
    }

    @Override
    protected void onDelete() {
        // When children exist but the content was never downloaded, each child gets bit 1024 and
        // so reports isUnavailable. The set of child messages is filled but not read afterwards.
        boolean contentAvailable = isContentAvailable();
        if (!children.isEmpty() && !contentAvailable) {
            synchronized (children) {
                Set<MailMessage> parents = new HashSet<MailMessage>(children.size());
                for (Attachment child : children) {
                    child.addFlag(1024);
                    MailMessage msg = child.getMailMessage();
                    if (!parents.contains(msg)) {
                        parents.add(msg);
                    }
                }
            }
        }
        // Only a root deletes the file, and only when it has no children or no content. For
        // example, a root with two children and a downloaded file keeps that file.
        if (getParent() == null && (children.isEmpty() || !contentAvailable)) {
            fileOperator.deleteContent();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering from the parent's composite stops the root's download events from reaching
        // this attachment's listeners.
        observers.clearObservers();
        if (parent != null) {
            parent.observers.unregisterObserver(observers);
        }
    }

    public MailMessage getMailMessage() {
        return message;
    }

    void setMailMessage(MailMessage message) {
        UnitOfWork.begin();
        try {
            this.message = message;
            // Clearing the message nulls both keys at once. A non-null message leaves the keys
            // alone until prepareMeta fills them.
            if (message == null) {
                meta.setMessageKey(null);
                meta.setAccountKey(null);
            }
        } finally {
            UnitOfWork.current().commit();
        }
    }

    public Account2 getAccount() {
        return getMailMessage() == null ? null : getMailMessage().getAccount();
    }

    public Mailbox getMailbox() {
        return getMailMessage() == null ? null : getMailMessage().getMailbox();
    }

    /**
     * Detach from MailMessage, remove from parent
     */
    @Override
    public void detach() {
        // Order matters: a running job is cancelled first, then the attachment is unlinked from
        // its message and parent. Children are turned into roots by nulling their parent link
        // before destroy tears down observers.
        if (hasJob()) {
            cancelDownload();
        }
        if (getMailMessage() != null) {
            getMailMessage().removeAttachment((IAttachment) this);
        }
        if (getParent() != null) {
            getParent().removeChild(this);
        }
        synchronized (children) {
            for (Attachment child : children) {
                child.parent = null;
            }
        }
        destroy();
    }

    /**
     * Like detach(), but leaves the message untouched.
     */
    void detachInternal() {
        if (hasJob()) {
            cancelDownload();
        }
        if (getParent() != null) {
            getParent().removeChild(this);
        }
        synchronized (children) {
            for (Attachment child : children) {
                child.parent = null;
            }
        }
        destroy();
    }

    protected IAttachmentMeta getAttachmentMeta() {
        return meta;
    }

    @Override
    public boolean hasFlag(int flag) {
        // Every bit in flag must be set. With flags 6, hasFlag(2) and hasFlag(6) are true and
        // hasFlag(10) is false.
        return (getFlagsValue() & flag) == flag;
    }

    @Override
    public void addFlag(int flag) {
        int newFlag = getFlagsValue() | flag;
        // The meta is written only when a bit actually changes, so a repeated addFlag causes no
        // write through the proxy.
        if (newFlag != getFlagsValue()) {
            meta.setFlags(newFlag);
        }
    }

    public void removeFlag(int flag) {
        // Clears only the given bits. For example, removeFlag(6) on flags 22 leaves 16.
        int newFlag = getFlagsValue() & (~flag);
        if (newFlag != getFlagsValue()) {
            meta.setFlags(newFlag);
        }
    }

    public long saveFromStream(InputStream stream, String encoding, boolean isLastData) {
        return fileOperator.saveFromStream(stream, encoding, isLastData);
    }

    void refreshUri() {
        UnitOfWork.begin();
        try {
            // Without an account the URI stays as it was, but the flag bits are still cleared.
            if (getAccount() != null) {
                setContentUri(AttachmentFiles.buildPersistUri(
                        getAccount().getId2().longValue(), getId2().longValue()));
            }
            clearFlagsRecursive();
        } finally {
            UnitOfWork.current().commit();
        }
    }

    private boolean isSmimeAttachment() {
        return SmimeTypes.isSmimeAttachment(getMimeType(), getSmimeType(), getFileName());
    }

    private void clearFlagsRecursive() {
        // Clears bits 2 and 4 on this attachment and, recursively, on every descendant.
        removeFlag(6);
        synchronized (children) {
            for (Attachment child : children) {
                child.clearFlagsRecursive();
            }
        }
    }

    
    AttachmentFileOperator getFileOperator() {
        return fileOperator;
    }

    @Override
    public String getMimeType() {
        return ValueUtils.firstNonNull(meta.getMimeType(), "");
    }

    @Override
    public void setMimeType(String mimeType) {
        // The message is notified only when the change flips the signed state. Any other MIME
        // change is silent.
        boolean wasSigned = isSignedAttachment();
        meta.setMimeType(mimeType);
        if (wasSigned != isSignedAttachment() && getMailMessage() != null) {
            getMailMessage().notifyChanged();
        }
    }

    public String getSmimeType() {
        return meta.getSmimeType();
    }

    @Override
    public void addListener(TaskListener listener) {
        observers.registerObserver(listener);
    }

    @Override
    public void removeListener(TaskListener listener) {
        observers.unregisterObserver(listener);
    }

    /**
     * This works on the root. It returns early if the content is already there, the root is
     * unavailable, there is no mailbox, or the mailbox waits on a cancelled sync-window job. With force, flag 2 is
     * set on the root and on this. Without force, it goes on only if the root may auto-download.
     * The job carries the root's observers, which include every child's set linked by addChild.
     */
    @Override
    public void setPending(boolean force) {
        Attachment entry = getRoot();
        if (entry.isContentAvailable() || entry.isUnavailable() || entry.getMailbox() == null || entry.getMailbox().isSyncCancelled()) {
            return;
        }
        if (force) {
            entry.addFlag(2);
            if (entry != this) {
                addFlag(2);
            }
        } else if (!entry.shouldAutoDownload()) {
            return;
        }

        // The worker is null when there is no account; the flags set above then stay and no job
        // starts.
        AccountWorker worker = entry.getWorker();
        if (worker != null) {
            worker.downloadAttachment(entry, force, entry.observers);
        }
    }

    public Attachment getRoot() {
        return getParent() != null ? getParent() : this;
    }

    @Override
    public void cancelDownload() {
        // Bit 2 is cleared and bit 16 set on the root, and shouldAutoDownload refuses while bit 16
        // is set. The flags are committed before the worker is asked to cancel the root's job.
        Attachment entry = getRoot();
        UnitOfWork.begin();
        try {
            entry.removeFlag(2);
            entry.addFlag(16);

            if (entry != this) {
                removeFlag(2);
            }
        } finally {
            UnitOfWork.current().commit();
        }

        AccountWorker worker = entry.getWorker();
        if (worker != null) {
            worker.cancelAttachmentDownload(entry);
        }
    }

    @Override
    public boolean hasJob() {
        // Jobs are keyed by the root, so a child reports the root's job.
        Attachment entry = getRoot();
        AccountWorker worker = entry.getWorker();
        return (worker != null && worker.hasAttachmentJob(entry));
    }

    private AccountWorker getWorker() {
        Account2 account = getAccount();
        return account != null ? account.getWorker() : null;
    }

    @Override
    public boolean canDownload() {
        // Download needs a non-inline attachment without inline bytes or a positive source id, on
        // a non-S/MIME message with a server id and neither of the two listed message flag bits.
        // It also needs progress above zero or a running job, and either no file URI or one that
        // AttachmentFiles.isEldarenUri accepts.
        return !isInline()
                && getContentBytes() == null
                && (getSourceAttachmentId() == null || getSourceAttachmentId() <= 0)
                && getMailMessage() != null
                && !TextUtils.isEmpty(getMailMessage().getServerId())
                && !getMailMessage().isSmime()
                && !getMailMessage().hasFlag(536870912)
                && !getMailMessage().hasFlag(1073741824)
                && (getProgressValue() > 0 || hasJob())
                && (TextUtils.isEmpty(getFileUri()) || AttachmentFiles.isEldarenUri(getFileUri()))
                && (getLocationRef() != null || getViceLocationValue() != -1 || !getMailMessage().addAttachment(this));
    }

    public boolean shouldAutoDownload() {
        // Bit 32 marks a refusal by allowsAutoDownload, so later calls stop early without checking
        // again. Bit 16 comes from cancelDownload. Attachments in a sent mailbox or on a message
        // without a server id are never auto-downloaded.
        if (!hasFlag(32) && !hasFlag(16) && PlatformServices.getInstance().isNetworkConnected() && isDownloadAllowed()) {
            Mailbox mb = getMailbox();
            if (mb != null && !mb.isSent() && getMailMessage() != null && !TextUtils.isEmpty(getMailMessage().getServerId())) {
                if (!allowsAutoDownload()) {
                    addFlag(32);
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean allowsAutoDownload() {
        // Only audio is refused, and signed or S/MIME attachments pass even when they are audio.
        return isSignedAttachment() || isSmimeAttachment() || !isAudio();
    }

    public void incrementRetry() {
        retryCount++;
    }

    public int getRetryCount() {
        return retryCount;
    }

    // Ten minutes per retry.
    public long getRetryDelay() {
        // Grows linearly with the count: after 3 failures the delay is 1,800,000 ms.
        return getRetryCount() * 600000L;
    }

    @Override
    public boolean isDownloadAllowed() {
		// A child takes its root's answer. A root without an account is refused. An account
		// maximum of -1 means no size limit; with a maximum of 5,000,000 a 6,000,000-byte root is
		// refused.
		boolean allowDownload = false;
        if (getParent() != null) {
            allowDownload = getParent().isDownloadAllowed();
        } else {
            Account2 account = getAccount();
            if (account != null) {
            	SecurityPolicy policy = account.getSecurityPolicy();
            	if(policy != null && policy.isDontAllowAttachments()){
    				return false;
    			}
            	if(account.getMaxAttachmentSize() != -1 && getSize() > account.getMaxAttachmentSize()) {
    				return false;
    			}
            	allowDownload = true;
            } 
        }
        return allowDownload;
    }
    
    @Override
    public boolean isBlocked() {
    	// Unlike isDownloadAllowed, a missing account or policy means not blocked, and the policy
    	// size limit counts only when it is above zero. For example, a limit of 1,000 blocks a
    	// 1,001-byte root.
    	boolean blocked = false;
    	
    	if(getParent() != null) {
    		blocked = getParent().isBlocked();
    	}else {
    		SecurityPolicy policy = null;
			if(getAccount() != null) {
				policy = getAccount().getSecurityPolicy();
			}
			if(policy != null && (policy.isDontAllowAttachments() ||
					policy.getMaxAttachmentSize() > 0 && this.getSize() > policy.getMaxAttachmentSize())) {
				blocked = true;
			}
    	}
    	return blocked;
    }

    public void setPendingFlag(boolean pending) {
        this.pending = pending;
    }

    @Override
    public boolean isPending() {
        return this.pending;
    }

    @Override
    public long getSize() {
        // A child reports its parent's size; a root with no stored size reports 0.
        return getParent() != null ? getParent().getSize() : ValueUtils.firstNonNull(meta.getSize(), 0L);
    }

    public void setSize(long newSize) {
        // For a child, the comparison uses the parent's size. Children's metas are written
        // directly rather than through setSize, so the change reaches one level down.
        if (newSize != getSize()) {
            meta.setSize(newSize);
            synchronized (children) {
                for (Attachment child : children) {
                    child.getAttachmentMeta().setSize(newSize);
                }
            }
        }
    }

    @Override
    public String getFileName() {
        return ValueUtils.firstNonNull(meta.getFileName(), "");
    }

    public String getLocationRef() {
        return getAttachmentMeta().getLocation();
    }

    public void setLocation(String location) {
        meta.setLocation(location);
    }

    public int getViceLocationValue() {
        // An unset vice location reads as -1, the value canDownload treats as absent.
        return ValueUtils.firstNonNull(getAttachmentMeta().getViceLocation(), -1);
    }

    public int getFlagsValue() {
        return ValueUtils.firstNonNull(meta.getFlags(), 0);
    }

    @Override
    public boolean isImage() {
        // The MIME type is passed through resolveMimeType with the file name and then with the
        // content id, each step getting the previous result as its fallback.
        String fMime = getMimeType();
        if (!TextUtils.isEmpty(getFileName())) {
            fMime = MimeTypes.resolveMimeType(getFileName(), fMime);
        }
        if (!TextUtils.isEmpty(getContentId())) {
            fMime = MimeTypes.resolveMimeType(getContentId(), fMime);
        }
        return !TextUtils.isEmpty(fMime) && AttachmentDecoder.isDecodable(fMime, MimeTypes.IMAGE_MIME_TYPES) && !PlatformServices.getInstance().getPlatformInfo().isImageMimeType(fMime);
    }

    @Override
    public boolean isSignedAttachment() {
        MailMessage message = getMailMessage();
        // Only attachments of an S/MIME message can be signed. Failing the SmimeTypes check, a
        // name ending in .p7m or .p7s counts when the account has S/MIME enabled; "Sig.P7S"
        // matches after lowercasing.
        if (message == null || !message.isSmime()) {
            return false;
        }
        if (!SmimeTypes.isSmimeContent(getMimeType(), getSmimeType(), getFileName())) {
            Account2 account = getAccount();
            if (account != null && account.isSmimeEnabled()) {
                String fileName = getFileName().toLowerCase();
                return (fileName.endsWith(".p7m") || fileName.endsWith(".p7s"));
            }
            return false;
        }
        return true;
    }

    private Boolean cachedAudio;
    @Override
    public boolean isVoiceMessage() {
        // Computed from the file name on first call and cached, so a later rename does not change
        // the answer.
        if (cachedAudio == null) {
            String filename = getFileName();
            cachedAudio = !TextUtils.isEmpty(filename)
                    && filename.startsWith("JadeAudio_")
                    && filename.endsWith(".mp3");
        }
        return cachedAudio;
    }

    @Override
    public boolean isAudio() {
        // The extension comes from the name and MIME type together. An empty extension is never
        // audio, and isMalware and isVideo work the same way.
        String extension = MimeTypes.getExtension(getFileName(), getMimeType());
        return !TextUtils.isEmpty(extension) && HashUtility.contains(AttachmentTypes.AUDIO_TYPES, extension);
    }

    @Override
    public boolean isMalware() {
        String extension = MimeTypes.getExtension(getFileName(), getMimeType());
        return !TextUtils.isEmpty(extension) && HashUtility.contains(AttachmentTypes.MALWARE_TYPES, extension);
    }

    @Override
    public boolean isVideo() {
        String extension = MimeTypes.getExtension(getFileName(), getMimeType());
        return !TextUtils.isEmpty(extension) && HashUtility.contains(AttachmentTypes.VIDEO_TYPES, extension);
    }

    public void setSyncFileState(boolean isContentOk) {
        fileOperator.syncFileState(isContentOk);
    }

    public void commitEncoding() {
        fileOperator.commitContent(getEncoding());
    }

    @Override
    public boolean isContentAvailable() {
        if (getParent() != null) {
            return getParent().isContentAvailable();
        }

        if (meta.getContentBytes() != null && meta.getContentBytes().length > 0) {
            return true;
        }
        if (TextUtils.isEmpty(meta.getContentUri())) {
            return false;
        }

        File file = AttachmentFiles.getFileForUri(meta.getContentUri());
        // A URI that maps to no local file counts as available. Otherwise the file must exist and
        // be complete: with size 2048 and progress 1024 the answer is false.
        if (file == null) {
            return true;
        }
        return file.exists() && getProgressValue() >= getSize() && getSize() >= 0;
    }

    @Override
    public String getFileUri() {
        return meta.getContentUri();
    }

    @Override
    public void setContentUri(String uri) {
        // Propagates recursively, so every descendant takes the same URI.
        meta.setContentUri(uri);
        synchronized (children) {
            for (Attachment child : children) {
                child.setContentUri(uri);
            }
        }
    }

    @Override
    public long getProgressValue() {
        return getParent() != null ? getParent().getProgressValue() : ValueUtils.firstNonNull(meta.getProgress(), 0L);
    }

    public Attachment getParent() {
        return parent;
    }

    public Long getSourceAttachmentId() {
        return getAttachmentMeta().getSourceAttachment();
    }

    void addChild(Attachment child) {
        // Adding the same child twice has no effect. A new child gets its parent link, this
        // attachment's current id as its source, and its observers joined to this composite.
        synchronized (children) {
            if (!children.contains(child)) {
                children.add(child);
                child.parent = this;
                child.getAttachmentMeta().setSourceAttachment(getId2());
                observers.registerObserver(child.observers);
            }
        }
    }

    private void removeChild(Attachment child) {
        synchronized (children) {
            // Only the set entry is removed. The child's own parent link is left as is, and its
            // observer link is undone in onDestroy.
            children.remove(child);
        }
    }

    @Override
    public void setProgress(long p) {
        // Propagates recursively, although children read progress from their parent anyway.
        meta.setProgress(p);
        synchronized (children) {
            for (Attachment child : children) {
                child.setProgress(p);
            }
        }
    }

    @Override
    public void deleteContent() {
        fileOperator.deleteContent();
    }

    @Override
    public boolean isUnavailable() {
        // Unavailable means bit 1024, set by a parent's onDelete, or a child with no URI whose
        // parent has lost its message.
        return hasFlag(1024) || (getFileUri() == null && getParent() != null && getParent().getMailMessage() == null);
    }

    @Override
    public String getContentId() {
        return ValueUtils.firstNonNull(meta.getContentId(), "");
    }

    @Override
    public void setContentId(String cid) {
        meta.setContentId(cid);
        // A non-empty content id sets inline value 3, which isInline treats as inline. A null or
        // empty id sets 2, which it does not.
        if (cid != null && !cid.isEmpty()) {
            setInlineValue((short) 3);
        } else {
            setInlineValue((short) 2);
        }
    }

    @Override
    public boolean isInline() {
        // An unset value reads as -1, which is not inline. Only 1 and 3 count.
        short in = ValueUtils.firstNonNull(meta.getInline(), (short) -1);
        return in == 1 || in == 3;
    }

    @Override
    public byte[] getContentBytes() {
        // The fallback is null, so an unset value stays null, which is what canDownload tests for.
        return ValueUtils.firstNonNull(getAttachmentMeta().getContentBytes(), null);
    }

    @Override
    public boolean isEml() {
        // The MIME type is resolved from the file name first, so a name can make an attachment
        // count as eml even when the stored type differs.
        return "application/eml".equalsIgnoreCase(MimeTypes.resolveMimeType(getFileName(), getMimeType()));
    }

    void setMetaContentId(String cid) {
        getAttachmentMeta().setContentId(cid);
    }

    void setInlineValue(short in) {
        // The meta is written only when the value changes; an unset value compares as -1.
        if (ValueUtils.firstNonNull(meta.getInline(), (short) -1) != in) {
            meta.setInline(in);
        }
    }

    public String getEncoding() {
        return meta.getEncoding();
    }

    public void setEncoding(String encoding) {
        meta.setEncoding(encoding);
    }

    MessageDetail toDto() {
        return MetaConverter.toAttachmentModel(getAttachmentMeta());
    }

    public Long getId() {
        return getId2();
    }

    public MailMessage getMessage() {
        return getMailMessage();
    }

    /**
     * Only a DecryptedAttachment, built from a decrypted message, answers true.
     */
    public boolean isDecrypted() {
        return false;
    }

    public boolean isDownloaded() {
        return isContentAvailable();
    }

    public boolean isDownloading() {
        return hasJob();
    }

    /**
     * Counts the failure, so getRetryDelay grows before the next try.
     */
    public void prepareRetry() {
        incrementRetry();
    }

    /**
     * A UI retry forces the download; a background one downloads only when auto-download allows.
     */
    public void retryDownload(boolean ui) {
        setPending(ui);
    }

    public void setRetryPending(boolean pending) {
        setPendingFlag(pending);
    }

    /**
     * EmailSummary callers name the members below differently from this class; each delegates to
     * the member that does the work.
     */
    @Override
    public boolean isPartial() {
        return isPending();
    }

    @Override
    public void download(boolean force) {
        setPending(force);
    }

    @Override
    public void setFlag(int flag) {
        addFlag(flag);
    }

    @Override
    public Account2 getFolder() {
        return getAccount();
    }

    @Override
    public String getContentUri() {
        return getFileUri();
    }

    @Override
    public boolean isLoaded() {
        return isContentAvailable();
    }

    @Override
    public boolean hasAttachments() {
        return isContentAvailable();
    }

    // S/MIME parts are not shown or forwarded as attachments.
    @Override
    public boolean isHidden() {
        return SmimeTypes.isSmimeContent(getMimeType(), getSmimeType(), getFileName());
    }

    // prepareRetry counts each failed download.
    @Override
    public boolean isFailed() {
        // True after the first counted failure, for the life of this instance.
        return getRetryCount() > 0;
    }

    @Override
    public boolean isDeleted() {
        return isUnavailable();
    }

    // The source is the parent a copy was made from (getSourceAttachmentId).
    @Override
    public Attachment getSource() {
        // Returns null for a root, so callers must handle the missing source.
        return getParent();
    }

    // A copy without its own file falls back on its source's file.
    @Override
    public Attachment getFallbackAttachment() {
        return getParent();
    }

    // The downloaded size is kept as the progress.
    @Override
    public long getDownloadedSize() {
        return getProgressValue();
    }

    @Override
    public void setDownloadedSize(long size) {
        setProgress(size);
    }

    // Policy refusals (as opposed to the account's size limit) are what isBlocked reports.
    @Override
    public boolean isDeniedByPolicy() {
        // isBlocked reads the account's security policy, including that policy's size limit, and
        // never reads Account2.getMaxAttachmentSize.
        return isBlocked();
    }

    @Override
    public String getSubject() {
        // Summary views show the file name, or "" when it is unset, as the subject.
        return getFileName();
    }
}
