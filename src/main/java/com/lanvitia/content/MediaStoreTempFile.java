/*
 * Keeps shrunken JPEG copies of MediaStore images larger than 1920x1080 in a cache subdirectory,
 * and records them in a list saved as JSON. One shared instance needs init() first, which sets the
 * directory and reloads the list. checkMediaStorePhoto measures an image and, when it is too
 * large, stores the item, a reopened stream and a power-of-two sample size in instance fields.
 * putMediaStorePhoto then uses those fields to decode, write and register the copy.
 * getTempFileInputStream serves a cached copy by its source path, and addTempStore keeps the list
 * to ten entries by dropping the oldest.
 */
package com.lanvitia.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixbelia.soundbox.utils.XLanvitiaCom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
用于缓存MediaStore中超出尺寸的图像的缩小版本
 */
public class MediaStoreTempFile {

    private static MediaStoreTempFile mInstance = null;
    private static final int MAX_COUNT = 10;    //最大缓存的文件数

    //参数保存临时变量
    private MediaStoreItem mMediaStoreItem = null;
    /**
     * Stream opened by checkMediaStorePhoto for a pending conversion; putMediaStorePhoto decodes
     * from it, then closes and clears it whether or not decoding worked.
     */
    private InputStream mMediaImputStream = null;
    /**
     * Power-of-two divisor chosen by checkMediaStorePhoto; 0 means the image fits and needs no
     * scaling.
     */
    private int mInSampleSize = 0;

    //允许的最大尺寸
    static final private int MAX_IMAGE_WIDTH = 1920;
    static final private int MAX_IMAGE_HEIGHT = 1080;

    private String mRootDirPath = null;
    /**
     * Entries in insertion order, so index 0 is the oldest and is the one addTempStore evicts.
     */
    private List<TempStoreFile> mTempFiles = new ArrayList<>();


    private MediaStoreTempFile() {
    }

    public static MediaStoreTempFile getInstance() {
        if (mInstance == null)
            mInstance = new MediaStoreTempFile();
        return mInstance;
    }

