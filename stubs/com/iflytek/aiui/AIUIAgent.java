/*
 * Agent stub whose createAgent ignores its context, unlike the AIUI SDK, which needs the context
 * to create its agent.
 */
package com.iflytek.aiui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the AIUI SDK's agent: while recording it hears {@link #hear}; a written text comes back as
 * a semantic result. Results, {"sub":"iat"|"nlp","text":...}, are posted to the main looper.
 */
public class AIUIAgent {
    private static AIUIAgent sAgent;
    private final AIUIListener mListener;
    private boolean mRecording;

    private AIUIAgent(AIUIListener listener) {
        mListener = listener;
    }

    public static AIUIAgent createAgent(Context context, AIUIListener listener) {
        return sAgent = new AIUIAgent(listener);
    }

    public void sendMessage(AIUIMessage message) {
        if (message.msgType == AIUIConstant.CMD_WRITE) {
            result("nlp", new String(message.data, StandardCharsets.UTF_8));
        } else {
            mRecording = message.msgType == AIUIConstant.CMD_START_RECORD;
        }
    }

    public void destroy() {
        sAgent = null;
    }

    public static void hear(String words) {
        if (sAgent == null || !sAgent.mRecording) {
            return;
        }
        if (words.isEmpty()) {
            sAgent.emit(new AIUIEvent(AIUIConstant.EVENT_ERROR, 10118, null));
        } else {
            sAgent.result("iat", words);
        }
    }

    private void result(String sub, String text) {
        emit(new AIUIEvent(AIUIConstant.EVENT_RESULT, 0,
                "{\"sub\":\"" + sub + "\",\"text\":" + JSONObject.quote(text) + "}"));
    }

    private void emit(AIUIEvent event) {
        new Handler(Looper.getMainLooper()).post(() -> mListener.onEvent(event));
    }
}
