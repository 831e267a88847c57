package com.iflytek.cloud;

import android.content.Context;

/** Stand-in for iFlytek MSC's utility: there is no cloud account here to sign in to. */
public class SpeechUtility {
    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
