/*
 * Runs the system ping four times against a fixed address and reads the integer part of the
 * average round-trip time from its summary line. It reports whether an average was found, and
 * stores that answer in the static isPing as well as returning it.
 */
package com.misatro.android.vpn.proxy.ui.adapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PingLine {
    /**
     * Static, so it holds the answer of the last call for every caller.
     */
    static boolean isPing = false;
    public static boolean PingLine(String output) {
        String result = new String();
        try {
            Process process = Runtime.getRuntime().exec("/system/bin/ping -c 4 203.0.113.10");
            BufferedReader buf = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String content;
            while ((content = buf.readLine()) != null) {
                // the summary line holds min/avg/max; take the integer part of avg
                if (content.contains("avg")) {
                    // The slash search starts at index 20, and the average runs from that slash to
                    // the next dot. For a line such as "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2
                    // ms" the slash is at 27 and the dot at 30, giving "12".
                    int slashIndex = content.indexOf("/", 20);
                    int dotIndex = content.indexOf(".", slashIndex);
                    System.out.println("延迟:" + content.substring(slashIndex+1, dotIndex)+"");
                    result = content.substring(slashIndex+1, dotIndex);
                }
            }
            buf.close();
            process.destroy();
            // An empty result means no line contained "avg", so no average was read and the answer
            // is false.
            if (result.equals("")){
                isPing = false;
            }else {
                isPing = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On IOException nothing was measured, so the result is false.
            isPing = false;
            return isPing;
        }
        return isPing;
    }
}
