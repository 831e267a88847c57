package com.iflytek.cloud;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/** Shared part of the recognizer and synthesizer stand-ins: parameters, and onInit(0) posted later. */
abstract class Engine {
    final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> mParams = new HashMap<>();

    // As in the SDK, onInit comes later, never inside create*.
    void init(InitListener listener) {
        mHandler.post(() -> listener.onInit(0));
    }

    public void setParameter(String key, String value) {
        mParams.put(key, value);
    }

    public String getParameter(String key) {
        return mParams.get(key);
    }
}
