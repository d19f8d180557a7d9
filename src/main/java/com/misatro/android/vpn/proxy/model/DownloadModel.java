/*
 * Describes one file download: the source URL, the target folder, whether an existing file is
 * replaced, an integer tag and the MD5 data used for checking. It holds values only and does no
 * work itself.
 */
package com.misatro.android.vpn.proxy.model;

public class DownloadModel {
    private String fileUrl;
    private String saveFolder;
    /**
     * Defaults to true, so an old file is replaced unless a caller sets this to false.
     */
    private boolean deleteOld = true;
    private int what;
    private String md5;
    private int type = 0;
    /**
     * Defaults to 0 unless a caller sets another type.
     */
    private String md5Key;      //用来和md5进行对比是否校验正确的key

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getSaveFolder() {
        return saveFolder;
    }

    public void setSaveFolder(String saveFolder) {
        this.saveFolder = saveFolder;
    }

    public boolean isDeleteOld() {
        return deleteOld;
    }

    public void setDeleteOld(boolean deleteOld) {
        this.deleteOld = deleteOld;
    }

    public int getWhat() {
        return what;
    }

    public void setWhat(int what) {
        this.what = what;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMd5Key() {
        return md5Key;
    }

    public void setMd5Key(String md5Key) {
        this.md5Key = md5Key;
    }
}
