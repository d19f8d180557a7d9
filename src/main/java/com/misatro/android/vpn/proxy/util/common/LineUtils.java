package com.misatro.android.vpn.proxy.util.common;

/**
 * Reads the line list that FLHttpDownload (type 0) saved.
 */
public class LineUtils {

    /**
     * Text of files/line/(saved language, lower case)/xianlu.txt, "" when there is none.
     */
    public static String getXianlu() {
        return Utils.readFile("line/" + SPUtil.getString("key.language", "US").toLowerCase() + "/xianlu.txt");
    }
}
