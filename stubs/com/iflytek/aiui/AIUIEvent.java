package com.iflytek.aiui;

/** Stand-in for the AIUI SDK's event: info is a result's JSON, arg1 an error's code. */
public class AIUIEvent {
    public final int eventType;
    public final int arg1;
    public final String info;

    AIUIEvent(int eventType, int arg1, String info) {
        this.eventType = eventType;
        this.arg1 = arg1;
        this.info = info;
    }
}
