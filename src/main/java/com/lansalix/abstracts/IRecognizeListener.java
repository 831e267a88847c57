/*
 * SpeechHandler reports each recognized text here, or the failing engine's error code.
 */
package com.lansalix.abstracts;

/** 语音识别回调 */
public interface IRecognizeListener {
    void onRecognizeResult(String text);

    void onRecognizeError(int errorCode);
}
