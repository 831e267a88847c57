/*
 * Keeps one AIUI agent for the whole process: createInstance builds the manager once and creates a
 * new agent whenever none exists, such as after destroyAgent. Commands go to the agent as messages
 * and are dropped while it is absent. Each agent event is forwarded to the single listener from
 * setListener. mRecording follows the last start or stop command and is not read from the agent.
 */
package com.lansalix.processor;

import android.content.Context;

import com.iflytek.aiui.AIUIAgent;
import com.iflytek.aiui.AIUIConstant;
import com.iflytek.aiui.AIUIEvent;
import com.iflytek.aiui.AIUIListener;
import com.iflytek.aiui.AIUIMessage;

import java.nio.charset.StandardCharsets;

/**
 * AIUI 管理：唯一的 AIUI agent 的录音、文字理解，结果交给监听者
 */
public class AIUIManager implements AIUIListener {

    private static AIUIManager mInstance;
    private AIUIAgent mAgent;
    private AIUIListener mListener;
    private boolean mRecording;

    public static AIUIManager createInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AIUIManager();
        }
        // A later call with another context reuses the existing agent.
        if (mInstance.mAgent == null) {
            mInstance.mAgent = AIUIAgent.createAgent(context, mInstance);
        }
        return mInstance;
    }

    public void setListener(AIUIListener listener) { mListener = listener; }
    public boolean isRecording() { return mRecording; }

    public void startRecord() {
        send(AIUIConstant.CMD_START_RECORD, null);
        mRecording = true;
    }

    public void stopRecord() {
        send(AIUIConstant.CMD_STOP_RECORD, null);
        mRecording = false;
    }

    public void understand(String text) {
        send(AIUIConstant.CMD_WRITE, text.getBytes(StandardCharsets.UTF_8));
    }

    public void destroyAgent() {
        if (mAgent != null) {
            mAgent.destroy();
            mAgent = null;
        }
        mRecording = false;
    }

    @Override
    public void onEvent(AIUIEvent event) {
        // Events that arrive before a listener is set are dropped.
        if (mListener != null) {
            mListener.onEvent(event);
        }
    }

    private void send(int type, byte[] data) {
        if (mAgent != null) {
            mAgent.sendMessage(new AIUIMessage(type, data));
        }
    }
}
