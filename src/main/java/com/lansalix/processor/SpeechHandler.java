/*
 * Runs on the main looper and turns numbered messages, whose obj is an Intent with text extras,
 * into calls on the iFlytek recognizer mIat, the synthesizer mTts and the AIUI manager. Recognized
 * text, from mIat or an AIUI "iat" result, goes to the recognize listener and then to each
 * understanding switched on: the Reeman and chat-flow HTTP services through postJson, and AIUI
 * text understanding. Engine parameters are buffered and pushed once 5001 or 5003 marks an engine
 * ready.
 */
package com.lansalix.processor;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.iflytek.aiui.AIUIConstant;
import com.iflytek.aiui.AIUIEvent;
import com.iflytek.aiui.AIUIListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.reeman.IReemanApiCallback;
import com.reeman.api.ReemanRequest;
import com.lansalix.abstracts.IRecognizeListener;
import com.lansalix.abstracts.IResultProcessor;
import com.lansalix.abstracts.ISpeakListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Consumer;

import static com.iflytek.cloud.SpeechConstant.*;

/**
 * 语音处理：在主线程上处理 SpeechPlugin 发来的编号消息，驱动识别、合成和语义理解
 */
public class SpeechHandler extends Handler implements RecognizerListener, SynthesizerListener, AIUIListener {

    private static final String TAG = "ReemanSpeechHandler";
    /**
     * speakParams[i] is applied under SPEAK_KEYS[i]; setEngineType owns index 0 and setSpeakParams
     * indices 1 to 4.
     */
    private static final String[] SPEAK_KEYS = {ENGINE_TYPE, VOICE_NAME, SPEED, PITCH, VOLUME};
    /**
     * RESULT_TYPE sits last, so the six caller values fill indices 0 to 5 and the fixed "plain" at
     * index 6 is always applied with them.
     */
    private static final String[] RECOG_KEYS = {VAD_BOS, VAD_EOS, KEY_SPEECH_TIMEOUT, NET_TIMEOUT, LANGUAGE,
            ASR_AUDIO_PATH, RESULT_TYPE};
    private static String url, chatFlowUrl;

    private final SpeechRecognizer mIat;
    private final AIUIManager mAIUIManager;
    private final SpeechSynthesizer mTts;
    // Values by the index of their key, applied once the engine is ready (5001, 5003).
    private final String[] speakParams = new String[5];
    private final String[] recogParams = {null, null, null, null, null, null, "plain"};
    private Map<String, String> upload = Collections.emptyMap();
    /**
     * canAIUI, on by default, routes message 1001 to AIUI recording instead of mIat; iflyPending
     * lets AIUI semantic answers through.
     */
    private boolean iatReady, ttsReady, canAIUI = true, reemanOn, iflyOn, chatFlowOn, iflyPending;
    /**
     * Number of the latest Reeman request; an answer is delivered only if its request number still
     * equals it.
     */
    private int reemanSeq;
    private String devID, zoon, chatFlowValue;
    private ISpeakListener speakListener, viewSpeakListener;
    private IRecognizeListener recognizeListener;
    private IResultProcessor processor;

    public SpeechHandler(Context context, SpeechRecognizer iat, AIUIManager aiui, SpeechSynthesizer tts) {
        super(Looper.getMainLooper());
        mIat = iat;
        mAIUIManager = aiui;
        mTts = tts;
        aiui.setListener(this);
    }

    @Override
    public void handleMessage(Message msg) {
        // Only 1006, 1008 and 3001 read the Intent, so other messages may have a null obj; any obj
        // that is not an Intent throws here.
        Intent intent = (Intent) msg.obj;
        switch (msg.what) {
            // Setters called before these messages only buffer; the flag lets apply* push every
            // buffered value at once.
            case 5001: iatReady = true; applyRecogParams(); break;
            case 5003: ttsReady = true; applySpeakParams(); break;
            case 1001:
                if (canAIUI) {
                    mAIUIManager.startRecord();
                } else {
                    mIat.startListening(this);
                }
                break;
            // 1002 stops only mIat and 1003 only AIUI, so the stop must match how 1001 started.
            case 1002: mIat.stopListening(); break;
            case 1003: mAIUIManager.stopRecord(); break;
            case 1006: iflyUnderstand(intent.getStringExtra("UnderstandTxt")); break;
            // AIUI semantic answers are dropped until the next 1006.
            case 1007: iflyPending = false; break;
            case 1008:
                String zone = intent.getStringExtra("underzonn");
                // A zone in the Intent wins over the stored one, e.g. extra "lobby" is sent
                // although setRecognizeZoon gave "hall".
                reemanUnderstand(intent.getStringExtra("UnderstandTxt"), zone != null ? zone : zoon);
                break;
            case 1009: reemanSeq++; break;
            case 3001: mTts.startSpeaking(intent.getStringExtra("SpeakTxt"), this); break;
            case 3002: mTts.stopSpeaking(); break;
            case 3003: mTts.pauseSpeaking(); break;
            case 3004: mTts.resumeSpeaking(); break;
        }
    }

