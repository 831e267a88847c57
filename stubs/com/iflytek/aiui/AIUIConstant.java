package com.iflytek.aiui;

/** Stand-in for the AIUI SDK's message and event types. */
public class AIUIConstant {
    public static final int CMD_START_RECORD = 22;
    public static final int CMD_STOP_RECORD = 23;
    public static final int CMD_WRITE = 2;
    public static final int EVENT_RESULT = 1;
    public static final int EVENT_ERROR = 2;
}
