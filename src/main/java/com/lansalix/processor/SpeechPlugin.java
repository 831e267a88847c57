/*
 * Wraps a speech recognizer, a speech synthesizer and an AIUIManager behind one singleton, turning
 * most public calls into numbered messages posted to a shared SpeechHandler that owns the real
 * work. CreateSpeechUtility must run first: it stores the ReemanID that CreateInstance checks
 * before building the instance. The constructor creates the three engines, hands them to the
 * handler, loads navigation points from a config file and registers a connectivity receiver. That
 * receiver starts or stops recognition as the network comes and goes, and onDestroy unregisters
 * it, releases the engines and clears the singleton.
 */
package com.lansalix.processor;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.Setting;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.reeman.IReemanApiCallback;
import com.reeman.api.ReemanRequest;
import com.lansalix.abstracts.IRecognizeListener;
import com.lansalix.abstracts.IResultProcessor;
import com.lansalix.abstracts.ISpeakListener;
import com.lansalix.util.FileUtil;
import com.lansalix.util.PathManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single process-wide facade whose instance lives in mInstance between a successful CreateInstance
 * and onDestroy.
 */
public class SpeechPlugin {

    private static final String TAG = "ReemanSpeechPlugin";

    /**
     * Fixed string handed back by getVersion.
     */
    private String version = "181218";
    private static SpeechPlugin mInstance = null;
    private Context mContext;
    private SpeechSynthesizer mSpeechSynthesizer;
    /**
     * Chooses the message stopRecognize sends and whether a network reconnect restarts
     * recognition; only setCanRecognizeAIUI changes it.
     */
    private boolean CanAiUi = true;

    private SpeechRecognizer mIat;
    private AIUIManager mAIUIManager;
    private SpeechHandler mSpeechHandler;
    /**
     * Filled by initLocation from the config file; stays null when the file is missing, empty or
     * malformed.
     */
    private Map<String,String> contactLocations;
    private List<String> navList;
    /**
     * Set only by setCurrentNavPoint; nothing here checks it against navList.
     */
    private String currentNavPoint;
    /**
     * Read only by startSpeak to decide whether a new request may cut into current speech.
     */
    private boolean CanInterrupt = true;
    /**
     * Static so CreateSpeechUtility can set it before any instance exists; CreateInstance reads it
     * for its permission check.
     */
    private static String ReemanID ="";

    /**
     * 验证ID
     * @param app
     * @param appid 云讯飞appid
     */
    public static void CreateSpeechUtility(Application app,String appid,String reemanID){
        // Stored before the SDK is set up, so a later CreateInstance checks this ID.
        ReemanID = reemanID;
        // 设置你申请的应用appid
        SpeechUtility.createUtility(app, "appid=" + appid);
        // 关闭语音云SDK日志打印
        Setting.setLogLevel(Setting.LOG_LEVEL.none);
    }

	public static SpeechPlugin CreateInstance(Context context) {
        // The check runs on every call, even when an instance already exists; if it fails the
        // caller gets null and no engines are built.
        if(ReemanAiJni.checkPermission(ReemanID)) {
            if (mInstance == null) {
                mInstance = new SpeechPlugin(context);
            }
            return mInstance;
        }
        Log.e(TAG,"no permission，please check ReemanID !");
		return null;
	}

    /**
     * Never creates an instance, so it returns null before a permitted CreateInstance and again
     * after onDestroy.
     */
    public static SpeechPlugin getInstance() {
        if(mInstance == null){
            Log.e(TAG,"no permission，please check ReemanID !");
        }
        return mInstance;
    }

    public String getVersion(){
        return version;
    }


    /**
     * 构造方法
     * @param context
     */
    private SpeechPlugin(Context context) {
        mContext = context;

        //初始化语音识别
        this.mIat = SpeechRecognizer.createRecognizer(mContext, this.mInitListener);

        mAIUIManager = AIUIManager.createInstance(mContext);

        mSpeechSynthesizer = SpeechSynthesizer.createSynthesizer(mContext, mSynthersizerInit);

        //语音处理handler
        this.mSpeechHandler = new SpeechHandler(mContext, mIat, mAIUIManager, mSpeechSynthesizer);

        // 导航点位置信息
        initLocation();
        // 监听网络变化
        initReceiver();
    }

