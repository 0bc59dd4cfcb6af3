/*
 * Keeps an ordered array of page image files in a folder under the app cache directory and decodes
 * them into bitmaps for the preview. On construction it lists that folder, drops ".bak" files,
 * sorts the rest by the number at the start of each name, and gives each entry a weight of 1 or 0
 * depending on whether the file holds more than two bytes. The first decode of a page finds
 * near-white margins, crops them off and renames the file with those margins in source pixels.
 * Later decodes read the margins back from the name and decode only the inner rectangle with
 * BitmapRegionDecoder.
 */
package com.eldaren.email.ui.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Rect;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.ui.cache.ImageResizer;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class FilePreviewImageManager{

    /**
     * Entry i describes page i; set to null by clear(), after which resize() rebuilds it from
     * scratch and getCount() reports 0.
     */
    private ImageFile[] imageFiles;

    private File cacheDir;

    /**
     * The folder is cacheRoot joined onto the context cache directory, and loadFiles() runs at
     * once, so pages already on disk are picked up before any resize().
     */
    public FilePreviewImageManager(String cacheRoot){
        final String dirPath = FilenameUtils.concat(
                UIEnvironmentUtils.getContext().getCacheDir().getAbsolutePath(),
                cacheRoot);
        cacheDir = ensureDirectory(dirPath);
        loadFiles();
    }

    /**
     * Uses mkdir, not mkdirs, so the parent must already exist; the result of mkdir is not
     * checked.
     */
    File ensureDirectory(final String dirPath){
        File dir = new File(dirPath);
        if(!dir.isDirectory()){
            dir.mkdir();
        }
        return dir;
    }

    private void loadFiles(){
        List<File> files = new ArrayList<File>();
        // A missing folder leaves an empty array of length 0, not null.
        if(cacheDir.exists()&&cacheDir.isDirectory()){
            for(File file: cacheDir.listFiles()){
                // Files for which FilenameUtils.g returns "bak" (in any case) are left out of the
                // page list.
                if(0!= FilenameUtils.getExtension(file.getAbsolutePath()).compareToIgnoreCase("bak")){
                    files.add(file);
                }
            }
        }
        // Sorting is numeric on the leading index, so "10_..." comes after "2_..."; every listed
        // name must start with digits followed by '_' or '.' for parseIndex to read it.
        Collections.sort(files, fileComparator);
        this.imageFiles = new ImageFile[files.size()];
        for(int i=0; i< files.size(); i++){
            final File file = files.get(i);
            // Same size rule as isValidFile: more than two bytes gives weight 1, anything else 0.
            final float ratio = (null != file && file.length() > 2) ? 1.0f : 0.0f;
            this.imageFiles[i] = new ImageFile(file, ratio);
        }
    }

    /**
     * Grows or shrinks the array to count. Kept entries keep their file, weight and loaded flag;
     * each new slot gets an empty file named index plus filePostfix, created on disk, with weight
     * 0. For example, going from 3 to 5 pages with ".jpg" adds "3.jpg" and "4.jpg".
     */
    void resize(int count, final String filePostfix){
        if(null== imageFiles){
            imageFiles = new ImageFile[count];
            for (int i=0; i<count ; i++){
                final File f = createImageFile(i, filePostfix);
                imageFiles[i] = new ImageFile(f, 0.0f);
            }
            return;
        }

        if(count== imageFiles.length){
            return;
        }

        // Shrinking just drops the trailing entries; their files stay in the folder.
        final ImageFile[] oldArr = imageFiles;
        imageFiles = new ImageFile[count];
        int i=0;
        for(; i<oldArr.length && i<count; i++){
            imageFiles[i] = oldArr[i];
        }

        while (i<count){
            final File f = createImageFile(i, filePostfix);
            imageFiles[i] = new ImageFile(f, 0.0f);
            i++;
        }
    }

    void clear(){
        imageFiles = null;
    }

    /**
     * Builds cacheDir/index+filePostfix, e.g. index 4 and ".png" give "4.png". If createNewFile
     * fails the error is logged and the File is still returned; isValidFile then treats it as
     * invalid until it holds more than two bytes.
     */
    private File createImageFile(int index, final String filePostfix){
        final String filePath = FilenameUtils.concat(cacheDir.getAbsolutePath(), index+filePostfix);
        File imageFile = new File(filePath);
        if(!imageFile.exists()){
            try {
                imageFile.createNewFile();
            } catch (IOException e) {
                LogUtils.logException(LogUtils.LogCategory.FILEPREVIEW, e, e.getMessage());
            }
        }

        return imageFile;
    }

    /**
     * No bounds or null check; the caller must pass a position below getCount().
     */
    File getFile(int position){
        return imageFiles[position].file;
    }

    /**
     * Recomputes the weight from the new file's size. Calls are ignored when the array is null or
     * position is past its end.
     */
    void setFile(int position,File file){
        if(null!= imageFiles&& imageFiles.length>position) {
            imageFiles[position].file = file;
            if(isValidFile(position)) {
                imageFiles[position].ratio = 1.0f;
            }else{
                imageFiles[position].ratio = 0.0f;
            }
        }
    }

    int getCount(){
        return null != imageFiles ?imageFiles.length:0;
    }

    float getWeight(int position){
        return imageFiles[position].ratio;
    }

    /**
     * False for out-of-range positions and for files of two bytes or less, such as the empty
     * placeholders made by createImageFile.
     */
    boolean isValidFile(int position){
        if(position<0 || position>= getCount()){
            return false;
        }

        File file = this.getFile(position);
        if (null != file && file.length() <= 2) {
            LogUtils.logFormat(LogUtils.LogCategory.FILEPREVIEW,
                    "file.length() <= 2, file type is %s", file.getName());
        }

        return null != file && file.length() > 2;
    }

    /**
     * Range-checked, but the array must not be null.
     */
    void markLoaded(int position){
        if(position>=0 && position<imageFiles.length) {
            imageFiles[position].loaded = true;
        }
    }

    int countLoaded(){
        int loadedCount = 0;
        for(ImageFile img: imageFiles){
            if(img.loaded){
                ++loadedCount;
            }
        }

        return loadedCount;
    }

    /**
     * Decodes only the header, so the returned options carry outWidth and outHeight. Returns null
     * for an invalid page; after an IOException or OutOfMemoryError the options are still
     * returned.
     */
    BitmapFactory.Options readBounds(int position){
        BitmapFactory.Options opts = null;
        if(isValidFile(position)) {
            final File imageFile = getFile(position);
            opts = new BitmapFactory.Options();
            try {
                final InputStream iStream = new FileInputStream(imageFile);
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(iStream, null, opts);
                iStream.close();
            } catch (final OutOfMemoryError e) {
                LogUtils.logError(LogUtils.LogCategory.FILEPREVIEW, "scale image failed with " + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                LogUtils.logError(LogUtils.LogCategory.FILEPREVIEW, "Attachment scale failed with exception " + e.getMessage());
            }
        }

        return opts;
    }

    /**
     * Returns null for an invalid page or when the file cannot be opened. The decode is subsampled
     * to about screen width, and each call renames an uncropped file, so the next call on that
     * page takes the region branch.
     */
    Bitmap decodeBitmap(int position){
        Bitmap bitmap = null;
        if(isValidFile(position)){
            final File imageFile = getFile(position);
            WhiteArea whiteArea = parseWhiteArea(imageFile);
            BitmapFactory.Options opts = readBounds(position);
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = ImageResizer.calculateInSampleSize(opts, UIEnvironmentUtils.getScreenWidth(), 0);
            // No margins in the name: decode the whole sampled image, detect and crop its margins,
            // then record them.
            if(null == whiteArea) {
                InputStream iStream = null;
                try {
                    iStream = new FileInputStream(imageFile);
                    bitmap = BitmapFactory.decodeStream(iStream, null, opts);
                } catch (IOException ioExcep) {
                    return bitmap;
                } finally {
                    IOUtils.closeQuietly(iStream);
                }

                // Margins are found in sampled pixels and scaled back to source pixels before they
                // are stored; with inSampleSize 2, a detected top of 10 is saved as 20.
                if (null != bitmap) {
                    whiteArea = detectWhiteArea(bitmap);
                    bitmap = cropBitmap(bitmap, whiteArea);
                    whiteArea.top *= opts.inSampleSize;
                    whiteArea.bottom *= opts.inSampleSize;
                    whiteArea.left *= opts.inSampleSize;
                    whiteArea.right *= opts.inSampleSize;
                    renameWithArea(position, imageFile, whiteArea);
                }
            }else{
                // outWidth and outHeight are the full source size, so the region runs from (left,
                // top) to (width - right, height - bottom); a 1000x1400 source with top 20, bottom
                // 40, left 10, right 10 decodes Rect(10, 20, 990, 1360).
                final int width = opts.outWidth;
                final int height = opts.outHeight;
                BitmapRegionDecoder decoder = null;
                try {
                    decoder = BitmapRegionDecoder
                            .newInstance(imageFile.getPath(), false);
                } catch (IOException ioExcep) {
                    return bitmap;
                }
                bitmap = decoder.decodeRegion(
                        new Rect(whiteArea.left, whiteArea.top, width - whiteArea.right, height - whiteArea.bottom),
                        opts);
                decoder.recycle();
            }
        }

        return bitmap;
    }

    /**
     * Reads the name up to its first dot, splits it on '_' and needs at least five parts, which
     * give top, bottom, left and right in that order: "3_20_40_10_10.jpg" yields 20, 40, 10, 10,
     * while "3.jpg" yields null. Any parse error also yields null.
     */
    private WhiteArea parseWhiteArea(File imageFile){
        WhiteArea whiteArea = null;
        final String fileName = imageFile.getName();
        final String[] subNameList = fileName.split("\\.");
        if(subNameList.length<1){
            return whiteArea;
        }
        try {
            final String[] fileNameParts = subNameList[0].split("_");
            whiteArea = fileNameParts.length < 5 ? null : new WhiteArea(
                    Integer.parseInt(fileNameParts[1]),
                    Integer.parseInt(fileNameParts[2]),
                    Integer.parseInt(fileNameParts[3]),
                    Integer.parseInt(fileNameParts[4])
            );
        }catch (Exception e){
        }

        return whiteArea;
    }

    /**
     * Inverse of parseWhiteArea: appends the four margins to the part before the first dot and
     * keeps the part after it as the extension, so the name must contain a dot.
     */
    private String buildFileName(File imageFile, WhiteArea whiteArea){
        final String fileName = imageFile.getName();
        final String[] subNameList = fileName.split("\\.");
        final String baseName = subNameList[0]  + "_" +  whiteArea.top+ "_" + whiteArea.bottom +"_"+whiteArea.left+"_"+whiteArea.right;
        return baseName+"."+subNameList[1];
    }

    /**
     * After the rename the entry points at the new path, and its weight is recomputed from that
     * file's size.
     */
    private void renameWithArea(int position, File imageFile, WhiteArea whiteArea){
        String newName = buildFileName(imageFile, whiteArea);
        String newPath = FilenameUtils.concat(imageFile.getParent(), newName);
        File newFile = new File(newPath);
        imageFile.renameTo(newFile);
        setFile(position, newFile);
    }

    private Comparator<File> fileComparator = new Comparator<File>() {
        @Override
        public int compare(File file, File file1) {
            return compareFiles(file, file1);
        }

        public int compareFiles(File file, File file1){
            return parseIndex(file.getName()) - parseIndex(file1.getName());
        }

        // The index is the text before the first '_' when that comes before the first '.',
        // otherwise the text before the first '.': "12_5_0_3_3.png" and "12.png" both give 12. A
        // name without a dot cannot be parsed.
        private int parseIndex(String fileName){
            int dotIndex = fileName.indexOf('.');
            int underlineIndex = fileName.indexOf('_');
            int endIndex = (underlineIndex==-1 || underlineIndex>=dotIndex)?dotIndex : underlineIndex;
            return Integer.parseInt(fileName.substring(0, endIndex));
        }
    };

    /**
     * Scans at most height/8 rows from the top and bottom and width/6 columns from each side,
     * stopping at the first line that is not white. Side scans only cover the rows between the top
     * and bottom bands. Each count is then reduced by a margin (height/40 vertically, width/100
     * sideways) and clamped at 0, so some white is kept. For an 800x1200 bitmap with 100 white
     * rows on top: heightLimit 150, topMargin 30, top = 70.
     */
    private WhiteArea detectWhiteArea(Bitmap bitmap){
        final int bitmapWidth = bitmap.getWidth();
        final int bitmapHeight = bitmap.getHeight();
        final int heightLimit = bitmapHeight/8;
        final int widthLimit = bitmapWidth/6;
        final int topMargin = bitmap.getHeight()/40;
        final int sideMargin = bitmap.getWidth()/100;
        int top = 0;
        int bottom = 0;
        int left = 0;
        int right = 0;

        // Sized to the larger dimension so the same buffer holds either one row or one column.
        int[] rowPixels = new int[bitmapWidth>bitmapHeight?bitmapWidth : bitmapHeight];
        //topWhiteArea
        for(; top <heightLimit; top++){
            bitmap.getPixels(rowPixels, 0, bitmapWidth, 0, top, bitmapWidth, 1);
            if(!isWhiteRow(rowPixels, bitmapWidth)){
                break;
            }
        }
        //bottomWhiteArea
        for(; bottom <heightLimit; bottom++){
            final int row = bitmapHeight-bottom-1;
            bitmap.getPixels(rowPixels, 0, bitmapWidth, 0, row, bitmapWidth, 1);
            if(!isWhiteRow(rowPixels, bitmapWidth)){
                break;
            }
        }

        //leftWhiteArea
        for(; left <widthLimit; left++){
            // With stride 1 and width 1, the column from row top down to bitmapHeight - bottom
            // lands in consecutive array slots, so isWhiteRow can check it like a row.
            bitmap.getPixels(rowPixels, 0, 1, left, top, 1, (bitmapHeight-top-bottom));
            if(!isWhiteRow(rowPixels, bitmapHeight-top-bottom)){
                break;
            }
        }

        //rightWhiteArea
        for(; right <widthLimit; right++){
            final int col = bitmapWidth-right-1;
            bitmap.getPixels(rowPixels, 0, 1, col, top, 1, (bitmapHeight-top-bottom));
            if(!isWhiteRow(rowPixels, bitmapHeight-top-bottom)){
                break;
            }
        }

        top -= topMargin;
        top = top <0 ? 0 :top;

        bottom -= topMargin;
        bottom = bottom <0 ? 0:bottom;

        left -= sideMargin;
        left = left <0 ? 0 : left;

        right -= sideMargin;
        right = right <0 ? 0 : right;

        return new WhiteArea(top, bottom, left , right);
    }

    /**
     * A pixel counts as white when red, green and blue are all at least 250; alpha is ignored, and
     * a length of 0 counts as white.
     */
    private boolean isWhiteRow(int[] pixelRow, int length){
        boolean whiteRow = true;

        for(int i=0; i<length; i++){
            final int pixelColor = pixelRow[i];
            if(Color.red(pixelColor)<250 || Color.green(pixelColor)<250 || Color.blue(pixelColor)<250){
                whiteRow = false;
                break;
            }
        }

        return whiteRow;
    }

    /**
     * When any margin is positive the source bitmap is recycled and a cropped copy is returned, so
     * the caller must only use the returned bitmap.
     */
    Bitmap cropBitmap(Bitmap bitmap, WhiteArea whiteArea){
        if(whiteArea.hasArea()) {
            final Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, whiteArea.left, whiteArea.top,
                    bitmap.getWidth()-whiteArea.left-whiteArea.right,
                    bitmap.getHeight()-whiteArea.top-whiteArea.bottom);
            bitmap.recycle();
            return croppedBitmap;
        }

        return bitmap;
    }

    /**
     * Margin widths in pixels measured inward from each edge, not coordinates.
     */
    class WhiteArea{
        public int top;
        public int bottom;
        public int left;
        public int right;
        public WhiteArea(int top, int bottom, int left, int right){
            this.top            = top;
            this.bottom         = bottom;
            this.left           = left;
            this.right          = right;
        }

        public Boolean hasArea(){
            return ( top + bottom + left + right) > 0;
        }

    }

    /**
     * ratio is the page weight, 1 or 0 from the file size; loaded is only set by markLoaded.
     */
    class ImageFile{
        public File file;
        public float ratio;
        public boolean loaded;

        public ImageFile(File file, float ratio){
            this.file = file;
            this.ratio = ratio;
        }
    }
}
