/*
 * Fakes speech with a completion callback on mHandler delayed 200 ms per character; pause saves
 * the remaining time, resume reposts it, and stop drops the listener without calling it.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.SystemClock;

/** Stand-in for iFlytek MSC's synthesizer: it "speaks" on the main looper for a time that grows with the text. */
public class SpeechSynthesizer extends Engine {
    private static SpeechSynthesizer sInstance;
    private SynthesizerListener mListener;
    private boolean mPaused;
    private long mLeft, mSince;
    private final Runnable mDone = () -> {
        SynthesizerListener listener = mListener;
        mListener = null;
        listener.onCompleted(null);
    };

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        if (sInstance == null) {
            sInstance = new SpeechSynthesizer();
        }
        sInstance.init(listener);
        return sInstance;
    }

    public static SpeechSynthesizer getSynthesizer() {
        return sInstance;
    }

    public void startSpeaking(String text, SynthesizerListener listener) {
        stopSpeaking();
        mListener = listener;
        mLeft = 200L * text.length();
        mPaused = true;
        listener.onSpeakBegin();
        resumeSpeaking();
    }

    public void pauseSpeaking() {
        if (mListener != null && !mPaused) {
            mPaused = true;
            mHandler.removeCallbacks(mDone);
            mLeft -= SystemClock.uptimeMillis() - mSince;
        }
    }

    public void resumeSpeaking() {
        if (mListener != null && mPaused) {
            mPaused = false;
            mSince = SystemClock.uptimeMillis();
            mHandler.postDelayed(mDone, mLeft);
        }
    }

    public void stopSpeaking() {
        mHandler.removeCallbacks(mDone);
        mListener = null;
    }

    public boolean isSpeaking() {
        return mListener != null;
    }

    public void destroy() {
        stopSpeaking();
        sInstance = null;
    }
}
