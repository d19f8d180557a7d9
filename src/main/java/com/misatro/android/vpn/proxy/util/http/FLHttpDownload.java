/*
 * Downloads a zip archive described by a DownloadModel and unpacks its file entries into the app's
 * internal storage. The download is skipped when the MD5 saved earlier matches the model's.
 * download() compares the value stored in SPUtil under the model's MD5 key. downZip streams and
 * unpacks the archive on the calling thread through a blocking URLConnection, then saves the new
 * MD5 so the next call finishes at once. Results go to the DownloadCallBack.
 */
package com.misatro.android.vpn.proxy.util.http;

import android.content.Context;

import com.misatro.android.vpn.proxy.model.DownloadModel;
import com.misatro.android.vpn.proxy.util.common.SPUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FLHttpDownload {

    private Context context;
    private DownloadCallBack callBack;
    private DownloadModel model;

    public FLHttpDownload(Context context, DownloadModel model, DownloadCallBack callBack) {
        this.model = model;
        this.context = context;
        this.callBack = callBack;
    }

    public void download() {
        String current_md5 = SPUtil.getString(model.getMd5Key(), "");
        // A match means this archive version was already unpacked, so no network call is made.
        if (current_md5.equals(model.getMd5())) {
            callBack.onFinish();
        } else {
            // The argument is in seconds: 100 becomes 100000 ms for both the connect and read
            // timeouts.
            downZip(100);
        }
    }

    private void downZip(int timeout) {

        ZipInputStream is = null;
        File file;
        int count;
        ZipEntry entry;
        byte[] buffer = new byte[1024];

        try {
            URL url = new URL(model.getFileUrl());

            URLConnection ucon = url.openConnection();

            ucon.setConnectTimeout(timeout * 1000);
            ucon.setReadTimeout(timeout * 1000);

            is = new ZipInputStream(ucon.getInputStream());

            while (true) {
                if ((entry = is.getNextEntry()) == null) break;

                String fileName = entry.getName();

                // Directory entries create no folders; a file entry whose name contains subfolders
                // that do not exist yet makes createNewFile throw, and the whole download reports
                // an error.
                if (!entry.isDirectory()) {
                    //获取保存在内部存储的路径
                    File filesDir = context.getFilesDir();
                    file = new File(filesDir + "/" + model.getSaveFolder());
                    // mkdir creates only this last level; the files directory above it already
                    // exists.
                    if (!file.exists()) file.mkdir();

                    final File storageFile;
                    // Type 0 writes every file entry to the same fixed name in a per-language
                    // folder, e.g. the default language "US" gives folder "us", so with several
                    // entries the last one wins.
                    if (model.getType() == 0) {
                        File lang_file = new File(file + File.separator + SPUtil.getString("key.language", "US").toLowerCase());
                        if (!lang_file.exists()) lang_file.mkdir();
                        storageFile = new File(lang_file + "/xianlu.txt");
                    } else {
                        storageFile = new File(file + File.separator + fileName);
                    }

                    // skip entries that would be written outside the save folder
                    if (!storageFile.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                        is.closeEntry();
                        continue;
                    }

                    // If the file already exists this returns false, and the FileOutputStream
                    // below truncates and overwrites it anyway.
                    storageFile.createNewFile();

                    try (FileOutputStream fout = new FileOutputStream(storageFile)) {
                        while ((count = is.read(buffer)) > 0) {
                            fout.write(buffer, 0, count);
                        }
                    }
                }
                is.closeEntry();
            }

            // The MD5 is stored only after every entry is unpacked, so an interrupted download is
            // retried on the next call.
            SPUtil.putString(model.getMd5Key(), model.getMd5());
            is.close();

            if (callBack != null) callBack.onFinish();

        } catch (IOException e) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if (callBack != null) callBack.onError("\u8d44\u6e90\u4e0b\u8f7d\u5931\u8d25");
        }
    }
}
