package com.iflytek.cloud;

/** Stand-in for iFlytek MSC's speaking callback: error is null when spoken to the end. */
public interface SynthesizerListener {
    void onSpeakBegin();

    void onCompleted(SpeechError error);
}
