package com.lansalix.abstracts;

/** 语音合成回调，播报完成时 errorCode 为 0 */
public interface ISpeakListener {
    void onSpeakBegin();

    void onSpeakOver(int errorCode);
}