    private void initLocation() {
        // The file is read as entries split on ';', each split at its first ':' into name and
        // value; e.g. "hall:1,2;door:3:4" gives navList [hall, door] and map hall→"1,2",
        // door→"3:4".
        String location = FileUtil.readFileFromSDCard(PathManager.nav_coordinate, "locations.cfg");
        // Missing or empty content returns early and leaves both fields untouched.
        if (TextUtils.isEmpty(location)) {
            return;
        }
        try {
            List<String> list = new ArrayList<>();
            String[] item = location.split(";");
            Map<String, String> locations = new HashMap<>();
            if (item != null && item.length > 0) {
                for (String s : item) {
                    // An entry with no ':' (such as an empty one between ";;") makes indexOf
                    // return -1, so substring throws; the catch then logs and nothing is stored.
                    String name = s.substring(0, s.indexOf(":"));
                    String value = s.substring(s.indexOf(":") + 1, s.length());
                    list.add(name);
                    // A repeated name appears twice in the list while the map keeps only its last
                    // value.
                    locations.put(name, value);
                }
            }
            // Both fields are assigned only after every entry parses, so a bad entry never leaves
            // a half-filled list.
            setContactLocations(locations);
            setNavList(list);
            Log.d(TAG, "加载导航位置信息完成");
        } catch (Exception e) {
            Log.d(TAG, "加载导航位置信息出错，文件格式错误");
        }
    }

    /**
     * 初始化网络监听者
     */
    private void initReceiver() {
        // 注册网络变化监听者
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on mContext, the same context onDestroy unregisters from.
        mContext.registerReceiver(receiver, filter);
    }

    /**
     * 初始化监听。
     */
    private InitListener mInitListener = new InitListener() {

        @Override
        public void onInit(int code) {
            Log.d(TAG, "SpeechRecognizer init() code = " + code);
            if (code != 0) {
                Log.d(TAG, "初始化SpeechRecognizer失败，错误码：" + code);
            } else {
                // Message 5001 tells the handler the recognizer is ready; failures are only
                // logged.
                sendMessage(mSpeechHandler, 5001, 0, 0, null);
            }
        }
    };

    /**
     * 初始化监听。
     */
    private InitListener mTextUdrInitListener = new InitListener() {

        @Override
        public void onInit(int code) {
            Log.d(TAG, "TextUnderstander init() code = " + code);
            if (code != 0) {
                Log.d(TAG, "初始化TextUnderstander失败,错误码：" + code);
            } else {
                sendMessage(mSpeechHandler, 5002, 0, 0, null);
            }
        }
    };

    /**
     * 初始化监听。
     */
    private InitListener mSynthersizerInit = new InitListener() {

        @Override
        public void onInit(int code) {
            Log.d(TAG, "SpeechSynthesizer init() code = " + code);
            if (code != 0) {
                Log.d(TAG, "初始化SpeechSynthesizer失败,错误码：" + code);
            } else {
                // Message 5003 tells the handler the synthesizer is ready.
                sendMessage(mSpeechHandler, 5003, 0, 0, null);
            }
        }
    };

	/**
	 * 设置语音分类
	 * @param name
	 */
	public void setEngineType(String name){
        // Setters like this one forward only when the handler exists and otherwise do nothing.
        if(mSpeechHandler != null){
           mSpeechHandler.setEngineType(name);
        }
    }

    /**
     *  设置网络连接Reeman_AI的地址
     * @param url
     */
    public void setReemanAIUrl(String url){
         // A static call on SpeechHandler, so it needs no handler instance and works even before
         // one exists.
         SpeechHandler.setUrl(url);
    }

    /**
     * 设置网络连接chatflow的地址
     * @param url
     */
    public void setChatFlowUrl(String url){
         SpeechHandler.setChatFlowUrl(url);
    }

    /**
     * 设置 Reeman_ai的云账号
     * @param dev
     */
    public void setDevID(String dev){
        if(mSpeechHandler != null){
            mSpeechHandler.setDevID(dev);
        }
    }

