package com.iflytek.cloud;

/** Stand-in for iFlytek MSC's error. */
public class SpeechError {
    private final int mCode;

    public SpeechError(int code) {
        mCode = code;
    }

    public int getErrorCode() {
        return mCode;
    }
}
