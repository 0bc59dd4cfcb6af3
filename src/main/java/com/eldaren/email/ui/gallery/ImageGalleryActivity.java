/*
 * Shows a message's or an account's downloaded inline images as full-screen pages that can be
 * swiped, with an overflow menu of actions on the image shown. resolveIntent and restoreState both
 * pass a message id, attachment id, account id and content URI to loadAttachment, which resolves
 * the account, message and chosen attachment. loadData then builds the page list from
 * getAttachments and opens the pager on the chosen image. The page change listener keeps
 * attachment and the title in step with the pager. saveState writes the same four keys that
 * restoreState reads back, and tapping a page slides the toolbar in or out.
 */
package com.eldaren.email.ui.gallery;

import android.animation.Animator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewPropertyAnimator;

import cn.eldaren.himail.R;

import com.eldaren.email.flags.FeatureRegistry;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.provider.attachment.AttachmentUris;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.message.ImageCacheActivity;
import com.eldaren.email.ui.writer.ComposeLauncher;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.attachment.ShareAttachmentHelper;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.contact.StatusBarHelper;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.widget.CustomOverflowMenu;
import com.eldaren.email.widget.touchgallery.ExtendedViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageGalleryActivity extends ImageCacheActivity implements View.OnClickListener {
    /**
     * The image on the current page, which the menu actions work on; null until resolved, and it
     * may be built from a content URI rather than found in a message.
     */
    private EmailSummary attachment;
    /**
     * The pages in pager order; a pager position is an index into this list, which is what
     * onPageSelected relies on.
     */
    private List<EmailSummary> attachments = new ArrayList<EmailSummary>();
    /**
     * When set, this is the source of attachments and takes precedence over message in
     * getAttachments.
     */
    private Container account;
    private MessageItem message;
    private ExtendedViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;
    private ActionBar actionBar;

    public ImageGalleryActivity() {
        className = "IMA";
    }

    @Override
    protected boolean isInitRequired() {
        // Always returns true; the gallery overflow menu replaces the inherited one only when the
        // superclass reports no init required.
        if (!super.isInitRequired()) {
            overflowMenu = new GalleryOverflowMenu();
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_image_gallery, menu);
        // Assigns actionBar here, which toggleToolbar later reads.
        setupActionBar();
        return result;
    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.activity_gallery);
    }

    @Override
    protected void resolveIntent(Intent intent) {
        // An id of -1 stands for "not passed", and loadAttachment logs a failed lookup only for
        // other ids.
        loadAttachment(intent.getLongExtra("messageId", -1),
            intent.getLongExtra("attachmentId", -1),
            intent.getLongExtra("accountId", -1),
            (Uri) intent.getParcelableExtra("contentUri"));
    }

    @Override
    protected void initFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart(this, "ImageGallery");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(this, "ImageGallery");
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        loadAttachment(savedInstanceState.getLong("messageId", -1),
            savedInstanceState.getLong("attachmentId", -1),
            savedInstanceState.getLong("accountId", -1),
            (Uri) savedInstanceState.getParcelable("contentUri"));
    }

    /**
     * Resolves the account, then the message, then the attachment. A failed lookup is swallowed
     * and leaves that field unchanged. The attachment is matched by id among the message's
     * summaries if it is encrypted, or among its attachments otherwise. If nothing matches, it is
     * built from the content URI, so an image opened without a message can still get a page.
     */
    private void loadAttachment(long messageId, long attachmentId, long hostId, Uri attachmentUri) {
        try {
            // The invalid id selects the store itself as the container, so pages come from the
            // store-wide attachment list.
            if (hostId == MailStore.INVALID_ID) {
                account = MailStore.getInstance();
            } else {
                account = MailStore.getInstance().getAccount(hostId);
            }
        } catch (EntityException e) {
            if (hostId != -1) {
                Logger2.e("ImageGalleryActivity", "why pass a can't find account here!");
            }
        }

        try {
            message = MailStore.getInstance().getMessage(messageId);
        } catch (EntityException e) {
            if (messageId != -1) {
                Logger2.e("ImageGalleryActivity", "why pass a can't find messageId here!");
            }
        }

        if (message != null) {
            Iterable<? extends EmailSummary> displayAttachments = message.isEncrypted() ?
                message.getSummaries() : message.getAttachments();

            for (EmailSummary item : displayAttachments) {
                // The first item whose id matches wins.
                if (item.getId() == attachmentId) {
                    attachment = item;
                    break;
                }
            }
        }

        // Fallback for when no message is found or no item in it has the id.
        if (attachment == null && attachmentUri != null) {
            attachment = AttachmentUtils.createAttachmentFromUri(this, attachmentUri);
        }
    }

    @Override
    protected void setStatusBarColor() {
        StatusBarHelper.setStatusBarColor(this, 0xFF000000);
    }

    @Override
    protected void loadData() {
        super.loadData();
        attachments = new ArrayList<EmailSummary>();
        for (EmailSummary item : getAttachments()) {
            if (AttachmentUtils.isInlineImage(item) && item.isDownloaded()) {
                attachments.add(item);
            }
        }

        if (attachments.size() == 0) {
            ToastManager.show(R.string.open_image_error);
            finish();
        } else {
            if (attachment == null) {
                attachment = attachments.get(0);
            }

            AttachmentUtils.sortAttachments(attachments);
            viewPager = (ExtendedViewPager) findViewById(R.id.touch_pic);
            // Keeps one page on each side alive, so neighbouring images are already built when
            // swiping.
            viewPager.setOffscreenPageLimit(1);
            // Passing this as the click listener makes a tap on any page call onClick and toggle
            // the toolbar.
            pagerAdapter = new ImagePagerAdapter(this, attachments, this);
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(pageChangeListener);
            // If the chosen attachment is not a page, for example because it is not downloaded,
            // the pager stays on page 0 and the attachment follows the page shown.
            scrollToAttachment(attachment);
            attachment = attachments.get(viewPager.getCurrentItem());
            updateTitle();
        }
    }

    @Override
    protected void saveState(Bundle out) {
        if (message != null) {
            out.putLong("messageId", message.getId());
        }
        if (attachment != null) {
            out.putLong("attachmentId", attachment.getId());
            Uri attachmentUri = AttachmentUris.getAttachmentUri(attachment);
            out.putParcelable("contentUri", attachmentUri);
        }
        if (account != null) {
            out.putLong("accountId", account.getId());
        }
    }

    /**
     * Priority is account, then message, then the lone attachment, then an empty list. For an
     * encrypted message, the summaries are copied into a new list so a List can be returned.
     * loadData and the overflow menu both read from here, so the pages and the menu counts come
     * from the same source.
     */
    List<? extends EmailSummary> getAttachments() {
        List<? extends EmailSummary> allItems;
        if (account != null) {
            allItems = account.getAttachments();
        } else {
            if (message != null) {
                if (message.isEncrypted()) {
                    List<EmailSummary> bodyItems = new ArrayList<EmailSummary>();
                    for (EmailSummary item : message.getSummaries()) {
                        bodyItems.add(item);
                    }
                    allItems = bodyItems;
                } else {
                    allItems = message.getAttachments();
                }
            } else {
                if (attachment != null) {
                    allItems = Collections.singletonList(attachment);
                } else {
                    allItems = Collections.emptyList();
                }
            }
        }
        return allItems;
    }

    private void setupActionBar() {
        actionBar = getSupportActionBar();
        // The toolbar field is inherited, and its background is set once the menu exists.
        toolbar.setBackgroundResource(R.color.actionbar_preview_image);
    }

    private void updateTitle() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(attachment.getName());
        }
    }

    /**
     * Searches linearly by id equality. When there is no match, the loop leaves index equal to
     * size, which becomes -1, and the pager is left where it is. For example, page ids [5, 9, 12]
     * with mirror id 9 give index 1, and setCurrentItem(1) fires onPageSelected.
     */
    public void scrollToAttachment(EmailSummary mirror) {
        EmailSummary mirrored;
        int index;

        for (index = 0; index < attachments.size(); index++) {
            mirrored = attachments.get(index);
            if (mirrored.getId().equals(mirror.getId())) {
                break;
            }
        }
        if (index >= attachments.size()) {
            index = -1;
        }

        if (index != -1) {
            viewPager.setCurrentItem(index);
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // Keeps the current attachment and the title in step with the shown page.
        @Override
        public void onPageSelected(int position) {
            attachment = attachments.get(position);
            updateTitle();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                      int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void onClick(View v) {
        toggleToolbar();
    }

    /**
     * Slides the toolbar vertically to the given translation over 400 ms and runs runnable when
     * the animation ends. A cancelled animation does not run it. With no toolbar nothing animates
     * and runnable never runs.
     */
    private void animateToolbar(int height, final Runnable runnable) {
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            ViewPropertyAnimator animator = toolbar.animate().translationY(height).setDuration(400);
            animator.start();
            animator.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    runnable.run();
                }

                @Override
                public void onAnimationCancel(Animator arg0) {
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }
            });
        }
    }

    /**
     * Hiding slides the bar up by its measured height first and hides it only at the end, so it
     * stays visible while moving; for a 56 px toolbar the translation is -56. Showing calls show
     * first and then slides back to 0, so the bar is visible while it comes down.
     */
    private void toggleToolbar() {
        if (actionBar.isShowing()) {
            animateToolbar(-getToolbar().getMeasuredHeight(), new Runnable() {
                @Override
                public void run() {
                    actionBar.hide();
                }
            });
        } else {
            actionBar.show();
            animateToolbar(0, new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }

    /**
     * Each single-image action uses attachment, which the page change listener keeps equal to the
     * shown page.
     */
    private void saveImage() {
        AttachmentUtils.saveAttachmentsWithChooser(this, Collections.singletonList(attachment));
    }

    private void saveAllImages(List<EmailSummary> items) {
        AttachmentUtils.saveAttachmentsWithChooser(this, items);
    }

    private void downloadAllImages(List<EmailSummary> items) {
        AttachmentUtils.requestDownloadAll(items);
    }

    private void shareImage() {
        ShareAttachmentHelper.shareAttachment(this, attachment);
    }

    private void forwardImage() {
        ComposeLauncher.startSendAttachments(this, Collections.singletonList(attachment));
    }

    /**
     * Rebuilds its items each time it is populated. The image list captured during populateMenu is
     * what the save-all and download-all actions later use.
     */
    private class GalleryOverflowMenu extends CustomOverflowMenu
        implements CustomOverflowMenu.OverflowItemListener {
        /**
         * Every inline image, including ones not yet downloaded, unlike the page list; set by
         * populateMenu.
         */
        private List<EmailSummary> images;

        public GalleryOverflowMenu() {
            super(ImageGalleryActivity.this);
            setOverflowListener(this);
        }

        @Override
        public void populateMenu(View v, boolean animated) {
            // Forward is always offered; share and save appear only when the capability allows
            // saving images.
            boolean canSaveImages = FeatureRegistry.getCapabilities().canSaveImages();
            List<OverflowMenuItem> items = new ArrayList<OverflowMenuItem>();
            items.add(new OverflowMenuItem(R.string.attachment_action_forward, R.drawable
                .ic_img_forward_dark,
                ImageAction.IMAGE_FORWARD.ordinal()));
            if (canSaveImages) {
                items.add(new OverflowMenuItem(R.string.attachment_action_share, R.drawable.ic_img_share_dark,
                    ImageAction.IMAGE_SHARE.ordinal()));
                items.add(new OverflowMenuItem(R.string.attachment_action_save, R.drawable.ic_img_save_dark,
                    ImageAction.IMAGE_SAVE.ordinal()));
            }

            images = new ArrayList<EmailSummary>();
            int needToDownload = 0;
            // Total byte size of the inline images not yet downloaded.
            long size = 0;
            for (EmailSummary item : getAttachments()) {
                if (AttachmentUtils.isInlineImage(item)) {
                    images.add(item);
                    if (!item.isDownloaded()) {
                        needToDownload++;
                        size += item.getSize();
                    }
                }
            }

            // A bulk item appears only with more than one image. Download-all wins while
            // undownloaded images have a nonzero total size; otherwise save-all is offered if
            // saving is allowed. For example, 3 images with one of 200 KB missing give
            // download-all labelled with 1 and the formatted 200 KB. With all 3 downloaded,
            // save-all is labelled with 3.
            if (images.size() > 1) {
                if (size > 0) {
                    String downloadLabel =
                        ImageGalleryActivity.this.getString(R.string.attachment_action_download_all, needToDownload,
                            ViewUtils.formatFileSize(ImageGalleryActivity.this, size));
                    items.add(new OverflowMenuItem(downloadLabel, R.drawable.ic_img_download_all_dark,
                        ImageAction.IMAGE_DOWNLOAD_ALL.ordinal()));
                } else if (canSaveImages) {
                    String saveAllLabel =
                        ImageGalleryActivity.this.getString(R.string.attachment_action_save_all, images.size());
                    items.add(new OverflowMenuItem(saveAllLabel, R.drawable.ic_img_save_all_dark,
                        ImageAction.IMAGE_SAVE_ALL.ordinal()));
                }
            }

            setItems(items);
            super.populateMenu(v, animated);
        }

        @Override
        public void onOverflowItemSelected(OverflowMenuItem item, int index) {
            // Items store the action's ordinal as their index, so values() maps it back to the
            // action.
            switch (ImageAction.values()[item.index]) {
                case IMAGE_FORWARD:
                    AnalyticsTracker.trackEvent(ImageGalleryActivity.this, "image_gallery_ops", "forward_image");
                    forwardImage();
                    break;
                case IMAGE_SHARE:
                    AnalyticsTracker.trackEvent(ImageGalleryActivity.this, "image_gallery_ops", "share_image");
                    shareImage();
                    break;
                case IMAGE_SAVE:
                    AnalyticsTracker.trackEvent(ImageGalleryActivity.this, "image_gallery_ops", "save_one_image");
                    saveImage();
                    break;
                case IMAGE_SAVE_ALL:
                    AnalyticsTracker.trackEvent(ImageGalleryActivity.this, "image_gallery_ops", "save_all_images");
                    saveAllImages(images);
                    break;
                case IMAGE_DOWNLOAD_ALL:
                    AnalyticsTracker.trackEvent(ImageGalleryActivity.this, "image_gallery_ops", "download_all_images");
                    downloadAllImages(images);
                    break;
                default:
                    break;
            }
        }
    }

    enum ImageAction {
        IMAGE_FORWARD,
        IMAGE_SHARE,
        IMAGE_SAVE,
        IMAGE_SAVE_ALL,
        IMAGE_DOWNLOAD_ALL,
        TEST_MENU_TEST,
    }
}