    public static void setUrl(String address) { url = address; }
    public static void setChatFlowUrl(String address) { chatFlowUrl = address; }

    public void setEngineType(String type) {
        speakParams[0] = type;
        applySpeakParams();
    }

    public void setSpeakParams(String voice, String speed, String pitch, String volume) {
        System.arraycopy(new String[]{voice, speed, pitch, volume}, 0, speakParams, 1, 4);
        applySpeakParams();
    }

    public void setRecogParams(String bos, String eos, String speechtimeout, String nettimeout,
                               String language, String pcmpath) {
        System.arraycopy(new String[]{bos, eos, speechtimeout, nettimeout, language, pcmpath}, 0, recogParams, 0, 6);
        applyRecogParams();
    }

    private void applySpeakParams() {
        // With ttsReady in the loop condition, nothing is applied before 5003; the values stay
        // buffered, null ones included.
        for (int i = 0; ttsReady && i < SPEAK_KEYS.length; i++) {
            mTts.setParameter(SPEAK_KEYS[i], speakParams[i]);
        }
    }

    private void applyRecogParams() {
        for (int i = 0; iatReady && i < RECOG_KEYS.length; i++) {
            mIat.setParameter(RECOG_KEYS[i], recogParams[i]);
        }
    }

    public void setDevID(String dev) { devID = dev; }
    public void setCanAIUI(boolean enable) { canAIUI = enable; }
    public void setRecognizeZoon(String zone) { zoon = zone; }
    public void setSpeakListener(ISpeakListener listener) { speakListener = listener; }
    public void setViewSpeakListener(ISpeakListener listener) { viewSpeakListener = listener; }
    public void setRecognizeListener(IRecognizeListener listener) { recognizeListener = listener; }
    public void setResultProcessor(IResultProcessor resultProcessor) { processor = resultProcessor; }
    public void switchReemanUnderstand(boolean enable) { reemanOn = enable; }
    public void switchIflyUnderstand(boolean enable) { iflyOn = enable; }
    public void switchChatFlowUnderstand(boolean enable) { chatFlowOn = enable; }
    public void setChatFlowValue(String value) { chatFlowValue = value; }

    public void setUpload(String industry, String company, String sessionid, String age, String gender) {
        // Rebuilds all five fields on each call, so a later null replaces an earlier value.
        upload = body(Collections.emptyMap(), "industry", industry, "company", company, "sessionid", sessionid,
                "age", age, "gender", gender);
    }

    public boolean isRecognizing() {
        return mIat.isListening() || mAIUIManager.isRecording();
    }

    public boolean isSpeaking() {
        return mTts.isSpeaking();
    }

    public void onThirdTextUnderstandResult(String text, String json) {
        if (processor != null) {
            processor.onThirdResult(text, json);
        }
    }

    public void uploadPerson(ReemanRequest request, IReemanApiCallback callback) {
        // The request's path is appended to the Reeman address, and devid is added to its params,
        // replacing any devid already there.
        postJson(url + request.getPath(), body(request.getParams(), "devid", devID), json -> {
            // postJson gives null for any failure, an error status included, and that becomes
            // onFailure.
            if (json == null) {
                callback.onFailure();
            } else {
                callback.onSuccess(json);
            }
        });
    }

