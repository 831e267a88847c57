package com.iflytek.cloud;

/** Stand-in for iFlytek MSC's recognition callback. */
public interface RecognizerListener {
    void onResult(RecognizerResult result, boolean isLast);

    void onError(SpeechError error);
}
