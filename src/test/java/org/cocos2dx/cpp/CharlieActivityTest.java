/*
 * Drives the activity under Robolectric through the same entry points the native game and the
 * device use. Native calls go in through AndroidNDKHelper.callFromNative. Device events go in
 * through the shadow speech recognizer, the audio manager, permission results and the lifecycle
 * controller. Every message the activity sends back is read from the static
 * AndroidNDKHelper.sentToNative list, which the helpers below turn into plain lists of names,
 * payloads and log lines. Timing is checked by advancing the main looper's clock, so delayed work
 * such as restoring the music stream runs only when a test idles for it.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.easyndk.classes.AndroidNDKHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class CharlieActivityTest {
    /**
     * Kept so tests can pause and resume the same activity instance after setup.
     */
    private ActivityController<CharlieActivity> controller;
    private CharlieActivity activity;
    private AudioManager audio;

    @Before
    public void launch() {
        // The sent list is static and outlives each test, so it is emptied before the new
        // activity's setup adds its own messages.
        AndroidNDKHelper.sentToNative.clear();
        // setup() runs create, start and resume, which is why the launch test already finds the
        // manifest lines and the onResume log line.
        controller = Robolectric.buildActivity(CharlieActivity.class).setup();
        activity = controller.get();
        audio = activity.getSystemService(AudioManager.class);
    }

    /**
     * Uses the same reflective lookup as the native side, so a method with no public JSONObject
     * overload fails the test; a null json becomes a null parameter, not an empty object.
     */
    private static void callFromNative(String method, String json) throws Exception {
        AndroidNDKHelper.callFromNative(method, json == null ? null : new JSONObject(json));
    }

    private static List<String> sentNames() {
        return AndroidNDKHelper.sentToNative.stream().map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /**
     * Keeps the last message of that name, so after several sends the newest payload is checked;
     * if none was sent, get() throws and the test fails.
     */
    private static JSONObject sent(String name) {
        return AndroidNDKHelper.sentToNative.stream().filter(m -> m.getKey().equals(name))
                .reduce((first, second) -> second).get().getValue();
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Advances the main looper's clock and runs every task due by then, so delays can be checked
     * to the millisecond, as the 1499 plus 1 step below does.
     */
    private static void idleMillis(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Works on whichever recognizer the activity created last, so after a restart it reaches the
     * new one rather than the destroyed one.
     */
    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * With no arguments this puts an empty list under the key, which the activity treats like a
     * bundle with no list at all.
     */
    private static Bundle results(String... matches) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(matches)));
        return bundle;
    }

    private boolean musicMuted() {
        return audio.isStreamMute(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void launchReadsTheManifestAndAnswersNativeCalls() throws Exception {
        // These four lines are what the activity reads from the manifest at create, in this order.
        assertEquals(List.of("Version Name: 1.2.6", "Version Code: 12601", "Package Name: org.zalrovan.CharlieCharlie",
                "Is Debug: false"), logs("CharlieActivity"));
        List<String> sdk = logs("AwesomeSDK");
        assertTrue(sdk.contains("initBilling no_ads"));
        assertTrue(sdk.contains("prepareConsent false"));
        assertTrue(sdk.contains("setDeviceParams true"));
        assertTrue(sdk.contains("onResume"));

        // requestInitData is answered with exactly one message and nothing else.
        callFromNative("requestInitData", null);
        assertEquals(List.of("setInitData"), sentNames());
        assertEquals("Charlie Charlie", sent("setInitData").getString("name"));
    }

    @Test
    public void voiceQuestionSendsTheFirstMatchAndUnmutesAfter1500ms() throws Exception {
        callFromNative("startRecognition", null);
        Intent intent = recognizer().getLastRecognizerIntent();
        assertEquals("en-US", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("web_search", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertEquals(1, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        assertTrue(musicMuted());

        // Ready-for-speech starts the 1500ms wait: at 1499ms the music stream is still muted, and
        // one more millisecond unmutes it.
        recognizer().triggerOnReadyForSpeech(new Bundle());
        assertEquals(List.of("startRecording"), sentNames());
        idleMillis(1499);
        assertTrue(musicMuted());
        idleMillis(1);
        assertFalse(musicMuted());

        // Only the first of the two matches is sent, and stopRecording is sent before the result.
        recognizer().triggerOnResults(results("hello charlie", "yellow charlie"));
        assertEquals(List.of("startRecording", "stopRecording", "resultFromWit"), sentNames());
        assertEquals("hello charlie", sent("resultFromWit").getString("message"));
    }

    @Test
    public void resultsWithNoListStartListeningAgain() throws Exception {
        callFromNative("startRecognition", null);
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // A bundle without the results key and one with an empty list end the same way: the
        // recognizer is destroyed, a new one listens, and nothing goes to native.
        recognizer().triggerOnResults(new Bundle());
        assertTrue(shadowOf(first).isDestroyed());
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertTrue(sentNames().isEmpty());

        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        recognizer().triggerOnResults(results());
        assertNotSame(second, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertTrue(sentNames().isEmpty());
    }

    @Test
    public void aStreamMutedBeforeStaysMuted() throws Exception {
        // The stream was muted before listening started, so the restore after 1500ms leaves it
        // muted instead of unmuting it.
        shadowOf(audio).setIsStreamMute(AudioManager.STREAM_MUSIC, true);
        callFromNative("startRecognition", null);
        recognizer().triggerOnReadyForSpeech(new Bundle());
        idleMillis(1500);
        assertTrue(musicMuted());
    }

    @Test
    public void recognitionErrorIsLoggedAndListeningStartsAfresh() throws Exception {
        // Code 7 has its own text, while 0 falls through to the generic retry message.
        assertEquals("No match", CharlieActivity.getErrorText(7));
        assertEquals("Didn't understand, please try again.", CharlieActivity.getErrorText(0));

        callFromNative("startRecognition", null);
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // A network error is logged, destroys the recognizer and starts a new one.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertTrue(logs("RRRECO:").contains("error - Network error"));
        assertTrue(shadowOf(first).isDestroyed());
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Insufficient permissions also destroys the recognizer but starts none, so the latest one
        // is still the destroyed one; the stream is still restored after 1500ms.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        assertTrue(shadowOf(second).isDestroyed());
        assertSame(second, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        idleMillis(1500);
        assertFalse(musicMuted());
    }

    @Test
    public void stopAndCancelDestroyTheRecognizerThenRestoreTheStream() throws Exception {
        // Both calls run through the same cycle one after the other, so the second pass also
        // checks that listening can start again after a stop.
        for (String method : List.of("stopRecognition", "cancelRecognition")) {
            callFromNative("startRecognition", null);
            recognizer().triggerOnReadyForSpeech(new Bundle());
            idleMillis(1500);
            SpeechRecognizer listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            // The stream stays muted right after the call and is restored only once the looper
            // idles 1500ms.
            callFromNative(method, null);
            assertTrue(shadowOf(listening).isDestroyed());
            assertTrue(musicMuted());
            idleMillis(1500);
            assertFalse(musicMuted());
        }
    }

    @Test
    public void stopWithNoRecognizerDoesNothing() throws Exception {
        // With no recognizer yet, both calls return without muting the stream or logging a mute.
        callFromNative("stopRecognition", null);
        callFromNative("cancelRecognition", null);
        assertFalse(musicMuted());
        assertFalse(logs("RRRECO:").contains("mute"));
    }

    @Test
    public void pausedWhileListeningListensAgainOnResumeOnce() throws Exception {
        callFromNative("startRecognition", null);
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Pausing destroys the listening recognizer, and resuming starts a new one.
        controller.pause();
        assertTrue(shadowOf(first).isDestroyed());
        controller.resume();
        SpeechRecognizer resumed = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotSame(first, resumed);

        // After stopRecognition the activity no longer counts as listening, so a second pause and
        // resume creates no recognizer.
        callFromNative("stopRecognition", null);
        controller.pause().resume();
        assertSame(resumed, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void pausedWhileIdleDoesNotListenOnResume() {
        // No recognizer is ever created, so the latest one stays null.
        controller.pause().resume();
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void micStatusIsSentOnResumeOnlyWhenItDiffersFromTheStoredOne() {
        // The permission is not granted, which matches the stored status, so nothing is sent.
        controller.pause().resume();
        assertTrue(sentNames().isEmpty());

        // Granting the permission makes the status differ from the stored one, so resume sends it
        // with status true.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller.pause().resume();
        assertEquals(List.of("recieveMicStatus"), sentNames());
        assertTrue(sent("recieveMicStatus").optBoolean("status"));

        AndroidNDKHelper.sentToNative.clear();
        // Storing true under micStatus in the engine's preferences file makes the two agree again,
        // so the next resume sends nothing.
        activity.getSharedPreferences(Cocos2dxHelper.PREFS_NAME, 0).edit().putBoolean("micStatus", true).commit();
        controller.pause().resume();
        assertTrue(sentNames().isEmpty());
    }

    @Test
    public void micRequestAnswersAreSentToNative() throws Exception {
        callFromNative("requestMicPermission", null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(123456, request.requestCode);
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(request.requestedPermissions));

        // A grant (0) gives true, while a denial (-1) and an empty result array both give false.
        for (int[] answer : new int[][] {{0}, {-1}, {}}) {
            AndroidNDKHelper.sentToNative.clear();
            activity.onRequestPermissionsResult(123456, request.requestedPermissions, answer);
            assertEquals(answer.length > 0 && answer[0] == 0, sent("recieveMicStatus").getBoolean("status"));
        }

        AndroidNDKHelper.sentToNative.clear();
        // A result for any other request code sends nothing.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {0});
        assertTrue(sentNames().isEmpty());
    }

    @Test
    public void initDataTellsWhetherSpeechRecognitionIsAvailable() throws Exception {
        callFromNative("requestInitData", null);
        JSONObject initData = sent("setInitData");
        // With no recognition service registered, init data carries 8 and a false speechStatus.
        assertEquals(8, initData.getInt("platformVersion"));
        assertFalse(initData.getBoolean("speechStatus"));
        assertEquals(1, initData.getInt("isMoreAppsEnabled"));
        assertEquals(0, initData.getInt("isCanRate"));
        assertFalse(initData.getBoolean("micStatus"));

        // Registering a service for the recognition service interface makes speech available, and
        // the next init data carries 256 and true.
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.speech";
        service.serviceInfo.name = "com.example.speech.Recognizer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        callFromNative("requestInitData", null);
        assertEquals(256, sent("setInitData").getInt("platformVersion"));
        assertTrue(sent("setInitData").getBoolean("speechStatus"));
    }

    @Test
    public void fixButtonsTellsWhetherAdsWereBought() throws Exception {
        // Before any purchase, hasRemovedAds is true.
        callFromNative("nativeMethod", "{\"action\": \"fixButtons\"}");
        JSONObject buttons = sent("fixButtonsNow");
        assertTrue(buttons.getBoolean("hasRemovedAds"));
        assertEquals(1, buttons.getInt("isMoreAppsEnabled"));
        assertEquals(0, buttons.getInt("isOffline"));
        assertEquals(0, buttons.getInt("canRate"));

        // Completing the no_ads purchase sends adsRemoved at once, between the two fixButtonsNow
        // replies, and turns hasRemovedAds to false.
        activity.awesomeSDK.completePurchase("no_ads");
        callFromNative("nativeMethod", "{\"action\": \"fixButtons\"}");
        assertEquals(List.of("fixButtonsNow", "adsRemoved", "fixButtonsNow"), sentNames());
        assertFalse(sent("fixButtonsNow").getBoolean("hasRemovedAds"));
    }

    @Test
    public void otherNativeActionsReachTheSdk() throws Exception {
        // initAwesomeSDK both reaches the SDK and is answered with setInitData.
        callFromNative("nativeMethod", "{\"action\": \"initAwesomeSDK\"}");
        assertEquals(List.of("setInitData"), sentNames());
        callFromNative("nativeMethod", "{\"action\": \"showBanner\"}");
        // A message without an action and a null message reach neither the SDK nor native.
        callFromNative("nativeMethod", "{\"noAction\": 1}");
        callFromNative("nativeMethod", null);
        List<String> sdk = logs("AwesomeSDK");
        // The SDK logs each message in JSONObject's compact form, with no spaces after the colons.
        assertEquals(List.of("nativeMethod {\"action\":\"initAwesomeSDK\"}", "nativeMethod {\"action\":\"showBanner\"}"),
                sdk.stream().filter(msg -> msg.startsWith("nativeMethod")).collect(Collectors.toList()));
        assertEquals(List.of("setInitData"), sentNames());
    }

    @Test
    public void sdkEventsAreSentToNative() {
        // Each callback sends exactly one message, in call order.
        activity.adNetworksReady();
        activity.onProductPurchased("no_ads");
        activity.onRewardReceived();
        assertEquals(List.of("adNetworksReady", "adsRemoved", "adWatched"), sentNames());
    }

    @Test
    public void activityResultsGoToTheSdkFirst() {
        Intent request = new Intent("com.example.PICK");
        activity.startActivityForResult(request, 7);
        // Delivering the result passes request code 7 and result code 1 on to the SDK's handler.
        shadowOf(activity).receiveResult(request, 1, new Intent());
        assertTrue(logs("AwesomeSDK").contains("handleActivityResult 7 1"));
    }
}
