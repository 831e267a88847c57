package com.iflytek.cloud;

/** Stand-in for iFlytek MSC's SDK settings. */
public class Setting {
    public enum LOG_LEVEL { none }

    public static void setLogLevel(LOG_LEVEL level) {
    }
}
