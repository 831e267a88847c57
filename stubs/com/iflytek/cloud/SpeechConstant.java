/*
 * Holds only the keys used here; the SDK class defines many more.
 */
package com.iflytek.cloud;

/** Stand-in for iFlytek MSC's parameter keys. */
public class SpeechConstant {
    public static final String ENGINE_TYPE = "engine_type";
    public static final String VOICE_NAME = "voice_name";
    public static final String SPEED = "speed";
    public static final String PITCH = "pitch";
    public static final String VOLUME = "volume";
    public static final String LANGUAGE = "language";
    public static final String VAD_BOS = "vad_bos";
    public static final String VAD_EOS = "vad_eos";
    public static final String KEY_SPEECH_TIMEOUT = "speech_timeout";
    public static final String NET_TIMEOUT = "timeout";
    public static final String ASR_AUDIO_PATH = "asr_audio_path";
    public static final String RESULT_TYPE = "result_type";
}
