/*
 * Renders one file row of the chooser: a type icon and background chosen from the file extension,
 * the name, a size and modified-time line, an optional check box, and a thumbnail for image and
 * video files. The fragment's adapter calls bind for each position and setSelected to keep the
 * check box in step with the selection. getFileInfo lets the click listener find the bound entry.
 * Thumbnail loads go through the image cache and are cancelled when the row is rebound or
 * detached.
 */
package com.eldaren.email.widget.filechooser;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.encoding.AttachmentDecoder;
import com.eldaren.email.imagecache.ImageCache;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.ui.cache.ImageWorker;
import com.eldaren.email.ui.message.ContextLookup;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.webimage.WebImageView;

public class FileItemView extends RelativeLayout{
	/**
	 * Edge length of the square thumbnail request, converted to pixels for the screen density in
	 * loadThumbnail.
	 */
	private static final int THUMBNAIL_SIZE_DP = 30;
	private ImageView iconView;
	private TextView nameView;
	private TextView descriptionView;
	private CheckBox selectBox;
	private DirInfo fileInfo;
	private ImageView thumbnailView;

	public FileItemView(Context context) {
		this(context, null);
	}

	public FileItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FileItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		LayoutInflater.from(context).inflate(R.layout.chooser_file_item, this, true);
		iconView = (ImageView)ViewUtils.findChildView(this, R.id.file_item_icon);
		nameView = (TextView)ViewUtils.findChildView(this, R.id.file_item_name);
		descriptionView = (TextView)ViewUtils.findChildView(this, R.id.file_item_description);
		selectBox = (CheckBox)ViewUtils.findChildView(this, R.id.file_item_select);
		thumbnailView = (ImageView)ViewUtils.findChildView(this, R.id.file_item_thumbnail);
	}

	public void bind(DirInfo fileInfo, int mode) {
		this.fileInfo = fileInfo;
		String extension = fileInfo.getExtension();
		final String imageName = ImageCache.attImageName(extension);
		final Integer attachmentIcon = WebImageView.getAttachmentIcon(imageName);
		final Integer iconResId = ImageCache.getInstance().getIconResId(extension);
		// Either lookup may return null; the view then falls back to a default icon and a dark
		// gray background.
		iconView.setImageResource(attachmentIcon == null ? R.drawable.file_default : attachmentIcon);
		iconView.setBackgroundResource(iconResId == null ? R.color.bg_dark_gray : iconResId);
		nameView.setText(fileInfo.getName());
		final String sizeDescription = ViewUtils.formatFileSize(getContext(), fileInfo.getSize());
		final String modifyLabel = fileInfo.getModifiedLabel();
		descriptionView.setText(sizeDescription + "  |  " + modifyLabel);

		// mode 1 lets the user select files, so the check box is shown
		if (mode == 1) {
			selectBox.setVisibility(VISIBLE);
		} else {
			selectBox.setVisibility(GONE);
		}

		loadThumbnail(fileInfo);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops a running thumbnail load for a row that has left the window.
		ImageWorker.cancelWork(thumbnailView);
	}

	@Override public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Keeps the check box's state equal to the view's selected state, even while the box is
		// hidden.
		selectBox.setChecked(selected);
	}

	public DirInfo getFileInfo() {
		return fileInfo;
	}

	private void loadThumbnail(final DirInfo fileInfo) {
		// A recycled row may still have a load running for its previous file, so that load is
		// cancelled and the thumbnail hidden before a new one starts.
		ImageWorker.cancelWork(thumbnailView);
		thumbnailView.setVisibility(GONE);
		final String mimeType = PlatformServices.getInstance().getMimeType(fileInfo.getExtension());
		if (TextUtils.isEmpty(mimeType) ||
				(!AttachmentDecoder.isMimeMatch(mimeType, "image/*")
						&& !AttachmentDecoder.isMimeMatch(mimeType, "video/*"))) {
			return;
		}

		final int thumbnailSize = ViewUtils.dpToPx(getContext(), THUMBNAIL_SIZE_DP);
		ContextLookup.requireImageCache(getContext()).loadImage(fileInfo.getPath(), thumbnailView, thumbnailSize, thumbnailSize,
				new ImageWorker.ImageCallback() {
					@Override public void onLoadFinished(boolean successful) {
						// The thumbnail appears only after a successful load, so a failed load
						// leaves only the icon.
						if (successful) {
							thumbnailView.setVisibility(VISIBLE);
						}
					}
				});
	}
}