    private void reemanUnderstand(String text, String zone) {
        // Pre-increment gives this request its own number: with the counter at 2, a 1009 makes it
        // 3 and this request is 4, so an answer still pending for request 2 compares 2 with 4 and
        // is dropped.
        int seq = ++reemanSeq;
        // Text, zone and devid are put after the upload fields, so they replace upload entries of
        // the same name.
        postJson(url, body(upload, "text", text, "zone", zone, "devid", devID), json -> {
            // A cancel (1009) or a newer request drops this answer.
            if (seq == reemanSeq && processor != null) {
                processor.onReemanResult(text, json);
            }
        });
    }

    private void iflyUnderstand(String text) {
        // Set before the write so the answer, which comes later as an event, is let through.
        iflyPending = true;
        mAIUIManager.understand(text);
    }

    /** 识别结果交给监听者，再交给每个已开启的语义理解 */
    private void onRecognized(String text) {
        // The listener hears the text before any understanding starts; the HTTP answers can then
        // arrive in any order.
        if (recognizeListener != null) {
            recognizeListener.onRecognizeResult(text);
        }
        if (reemanOn) {
            reemanUnderstand(text, zoon);
        }
        if (iflyOn) {
            iflyUnderstand(text);
        }
        if (chatFlowOn) {
            // No sequence check here: every chat-flow answer reaches the processor, null on
            // failure.
            postJson(chatFlowUrl, body(Collections.emptyMap(), "text", text, "value", chatFlowValue), json -> {
                if (processor != null) {
                    processor.onChatFlowResult(text, json);
                }
            });
        }
    }

    private void onRecognizeError(int code) {
        if (recognizeListener != null) {
            recognizeListener.onRecognizeError(code);
        }
    }

    private static Map<String, String> body(Map<String, String> base, String... pairs) {
        Map<String, String> body = new HashMap<>(base);
        // pairs alternate key and value and must have even length; a later key replaces the same
        // key from base or earlier pairs.
        for (int i = 0; i < pairs.length; i += 2) {
            body.put(pairs[i], pairs[i + 1]);
        }
        return body;
    }

    // POST on a background thread; the answer, or null on failure, comes back on the main thread.
    private void postJson(String address, Map<String, String> body, Consumer<String> answer) {
        new Thread(() -> {
            String json = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setDoOutput(true); // POST
                connection.setRequestProperty("Content-Type", "application/json");
                connection.getOutputStream().write(new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8));
                // The \\A delimiter makes the whole body one token; an error status throws from
                // getInputStream and an empty body from next, and both are caught as failure.
                json = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            } catch (Exception e) {
                Log.e(TAG, "POST " + address + " failed: " + e);
            }
            String result = json;
            // Handed back through this main-looper handler, so answer never runs on the worker
            // thread.
            post(() -> answer.accept(result));
        }).start();
    }

    @Override
    public void onResult(RecognizerResult result, boolean isLast) {
        onRecognized(result.getResultString());
    }

    @Override
    public void onError(SpeechError error) {
        onRecognizeError(error.getErrorCode());
    }

    @Override
    public void onEvent(AIUIEvent event) {
        if (event.eventType == AIUIConstant.EVENT_ERROR) {
            // AIUI errors take the same route as mIat errors, with arg1 carrying the code.
            onRecognizeError(event.arg1);
            return;
        }
        try {
            JSONObject result = new JSONObject(event.info);
            String text = result.getString("text");
            // An "iat" result is dictated speech and goes through onRecognized like mIat text.
            if ("iat".equals(result.optString("sub"))) {
                onRecognized(text);
            } else if (iflyPending && processor != null) {
                processor.onIflyResult(text, event.info);
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad AIUI result: " + event.info);
        }
    }

    @Override
    public void onSpeakBegin() {
        onSpeak(null);
    }

    @Override
    public void onCompleted(SpeechError error) {
        onSpeak(error == null ? 0 : error.getErrorCode());
    }

    // Both the call's and the view's listener hear: begin when over is null.
    private void onSpeak(Integer over) {
        // The call's listener hears before the view's; one object set as both hears every event
        // twice.
        for (ISpeakListener listener : new ISpeakListener[]{speakListener, viewSpeakListener}) {
            if (listener != null && over == null) {
                listener.onSpeakBegin();
            } else if (listener != null) {
                listener.onSpeakOver(over);
            }
        }
    }
}