    /**
     * Must run before any other call, because every cache and index path is built from
     * mRootDirPath; a failure while creating the directory is only printed.
     */
    public void init(Context context) {
        mRootDirPath = context.getCacheDir().getAbsolutePath() + "/tmp_img";

        try {
            File file = new File(mRootDirPath);
            if (!file.exists())
                file.mkdir();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Restores entries recorded in mng.txt by an earlier run.
        load();
    }

    public void exit() {
    }

    //检测、转换MediaStore中的照片数据
    //@return  -1=fail    0=no work   1=需要转换
    public int checkMediaStorePhoto(Context context, MediaStoreItem item) {
        // Stays 0 for non-images, for sources that already have a cached copy, and for images
        // within 1920x1080.
        int result = 0;

        try {
            if (item.getMimeType().getType().contains("image")) {
                //原图路径
                String mediaStoreUrl = item.getMediaData();

                // Cache entries are keyed by the item's media data path, not by its content URI.
                TempStoreFile storeFile = getTempStore(mediaStoreUrl);
                if (storeFile != null) {
                    return 0;    //已经有内容可以使用
                }

                InputStream is = context.getContentResolver().openInputStream(item.getMediaStoreUri());
                if (is == null) {
                    return -1;
                }

                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inPreferredConfig = Bitmap.Config.ARGB_8888;
                option.inSampleSize = 0;
                // Bounds-only decode reads width and height without allocating pixels, but it
                // consumes the stream, which is why the stream is reopened before the real decode.
                option.inJustDecodeBounds = true;

                //载入图片信息
                Bitmap bmp = BitmapFactory.decodeStream(is, null, option);
                if (bmp != null)
                    bmp.recycle();
                int imgWidth = option.outWidth;
                int imgHeight = option.outHeight;
                // The decoder leaves the sizes negative when it cannot parse the image header.
                if (imgWidth < 0 || imgHeight < 0) {
                    if (is != null)
                        is.close();
                    return -1;
                }
                mInSampleSize = 0;

                if (imgWidth > MAX_IMAGE_WIDTH || imgHeight > MAX_IMAGE_HEIGHT) {
                    mInSampleSize = 2;
                    int tarWidth = imgWidth/mInSampleSize;
                    int tarHeight = imgHeight/mInSampleSize;
                    // Double the divisor until both sides fit, since the decoder only uses powers
                    // of two. For 4000x3000: 2 gives 2000x1500, which is still too wide, and 4
                    // gives 1000x750, which fits, so mInSampleSize is 4.
                    while (tarWidth > MAX_IMAGE_WIDTH || tarHeight > MAX_IMAGE_HEIGHT) {
                        mInSampleSize = mInSampleSize * 2;
                        tarWidth = imgWidth/mInSampleSize;
                        tarHeight = imgHeight/mInSampleSize;
                    }

                    is.close();

                    //重新打开数据
                    is = context.getContentResolver().openInputStream(item.getMediaStoreUri());

                    //需要转换文件,把变量保存下来
                    result = 1;
                    // The caller must follow a result of 1 with putMediaStorePhoto, which reads
                    // these two fields and mInSampleSize.
                    mMediaStoreItem = item;
                    mMediaImputStream = is;
                } else {
                    is.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }

        return result;
    }

    //转换文件-->之前的checkMediaStorePhoto已经把需要做的参数保存到临时变量，此函数用于执行转换
    public void putMediaStorePhoto() {
        // Only converts when a preceding checkMediaStorePhoto left pending state; in every case
        // the pending fields are cleared at the end.
        if (mMediaImputStream != null && mMediaStoreItem != null) {
            //参数调整
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The decoder divides each side by this factor, so 4 turns 4000x3000 into 1000x750.
            option.inSampleSize = mInSampleSize;
            option.inJustDecodeBounds = false;

            //读取文件
            Bitmap bmp = BitmapFactory.decodeStream(mMediaImputStream, null, option);

            if (bmp != null) {
                try {
                    String mediaStoreUrl = mMediaStoreItem.getMediaData();

                    //缓存处理需要的临时文件
                    String tmpFilePath = mRootDirPath + "/tmp.jpg";
                    //缓存处理后的文件
                    String tarFilePath = mRootDirPath + "/P" + Integer.toHexString(mediaStoreUrl.hashCode()) + ".jpg";

                    //保存压缩图片
                    File file = new File(tmpFilePath);
                    if (!file.exists())
                        file.createNewFile();    //如果临时文件不存在，则创建新文件

                    //将缩小后的图像存入临时文件
                    FileOutputStream fout = new FileOutputStream(file);
                    // The JPEG is written to tmp.jpg first and renamed afterwards, so the cached
                    // name only appears once the data has been flushed and closed.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                    fout.flush();    //若不及时调用close或flush会导致数据出错
                    fout.close();

                    //更改临时命名
                    File newFile = new File(tarFilePath);
                    // An existing copy under the target name is removed before the rename.
                    if (newFile.exists())
                        newFile.delete();
                    file.renameTo(newFile);

                    //调整文件权限
                    XLanvitiaCom.chmod(tarFilePath, "777");

                    //保存成功
                    addTempStore(mediaStoreUrl, tarFilePath, new File(tarFilePath).length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bmp.recycle();
            }
        }

        // Reset on every path, so the next checkMediaStorePhoto starts with no leftover state.
        mMediaStoreItem = null;
        if (mMediaImputStream != null) {
            try {
                mMediaImputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mMediaImputStream = null;
        }
    }

    /**
     * Returns null for a null or unknown URL, on an open error, or when the cached file has
     * vanished; a vanished file's entry is also dropped and the list re-saved.
     */
    public InputStream getTempFileInputStream(String contentUrl) {
        if (contentUrl != null) {
            TempStoreFile storeFile = getTempStore(contentUrl);
            if (storeFile != null) {
                try {
                    File file = new File(storeFile.fileUrl);
                    if (!file.exists()) {
                        storeFile.releaseResource();
                        mTempFiles.remove(storeFile);
                        save();
                        return null;
                    }
                    return new FileInputStream(file);
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }

    /**
     * Linear search by source path that returns the first match.
     */
    private TempStoreFile getTempStore(String orgUrl) {
        Iterator<TempStoreFile> iterator = mTempFiles.iterator();
        while (iterator.hasNext()) {
            TempStoreFile file = iterator.next();
            if (orgUrl.equals(file.oriUrl)) {
                return file;
            }
        }
        return null;
    }

    private void addTempStore(String oriUrl, String filePath, long fsize) {
        TempStoreFile storeFile = new TempStoreFile();
        storeFile.fileUrl = filePath;
        storeFile.oriUrl = oriUrl;
        storeFile.fsize = fsize;

        mTempFiles.add(storeFile);
        // An eleventh entry pushes the size past MAX_COUNT, so the entry at index 0 has its file
        // deleted and is removed, bringing the count back to ten.
        if (mTempFiles.size() > MAX_COUNT) {
            mTempFiles.get(0).releaseResource();
            mTempFiles.remove(0);
        }
        save();
    }

    private void removeTempStore(String orgUrl) {
        // Walks backward so that removing index i does not shift an unvisited element; every entry
        // with a matching source is removed.
        for (int i=mTempFiles.size()-1; i>=0; i--) {
            TempStoreFile store = mTempFiles.get(i);
            if (orgUrl.equals(store.oriUrl)) {
                store.releaseResource();
                mTempFiles.remove(i);
            }
        }
        save();
    }

    /**
     * Rewrites mng.txt with the whole list as a JSON array of objects holding ori, path and size,
     * and runs after each list change.
     */
    private void save() {
        try {
            JSONArray jsonArray = new JSONArray();
            for (TempStoreFile store : mTempFiles) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("ori", store.oriUrl);
                jsonObj.put("path", store.fileUrl);
                jsonObj.put("size", store.fsize);

                jsonArray.put(jsonObj);
            }

            String tmpPath = mRootDirPath + "/mng.txt";
            XLanvitiaCom.saveStringToFile(tmpPath, jsonArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or malformed mng.txt is caught and printed, keeping any entries appended before
     * the error; no MAX_COUNT trimming happens here.
     */
    private void load() {
        try {
            String tmpPath = mRootDirPath + "/mng.txt";
            String jsonTxt = XLanvitiaCom.readStringFromFile(tmpPath);
            JSONArray jsonArray = new JSONArray(jsonTxt);

            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                TempStoreFile store = new TempStoreFile();
                store.oriUrl = jsonObj.getString("ori");
                store.fileUrl = jsonObj.getString("path");
                store.fsize = jsonObj.getLong("size");

                mTempFiles.add(store);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs a source media path with its cached copy and that copy's length in bytes.
     */
    class TempStoreFile {
        String oriUrl;      //来源原始文件
        String fileUrl;     //缓存文件
        long fsize;

        /**
         * Deletes only the cached copy on disk; removing the entry from the list is left to the
         * caller.
         */
        void releaseResource() {    //释放临时文件
            try {
                File file = new File(fileUrl);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
