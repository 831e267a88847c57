package com.iflytek.cloud;

import android.content.Context;

/** Stand-in for iFlytek MSC's recognizer: with no microphone or cloud here, it hears {@link #hear}. */
public class SpeechRecognizer extends Engine {
    private static SpeechRecognizer sInstance;
    private RecognizerListener mListener;

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        if (sInstance == null) {
            sInstance = new SpeechRecognizer();
        }
        sInstance.init(listener);
        return sInstance;
    }

    public static SpeechRecognizer getRecognizer() {
        return sInstance;
    }

    public void startListening(RecognizerListener listener) {
        mListener = listener;
    }

    public void stopListening() {
        mListener = null;
    }

    public boolean isListening() {
        return mListener != null;
    }

    public void destroy() {
        stopListening();
        sInstance = null;
    }

    /** Ends the listening: the words as result, empty words as "no speech". */
    public static void hear(String words) {
        RecognizerListener listener = sInstance == null ? null : sInstance.mListener;
        if (listener == null) {
            return;
        }
        sInstance.mListener = null;
        if (words.isEmpty()) {
            listener.onError(new SpeechError(10118));
        } else {
            listener.onResult(new RecognizerResult(words), true);
        }
    }
}
