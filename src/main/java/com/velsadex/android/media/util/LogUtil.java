/*
 * Gates Android logging behind the DEBUG constant, so both helpers write nothing while it is
 * false.
 */
package com.velsadex.android.media.util;

import android.util.Log;

public class LogUtil {
    // 混淆代码的时候用到这个开关，如果关闭这个开关等于手动去掉log输出代码
    public static final boolean DEBUG = false;

    public static void infoLog(String tag, String msg) {
        if (DEBUG) {
            // Writes at error level, the same as errorLog.
            Log.e(tag, msg);
        }
    }

    public static void errorLog(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, msg);
        }
    }

}