    /**
     *  设置说话参数
     * @param VOICE_NAME 发音人
     * @param SPEED 语速
     * @param PITCH 音调
     * @param VOLUME 音量
     */
    public void setSpeakParams(String VOICE_NAME,String SPEED,String PITCH,String VOLUME){
        if(mSpeechHandler != null){
            mSpeechHandler.setSpeakParams(VOICE_NAME,SPEED,PITCH,VOLUME);
        }
    }

    /**
     * 设置识别参数
     * @param bos 前端点超时
     * @param eos 后端点超时
     * @param speechtimeout 录音限制时间
     * @param nettimeout 网络搜索时间
     * @param language 识别语言
     * @param pcmpath 存储音频路径
     */
    public void setRecogParams(String language,String bos,String eos,String speechtimeout,String nettimeout,String pcmpath){
        if(mSpeechHandler != null){
            // The arguments are reordered here: language comes first in this method but fifth in
            // the handler call.
            mSpeechHandler.setRecogParams(bos, eos, speechtimeout, nettimeout, language,pcmpath);
        }
    }
	
	/**
	 * 设置是否启用AIUI识别引擎（云端AIUI识别）
	 * @param enable
	 */
	public void setCanRecognizeAIUI(boolean enable){
        if(mSpeechHandler != null){
            // CanAiUi changes only when the handler exists, keeping it in step with the handler's
            // own setting.
            CanAiUi = enable;
            mSpeechHandler.setCanAIUI(enable);
        }
	}

    /**
     * 设置是否能被打断
     * @param canInterrupt
     */
	public void setCanSpeakInterrupt(boolean canInterrupt){
	    CanInterrupt = canInterrupt;
    }

	/**
	 * 开始语音识别
	 */
	public void startRecognize() {
		Log.v(TAG, "startRecognize");
        // Like every request sent through sendMessage, this runs later on the handler's thread,
        // and is silently dropped if there is no handler.
        sendMessage(mSpeechHandler, 1001, 0, 0, null);
    }

    /**
     * 设置识别区域
     * @param zoon
     */
    public void setRecognizeZonn(String zoon){
        if(mSpeechHandler != null){
            mSpeechHandler.setRecognizeZoon(zoon);
        }
    }

    /**
     * 停止语音识别
     */
    public void stopRecognize() {
        Log.v(TAG, "stopRecognize");
        // With AIUI enabled the stop request is 1003, otherwise 1002.
        if(CanAiUi){
            sendMessage(mSpeechHandler, 1003, 0, 0, null);
        }else {
            sendMessage(mSpeechHandler, 1002, 0, 0, null);
        }
    }

    /**
     * 判断是否正在进行语音识别
     * @return
     */
    public boolean isRecognizing() {
        Log.v(TAG, "isRecognizing");
        if(mSpeechHandler!=null){
            return mSpeechHandler.isRecognizing();
        }else {
            return false;
        }
    }

	/**
	 * 开始语音合成
	 * 
	 * @param text 要合成的字符串
	 */
	public void startSpeak(String text){
        startSpeak(text,null);
    }

    /**
     * 开始语音合成
     *
     * @param text 要合成的字符串
     * @param listener 回调函数
     */
    public void startSpeak(String text,ISpeakListener listener){
        startSpeak(text, listener, null);
    }

    public void startSpeak(String text,ISpeakListener listener, Intent vuidata){
        // While interruption is disabled, a request made during speech is dropped and its
        // listener is neither installed nor called.
        if(!CanInterrupt && isSpeaking()){
            return;
        }
        // Null or empty text returns before the listener is touched, so the previous listener
        // stays installed.
        if(text == null || text.length() < 1) return;

        if(mSpeechHandler != null){
            // The listener is replaced even when it is null, so startSpeak(text) clears any
            // earlier one.
            mSpeechHandler.setSpeakListener(listener);
        }

        Intent intent = new Intent();
        intent.putExtra("SpeakTxt", text);
        // The text travels in the "SpeakTxt" extra of message 3001.
        sendMessage(mSpeechHandler, 3001, 0, 0, intent);

    }


    /*
	 * 停止语音播报
	 */
	public void stopSpeak() {
		Log.v(TAG, "stopSpeak");
		// Stop, pause and resume map to messages 3002, 3003 and 3004.
		sendMessage(mSpeechHandler, 3002, 0, 0, null);
	}

