package com.iflytek.aiui;

/** Stand-in for the AIUI SDK's message to the agent. */
public class AIUIMessage {
    final int msgType;
    final byte[] data;

    public AIUIMessage(int msgType, byte[] data) {
        this.msgType = msgType;
        this.data = data;
    }
}
