/*
 * Robolectric tests that drive SpeechPlugin through its public calls against the iFlytek and AIUI
 * stubs, whose static hear methods inject speech, and a local EchoServer that answers the HTTP
 * posts. Each test gets a plugin built fresh by reflection, with one Recorder as recognize
 * listener and result processor, and then compares the Recorder's ordered event log. Main-looper
 * time is advanced explicitly with idleFor. HTTP answers start on worker threads, so idleUntil
 * polls for them. tearDown destroys the plugin and stops the server.
 */
package com.lansalix.processor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.iflytek.aiui.AIUIAgent;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.lansalix.abstracts.*;
import com.lansalix.util.PathManager;
import com.reeman.IReemanApiCallback;
import com.reeman.api.ReemanRequest;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import server.EchoServer;

import static com.iflytek.cloud.SpeechConstant.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeechPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Recorder rec = new Recorder();
    private SpeechPlugin plugin;
    private HttpServer server;

    /**
     * Logs each callback as a short string, with its JSON or null at the same index in jsons, so
     * tests compare whole ordered lists and look up a JSON by its event's index.
     */
    static class Recorder implements ISpeakListener, IRecognizeListener, IResultProcessor, IReemanApiCallback {
        final List<String> events = new ArrayList<>(), jsons = new ArrayList<>();

        void add(String event, String json) { events.add(event); jsons.add(json); }
        public void onSpeakBegin() { add("begin", null); }
        public void onSpeakOver(int errorCode) { add("over " + errorCode, null); }
        public void onRecognizeResult(String text) { add("result " + text, null); }
        /**
         * The code is not kept; tests only check that an error arrived.
         */
        public void onRecognizeError(int errorCode) { add("error", null); }
        public void onReemanResult(String text, String json) { add("reeman " + text, json); }
        public void onIflyResult(String text, String json) { add("ifly " + text, json); }
        public void onChatFlowResult(String text, String json) { add("chatflow " + text, json); }
        public void onThirdResult(String text, String json) { add("third " + text, json); }
        public void onSuccess(String json) { add("success", json); }
        public void onFailure() { add("failure", null); }
    }

    @Before
    public void setUp() throws Exception {
        plugin = build();
        plugin.setRecognizeListener(rec);
        plugin.setResultProcessor(rec);
    }

    @After
    public void tearDown() {
        // Null when the test has already destroyed the plugin itself.
        if (plugin != null) plugin.onDestroy();
        if (server != null) server.stop(0);
    }

    // Behind the licence check, which refuses here: the private constructor by reflection.
    private SpeechPlugin build() throws Exception {
        Constructor<SpeechPlugin> constructor = SpeechPlugin.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        return constructor.newInstance(app);
    }

    private void makeInstance() throws Exception {
        // Installs the reflected plugin as the static singleton, for tests whose paths go through
        // SpeechPlugin.getInstance.
        Field field = SpeechPlugin.class.getDeclaredField("mInstance");
        field.setAccessible(true);
        field.set(null, plugin);
    }

    private static void idleFor(int seconds) {
        // Runs every main-looper task due within the given time; zero runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times, 20 ms apart, for about two seconds, and drains the looper each
        // round so posted HTTP answers run; on timeout it returns quietly and the asserts that
        // follow decide.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idleFor(0);
        }
    }

    private void startServer() throws Exception {
        server = EchoServer.start();
        // Both services point at one server, with chat-flow under the /chatflow path.
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        plugin.setReemanAIUrl(address);
        plugin.setChatFlowUrl(address + "/chatflow");
        plugin.setDevID("dev1");
    }

    private static void assertRequest(String json, String... pairs) throws Exception {
        // The server's reply holds the posted body under "request"; each given key must map to its
        // value there.
        JSONObject request = new JSONObject(json).getJSONObject("request");
        for (int i = 0; i < pairs.length; i += 2) {
            assertEquals(pairs[i + 1], request.getString(pairs[i]));
        }
    }

    @Test
    public void setUpIsRefusedByLicenceAndEnginesTakeParamsOnInit() throws Exception {
        // With the licence refused, CreateInstance returns null and no singleton is kept.
        SpeechPlugin.CreateSpeechUtility(app, "appid", "id");
        assertNull(SpeechPlugin.CreateInstance(app));
        assertNull(SpeechPlugin.getInstance());

        // Each value is its own key's name, so a value under another key shows.
        plugin.setRecogParams(LANGUAGE, VAD_BOS, VAD_EOS, KEY_SPEECH_TIMEOUT, NET_TIMEOUT, ASR_AUDIO_PATH);
        plugin.setSpeakParams(VOICE_NAME, SPEED, PITCH, VOLUME);
        plugin.setEngineType("cloud");
        SpeechRecognizer iat = SpeechRecognizer.getRecognizer();
        SpeechSynthesizer tts = SpeechSynthesizer.getSynthesizer();
        // Nothing reaches the engines before their init callback.
        assertNull(iat.getParameter(LANGUAGE));
        assertNull(tts.getParameter(VOICE_NAME));
        idleFor(0); // onInit(0) -> 5001, 5003
        for (String key : asList(LANGUAGE, VAD_BOS, VAD_EOS, KEY_SPEECH_TIMEOUT, NET_TIMEOUT, ASR_AUDIO_PATH)) {
            assertEquals(key, iat.getParameter(key));
        }
        // The fixed result type goes out with the caller's values.
        assertEquals("plain", iat.getParameter(RESULT_TYPE));
        // Once the engine is ready, a setter applies at once.
        plugin.setEngineType(ENGINE_TYPE);
        for (String key : asList(ENGINE_TYPE, VOICE_NAME, SPEED, PITCH, VOLUME)) {
            assertEquals(key, tts.getParameter(key));
        }
    }

    @Test
    public void navPointsAreReadFromLocationsFile() throws Exception {
        // The setUp plugin was built before any file existed.
        assertNull(plugin.getNavList()); // no file
        assertNull(plugin.getContactLocations());
        File file = new File(Environment.getExternalStorageDirectory() + PathManager.nav_coordinate, "locations.cfg");
        file.getParentFile().mkdirs();
        // Entries are split by ';', and each one into a name and coordinates at ':'.
        Files.write(file.toPath(), "hall:1,2;door:3,4".getBytes());
        // The file is read at construction, hence a newly built plugin.
        SpeechPlugin read = build();
        assertEquals(asList("hall", "door"), read.getNavList());
        assertEquals("1,2", read.getContactLocations().get("hall"));
        // One entry without ':' makes both getters return null for the whole file.
        Files.write(file.toPath(), "hall:1,2;door".getBytes());
        SpeechPlugin bad = build();
        assertNull(bad.getNavList());
        assertNull(bad.getContactLocations());
    }

    @Test
    public void startSpeakSpeaksToCallAndViewListeners() {
        Recorder view = new Recorder();
        plugin.setViewSpeakListener(view);
        // With interruption off, a speak call made while speaking is dropped.
        plugin.setCanSpeakInterrupt(false);
        plugin.startSpeak("你好，欢迎光临", rec);
        idleFor(0);
        assertTrue(plugin.isSpeaking());
        plugin.startSpeak("好"); // dropped
        assertEquals(asList("begin"), rec.events);
        // Ten idle seconds let the speech end.
        idleFor(10);
        assertFalse(plugin.isSpeaking());
        // These calls give no listener of their own, so only the view's listener hears them: three
        // begin and over pairs against rec's one.
        plugin.startSpeak("好");
        idleFor(10);
        plugin.startSpeak("好", null, new Intent());
        idleFor(10);
        assertEquals(asList("begin", "over 0"), rec.events);
        assertEquals(asList("begin", "over 0", "begin", "over 0", "begin", "over 0"), view.events);
    }

    @Test
    public void speakingPausesResumesAndStops() {
        plugin.startSpeak("你好", rec);
        // Paused speech stays unfinished through 60 idle seconds.
        plugin.pauseSpeak();
        idleFor(60);
        assertEquals(asList("begin"), rec.events);
        plugin.resumeSpeak();
        idleFor(10);
        plugin.startSpeak("你好", rec);
        // Stopping reports no over, so rec ends on a bare begin.
        plugin.stopSpeak();
        idleFor(10);
        assertFalse(plugin.isSpeaking());
        assertEquals(asList("begin", "over 0", "begin"), rec.events);
    }

    @Test
    public void recognizerHearsResultsAndErrors() {
        // Recording goes to mIat instead of AIUI.
        plugin.setCanRecognizeAIUI(false);
        plugin.startRecognize();
        idleFor(0);
        assertTrue(plugin.isRecognizing());
        SpeechRecognizer.hear("打开灯");
        // Listening is started again before the next utterance.
        plugin.startRecognize();
        idleFor(0);
        // Empty speech comes back as an error.
        SpeechRecognizer.hear("");
        assertEquals(asList("result 打开灯", "error"), rec.events);
        plugin.startRecognize();
        // A stop right after a start leaves nothing recording.
        plugin.stopRecognize();
        idleFor(0);
        assertFalse(plugin.isRecognizing());
    }

    @Test
    public void aiuiHearsResultsAndErrorsUntilStopped() {
        plugin.startRecognize();
        idleFor(0);
        assertTrue(plugin.isRecognizing());
        AIUIAgent.hear("打开灯");
        // AIUI keeps recording after a result, so this empty utterance still gives an error.
        AIUIAgent.hear("");
        plugin.stopRecognize();
        idleFor(0);
        assertFalse(plugin.isRecognizing());
        // Speech after the stop is ignored.
        AIUIAgent.hear("打开灯");
        idleFor(0);
        assertEquals(asList("result 打开灯", "error"), rec.events);
    }

    @Test
    public void networkChangesStartAndStopRecognition() throws Exception {
        makeInstance();
        // With a network, the connectivity broadcast starts recognition; with none, it stops it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(0);
        assertTrue(plugin.isRecognizing());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(0);
        assertFalse(plugin.isRecognizing());
    }

    @Test
    public void reemanUnderstandingSendsTextZoneDeviceAndUpload() throws Exception {
        startServer();
        // This zone goes into each request that does not name its own.
        plugin.setRecognizeZonn("hall");
        plugin.setUpload("bank", "acme", "s1", "30", "f");
        plugin.onReemanTextUnderstand("去前台");
        idleUntil(() -> rec.events.size() == 1);
        assertEquals("reeman 去前台", rec.events.get(0));
        assertRequest(rec.jsons.get(0), "text", "去前台", "zone", "hall", "devid", "dev1", "industry", "bank",
                "company", "acme", "sessionid", "s1", "age", "30", "gender", "f");
        // A zone given with the call overrides the stored one.
        plugin.onReemanTextUnderstand("lobby", "去前台");
        idleUntil(() -> rec.events.size() == 2);
        assertRequest(rec.jsons.get(1), "zone", "lobby");
    }

    @Test
    public void reemanAnswerIsDroppedWhenCancelledAndNullWhenUnreachable() throws Exception {
        startServer();
        plugin.onReemanTextUnderstand("去前台");
        // Cancelled before the answer comes back, so the answer is dropped.
        plugin.cancelReemanTextUnderstand();
        idleUntil(() -> !rec.events.isEmpty());
        // The poll ran out its two seconds, so nothing arrived.
        assertTrue(rec.events.isEmpty());
        // With the server gone, the answer is still delivered, as null.
        server.stop(0);
        plugin.onReemanTextUnderstand("去前台");
        idleUntil(() -> !rec.events.isEmpty());
        assertEquals(asList("reeman 去前台"), rec.events);
        assertNull(rec.jsons.get(0));
    }

    @Test
    public void iflyUnderstandingAnswersUnlessCancelled() throws Exception {
        plugin.onIflyTextUnderstand("今天天气");
        idleFor(0);
        plugin.onIflyTextUnderstand("明天");
        // Cancelled before the looper runs, so the answer to the second text is dropped.
        plugin.cancelIflyTextUnderstand();
        idleFor(0);
        assertEquals(asList("ifly 今天天气"), rec.events);
        // The AIUI stub echoes the written text as the answer's text.
        assertEquals("今天天气", new JSONObject(rec.jsons.get(0)).getString("text"));
    }

    @Test
    public void recognizedTextReachesEachUnderstandingSwitchedOn() throws Exception {
        startServer();
        plugin.setChatFlowValue("menu");
        plugin.startRecognize();
        idleFor(0);
        AIUIAgent.hear("你好"); // all off
        idleFor(0);
        plugin.switchReemanUnderstand(true);
        plugin.switchIflyUnderstand(true);
        plugin.switchChatFlowUnderstand(true);
        AIUIAgent.hear("点菜");
        idleUntil(() -> rec.events.size() == 5); // with "result 你好", "result 点菜"
        // HTTP answers come in no fixed order, so only membership is checked.
        assertTrue(rec.events.containsAll(asList("chatflow 点菜", "ifly 点菜", "reeman 点菜")));
        assertRequest(rec.jsons.get(rec.events.indexOf("chatflow 点菜")), "text", "点菜", "value", "menu");
    }

    @Test
    public void thirdPartyResultReachesProcessor() {
        // Delivered on the calling thread, so no idling is needed.
        plugin.onThirdTextUnderstandResult("你好", "{\"a\":1}");
        assertEquals(asList("third 你好"), rec.events);
        assertEquals("{\"a\":1}", rec.jsons.get(0));
    }

    @Test
    public void personUploadPostsToPathAndReportsFailure() throws Exception {
        startServer();
        // A context answering 500 makes the second upload fail.
        server.createContext("/down", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        Map<String, String> person = Collections.singletonMap("name", "张三");
        plugin.onReemanUploadPerson(new ReemanRequest("/person", person), rec);
        idleUntil(() -> !rec.events.isEmpty());
        plugin.onReemanUploadPerson(new ReemanRequest("/down", person), rec);
        idleUntil(() -> rec.events.size() == 2);
        assertEquals(asList("success", "failure"), rec.events);
        // devid is added to the person's own fields.
        assertRequest(rec.jsons.get(0), "name", "张三", "devid", "dev1");
    }

    @Test
    public void onDestroyReleasesEnginesAndReceiver() throws Exception {
        makeInstance();
        plugin.startRecognize();
        idleFor(0);
        plugin.onDestroy();
        assertNull(SpeechPlugin.getInstance());
        // Destroy also releases the engine singletons.
        assertNull(SpeechRecognizer.getRecognizer());
        assertNull(SpeechSynthesizer.getSynthesizer());
        AIUIAgent.hear("打开灯");
        idleFor(0);
        // The agent is gone, so the speech gives no event.
        assertTrue(rec.events.isEmpty());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // Already destroyed; this keeps tearDown from destroying it again.
        plugin = null;
    }
}