    /*
     * 暂停语音播报
     */
    public void pauseSpeak() {
        Log.v(TAG, "pauseSpeak");
        sendMessage(mSpeechHandler, 3003, 0, 0, null);
    }

    /*
     * 恢复语音播报
     */
    public void resumeSpeak() {
        Log.v(TAG, "resumeSpeak");
        sendMessage(mSpeechHandler, 3004, 0, 0, null);
    }
    /**
     * 判断是否正在语音合成
     * @return
     */
    public boolean isSpeaking(){
        Log.v(TAG, "isSpeaking");
        if(mSpeechHandler!=null){
            return mSpeechHandler.isSpeaking();
        }else {
            return false;
        }
    }
	
	/**
     * 开关文字理解功能（启用/禁用 Reeman_AI 自然语言处理）
	 * @param enable
	 */
	public void switchReemanUnderstand(boolean enable) {
		Log.v(TAG, "switchReemanUnderstand");
        if(mSpeechHandler!=null){
            mSpeechHandler.switchReemanUnderstand(enable);
        }
	}

    /**
     * 开关文字理解功能（启用/禁用 讯飞自然语言处理）
     * @param enable
     */
    public void switchIflyUnderstand(boolean enable) {
        Log.v(TAG, "switchIflyUnderstand");
        if(mSpeechHandler!=null){
            mSpeechHandler.switchIflyUnderstand(enable);
        }
    }

    /**
     *  开关chatflow自然语言处理功能（启用/禁用）
     * @param enable
     */
    public void switchChatFlowUnderstand(boolean enable) {
        Log.v(TAG, "switchChatFlowUnderstand");
        if(mSpeechHandler!=null){
            mSpeechHandler.switchChatFlowUnderstand(enable);
        }
    }

    /**
     * 提交人员信息
     * @param request
     * @param callback
     */
    public void onReemanUploadPerson(ReemanRequest request, IReemanApiCallback callback) {
        if(mSpeechHandler!=null){
            mSpeechHandler.uploadPerson(request,callback);
        }
    }

    /**
     *  传入第三方接口返回的结果
     * @param text
     * @param json
     */
    public void onThirdTextUnderstandResult(String text,String json) {
        Log.v(TAG, "onThirdTextUnderstandResult");
        if(mSpeechHandler!=null){
            mSpeechHandler.onThirdTextUnderstandResult(text,json);
        }
    }

	/**
	 * Reeman_AI 文字理解处理
	 * 
	 * @param text
	 */
	public void onReemanTextUnderstand(String text) {
		Log.v(TAG, "onReemanTextUnderstand");
		Intent intent = new Intent();
		intent.putExtra("UnderstandTxt", text);
		// The one-argument form sends 1008 without an "underzonn" extra, while the two-argument
		// form below adds it.
		sendMessage(mSpeechHandler, 1008, 0, 0, intent);
	}

    /**
     * Reeman_AI 文字理解处理
     *
     * @param zonn
     * @param text
     */
    public void onReemanTextUnderstand(String zonn,String text) {
        Log.v(TAG, "onReemanTextUnderstand zonn");
        Intent intent = new Intent();
        intent.putExtra("UnderstandTxt", text);
        intent.putExtra("underzonn",zonn);
        sendMessage(mSpeechHandler, 1008, 0, 0, intent);
    }

    /**
     * 取消 Reeman_AI文字理解处理
     */
    public void cancelReemanTextUnderstand() {
        Log.v(TAG, "cancelReemanTextUnderstand");
        // Message 1009 cancels the request that 1008 started.
        sendMessage(mSpeechHandler, 1009, 0, 0, null);

    }

    /**
     * 讯飞文字理解处理
     * 
     * @param text
     */
    public void onIflyTextUnderstand(String text) {
        Log.v(TAG, "onIflyTextUnderstand");
        Intent intent = new Intent();
        intent.putExtra("UnderstandTxt", text);
        // The text goes out in the same "UnderstandTxt" extra as the 1008 requests, but under code
        // 1006.
        sendMessage(mSpeechHandler, 1006, 0, 0, intent);
    }

    /**
     *  设置chatflow 弹出语义域值
     * @param value
     */
    public void setChatFlowValue(String value){
        if(mSpeechHandler!=null){
            mSpeechHandler.setChatFlowValue(value);
        }
    }

