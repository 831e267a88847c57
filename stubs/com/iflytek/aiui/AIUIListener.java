package com.iflytek.aiui;

/** Stand-in for the AIUI SDK's event callback. */
public interface AIUIListener {
    void onEvent(AIUIEvent event);
}
