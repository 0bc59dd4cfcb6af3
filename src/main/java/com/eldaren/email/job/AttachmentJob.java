/*
 * Attachment download jobs built on MessageJob: the attachment's owner message goes to the
 * superclass, and the message-work hook delegates to the abstract downloadAttachment.
 * shouldExecute decides whether a run is allowed at all, and a storage check may create the
 * account's attachment directory as a side effect.
 */
package com.eldaren.email.job;

import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.api.job.Job;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.utils.model.AccountUtil;
import com.eldaren.email.utils.model.AttachmentUtils;

import java.io.File;
import java.io.IOException;

public abstract class AttachmentJob extends MessageJob {
    private static final String logTag = AttachmentJob.class.getSimpleName();

    private final Attachment attachment;

    public AttachmentJob(Attachment attachment) {
        super(attachment.getOwnerMessage());
        this.attachment = attachment;
    }

    public Attachment getAttachment2() {
        return attachment;
    }

    @Override
    protected boolean performMessageWork() throws EmailException, IOException {
        return downloadAttachment();
    }

    /**
     * Checks run in order: any provisioning state blocks; UI priority or flag 4 bypasses the rest;
     * otherwise a throttled sync-enabled account is skipped, and the job needs network, no roaming,
     * auto-download of at most 5242880 bytes (5 × 1024 × 1024), an enabled server, fewer than 5
     * retries, no compression and enough storage.
     */
    @Override
    public boolean shouldExecute() {
        // Starts false, so any failed nested check skips the job.
        boolean shouldExecute = false;

        // This check comes first, so enforcement or a nonzero provision status blocks even
        // UI-priority jobs.
        if (getAccount().isEnforcing() || getAccount().getProvisionStatus() != 0) {
            shouldExecute = false;
        } else if (getPriority().getValue() >= Job.Priority.UI.getValue() || attachment.hasFlag(4)) {
            shouldExecute = true;
        } else if (!getAccount().isSyncEnabled() || !AccountUtil.isThrottled(getAccount())){
            if (Configurations.getInstance().isNetworkAvailable()) {
                if (!Configurations.getInstance().isRoaming() &&
                        (Configurations.getInstance().getPreferences().isAutoDownloadEnabled() &&
                                attachment.getSize() <= 5242880L)) {
                    if (getAccount().getHostAuthInfo().getServerStatus().isEnabled()) {
                        if (attachment.getRetryCount() < 5) {
                            if (!attachment.isCompressed()) {
                                shouldExecute = hasEnoughStorage();
                            }
                        }
                    }
                }
            }
        }

        return shouldExecute;
    }

    // Enough when more than 2 GB or more than a quarter of the volume is free
    private boolean hasEnoughStorage() {
        boolean result = false;
        File targetDir = AttachmentUtils.getAttachmentDir(getAccount().getAccountId());
        if (!targetDir.exists()) {
            // mkdir creates only the last path level. A failure is only logged, and the space
            // checks still run.
            if (!targetDir.mkdir()) {
                LogUtils.severe(LogUtils.LogCategory.ATTACHMENT, "create attachment directory failed!");
            }
        }
        // For a directory that still doesn't exist, java.io.File reports 0 for both sizes, so the
        // result is false.
        long totalSpace = targetDir.getTotalSpace();
        long usableSize = targetDir.getUsableSpace();
        // 2L << 30 is 2147483648 bytes. For example, a 4 GiB volume with 1.5 GiB free fails this
        // test but passes the next one, since 1.5 GiB exceeds the 1 GiB quarter.
        if (usableSize > 2L << 30) {
            result = true;
        } else if (usableSize > (long) (totalSpace * 0.25f)) {
            result = true;
        }
        return result;
    }

    @Override
    protected String getDescription() {
        // Appends the attachment id to the message job's description.
        return super.getDescription() + " : attachmentId = " + attachment.getId();
    }

    protected abstract boolean downloadAttachment() throws EmailException, IOException;
}