    /**
     * 取消讯飞文字理解处理
     */
    public void cancelIflyTextUnderstand() {
        Log.v(TAG, "cancelIflyTextUnderstand");
        // Message 1007 cancels the request that 1006 started.
        sendMessage(mSpeechHandler, 1007, 0, 0, null);
    }

    /**
     * 设置结果处理器
     * @param processor
     */
    public void setResultProcessor(IResultProcessor processor){
        if(mSpeechHandler != null){
            mSpeechHandler.setResultProcessor(processor);
        }
    }

    /**
     * 设置界面语音回调
     * @param listener
     */
    public void setViewSpeakListener(ISpeakListener listener){
        if(mSpeechHandler != null){
            mSpeechHandler.setViewSpeakListener(listener);
        }
    }

    public void setUpload(String industry, String company, String sessionid,
                          String age, String gender){

        if(mSpeechHandler != null){
            mSpeechHandler.setUpload(industry, company, sessionid,age, gender);
        }
    }

    /**
     * 回收资源
     */
    public void onDestroy() {
        // Unregistering first stops network changes from posting new messages during teardown; a
        // second onDestroy call would make unregisterReceiver throw IllegalArgumentException.
        mContext.unregisterReceiver(receiver);

        if(mIat!=null){
            // Each engine is stopped if busy before destroy, then its field is nulled.
            if(mIat.isListening()){mIat.stopListening();}
            mIat.destroy();
            mIat = null;
        }

        if(mSpeechSynthesizer != null) {
            if(mSpeechSynthesizer.isSpeaking()){mSpeechSynthesizer.stopSpeaking();}
            mSpeechSynthesizer.destroy();
            mSpeechSynthesizer = null;
        }

        if(mAIUIManager!=null){
            mAIUIManager.destroyAgent();
            mAIUIManager = null;
        }

        // Clearing the singleton lets the next CreateInstance build fresh engines and register a
        // new receiver.
        mInstance = null;
    }

    /**
     * 发送消息
     *
     * @param handler
     * @param what
     * @param arg0
     * @param arg1
     * @param obj
     */
    private void sendMessage(Handler handler, int what, int arg0, int arg1,
                             Object obj) {
        // The log line is written even when the message is then dropped for a null handler.
        Log.d(TAG, "sendMessage what=" + what);
        if (handler != null) {
            // obtainMessage takes a pooled Message and sendToTarget queues it on the handler's
            // looper, so the caller returns before it is processed.
            handler.obtainMessage(what, arg0, arg1, obj).sendToTarget();
        }
    }

    public Map<String, String> getContactLocations() {
        // Returns the stored map itself, not a copy, or null if no locations were loaded.
        return contactLocations;
    }

    private void setContactLocations(Map<String, String> contactLocations) {
        this.contactLocations = contactLocations;
    }

    public String getCurrentNavPoint() {
        return currentNavPoint;
    }

    public void setCurrentNavPoint(String location) {
        this.currentNavPoint = location;
    }

    public List<String> getNavList() {
        return navList;
    }

    private void setNavList(List<String> navList) {
        this.navList = navList;
    }


    /**
     * 识别结果监听者
     * @param listener
     */
    public void setRecognizeListener(IRecognizeListener listener){
        if(mSpeechHandler != null){
            mSpeechHandler.setRecognizeListener(listener);
        }
    }

    /**
     * 网络状态监听者。
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.v("Network", "action: " + action);
            // Only connectivity broadcasts are acted on, matching the filter set in initReceiver.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) { // 网络发生变化
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // A null active network means no connection and is treated as a disconnect.
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null) {
                    if (NetworkInfo.State.CONNECTED == info.getState() && info.isAvailable()) {
                        Log.i("Network", "连上");
                        // A reconnect restarts recognition only when AIUI is enabled, while any
                        // disconnect stops it; stopRecognize then picks its code from the same
                        // flag.
                        if (CanAiUi) {
                            SpeechPlugin.getInstance().startRecognize();
                        }
                    } else {
                        Log.i("Network", "断开");
                        SpeechPlugin.getInstance().stopRecognize();
                    }
                } else { // 当前无网络连接
                        Log.i("Network", "断开");
                        SpeechPlugin.getInstance().stopRecognize();
                }
            }
        }
    };

}
