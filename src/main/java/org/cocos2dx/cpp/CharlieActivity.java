/*
 * Connects a Cocos2d-x game's native code to Android speech recognition, the microphone permission
 * and the AwesomeSDK ads and billing layer. AndroidNDKHelper.SetNDKReceiver registers this
 * activity as the receiver. It takes JSON messages in nativeMethod and in the methods that have a
 * JSONObject parameter, and it replies with named messages such as "setInitData",
 * "recieveMicStatus" and "resultFromWit". Recognition runs as a loop: startRecognition builds a
 * fresh SpeechRecognizer, the listener callbacks report back here, and most errors or empty
 * results start it again. The loop ends on a result, a stop or a cancel. The music stream is muted
 * around recognizer start and stop and unmuted after a delay, with savedStreamMuted and the single
 * pending unMuteAction shared between mute and unmute.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.Gravity;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.easyndk.classes.AndroidNDKHelper;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalrovan.awesome.AwesomeSDK;
import org.zalrovan.awesome.FirstClassMediaActivity;

public class CharlieActivity extends FirstClassMediaActivity implements RecognitionListener {
    /**
     * Request code that onRequestPermissionsResult checks to pick out the microphone request made
     * by requestMicPermission.
     */
    private static final int RECORD_PERMISSION_CODE = 123456;
    AwesomeSDK awesomeSDK;
    /**
     * True from startRecognition until a result, an error or a stop; onPause reads it to decide
     * whether recognition must restart on resume.
     */
    boolean isRecognitionRunning;
    private Intent recognizerIntent;
    /**
     * Set only when mute itself silenced the music stream, so the unmute runnable reverses only a
     * mute this class caused.
     */
    private boolean savedStreamMuted;
    private SpeechRecognizer speech = null;
    /**
     * Set by onPause when recognition was running, and cleared by onResume as it restarts
     * recognition.
     */
    boolean isRecognitionShouldResume = false;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper; the delayed
     * unmute runnables run there.
     */
    final Handler handler = new Handler();
    /**
     * The one pending delayed unmute, kept so that mute or a later unmute can cancel it before it
     * runs.
     */
    Runnable unMuteAction = null;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    @Override
    public void adNetworksReady() {
        AndroidNDKHelper.SendMessageWithParameters("adNetworksReady", null);
    }

    private void mute() {
        // Without this cancel, an unmute posted 1.5 s earlier could fire after this mute and bring
        // the sound back during recognition.
        if (this.unMuteAction != null) {
            this.handler.removeCallbacks(this.unMuteAction);
            this.unMuteAction = null;
        }
        AwesomeSDK.CrashlyticsLog(2, "RRRECO:", "mute");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // If the music stream is already muted, savedStreamMuted stays
        // false, so a later unmute leaves a mute it did not cause in place.
        if (audioManager.isStreamMute(AudioManager.STREAM_MUSIC)) {
            return;
        }
        // Recorded before the volume change so that the unmute runnable knows it has a mute to
        // reverse.
        this.savedStreamMuted = true;
        // The flags value 0 shows no volume UI.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
    }

    // Restores the music stream volume, optionally after a delay
    private void unmute(boolean isImportantUnmute) {
        // Replacing the runnable rather than adding one keeps at most one unmute pending, so
        // repeated calls only push the restore later.
        if (this.unMuteAction != null) {
            this.handler.removeCallbacks(this.unMuteAction);
            this.unMuteAction = null;
        }
        this.unMuteAction = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                AwesomeSDK.CrashlyticsLog(2, "RRRECO:", "unmute");
                AudioManager audioManager = (AudioManager) CharlieActivity.this.getSystemService(Context.AUDIO_SERVICE);
                // The flag makes the restore do nothing when mute returned early on an already
                // muted stream; clearing it makes a second run harmless.
                if (CharlieActivity.this.savedStreamMuted) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                    CharlieActivity.this.savedStreamMuted = false;
                }
            }
        };
        // With true, the stream stays silent for 1500 ms after the call; with false the runnable
        // is still posted and runs on the handler's next turn, not at once. Every call shown here
        // passes true.
        this.handler.postDelayed(this.unMuteAction, isImportantUnmute ? 1500L : 0L);
    }

    /**
     * The JSONObject parameter is never read; calls made inside this class pass null.
     */
    public void startRecognition(JSONObject v) {
        try {
            this.isRecognitionRunning = true;
            AwesomeSDK.CrashlyticsLog(2, "RRRECO:", "startRecognition");
            // The old recognizer's listener is detached before destroy, so any late callbacks from
            // it no longer reach this activity and start another loop.
            if (this.speech != null) {
                this.speech.setRecognitionListener(null);
                this.speech.destroy();
                this.speech = null;
            }
            this.speech = SpeechRecognizer.createSpeechRecognizer(this);
            this.recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            this.recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
            this.recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
            this.recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            // Only the top hypothesis is requested, which matches onResults reading element 0.
            this.recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            // Partial results are requested, but onPartialResults only logs them.
            this.recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            this.speech.setRecognitionListener(this);
            // Muted just before startListening; onReadyForSpeech later schedules the matching
            // unmute.
            mute();
            this.speech.startListening(this.recognizerIntent);
        } catch (Exception ex) {
            AwesomeSDK.CrashlyticsLog(6, "Charlie", "" + ex.getLocalizedMessage());
        }
    }

    /**
     * Tears down the recognizer. The mute followed by a delayed unmute keeps the music stream
     * silent for 1.5 s across destroy.
     */
    public void stopRecognition(JSONObject v) {
        try {
            this.isRecognitionRunning = false;
            // With no recognizer, it returns before muting, so a repeated stop changes only the
            // flag.
            if (this.speech == null) {
                return;
            }
            AwesomeSDK.CrashlyticsLog(2, "RRRECO:", "stopRecognition");
            mute();
            this.speech.setRecognitionListener(null);
            this.speech.destroy();
            this.speech = null;
            unmute(true);
        } catch (Exception ex) {
            AwesomeSDK.CrashlyticsLog(6, "Charlie", "" + ex.getLocalizedMessage());
        }
    }

    /**
     * Behaves the same as stopRecognition, which clears the same flag itself.
     */
    public void cancelRecognition(JSONObject v) {
        AwesomeSDK.CrashlyticsLog(2, "RRRECO:", "cancelRecognition");
        this.isRecognitionRunning = false;
        stopRecognition(null);
    }

    @Override // android.speech.RecognitionListener
    public void onBeginningOfSpeech() {
        AwesomeSDK.CrashlyticsLog(2, "RRRECO:", "onBeginningOfSpeech");
    }

    @Override // android.speech.RecognitionListener
    public void onBufferReceived(byte[] buffer) {
        AwesomeSDK.CrashlyticsLog(2, "RRRECO:", "onBufferReceived: " + buffer);
    }

    @Override // android.speech.RecognitionListener
    public void onEndOfSpeech() {
        AwesomeSDK.CrashlyticsLog(2, "RRRECO:", "onEndOfSpeech");
        // Mutes again once speech ends. The stream stays silent until onResults, or onError
        // through the next start, schedules an unmute.
        mute();
    }

    @Override // android.speech.RecognitionListener
    public void onError(int error) {
        // The 0 passed from onResults matches no SpeechRecognizer constant, so getErrorText logs
        // it with the default text.
        AwesomeSDK.CrashlyticsLog(2, "RRRECO:", "error - " + getErrorText(error));
        this.isRecognitionRunning = false;
        // Any error, including the 0 sent from onResults, starts a fresh recognizer. Listening
        // therefore continues until stopRecognition or cancelRecognition, except that a busy
        // service or a missing permission would fail again at once, so listening stops there.
        if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY || error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            // stopRecognition also destroys the recognizer and schedules the delayed unmute.
            stopRecognition(null);
        } else {
            startRecognition(null);
        }
    }

    @Override // android.speech.RecognitionListener
    public void onEvent(int eventType, Bundle params) {
        AwesomeSDK.CrashlyticsLog(2, "RRRECO:", "onEvent");
    }

    @Override // android.speech.RecognitionListener
    public void onPartialResults(Bundle partialResults) {
        AwesomeSDK.CrashlyticsLog(2, "RRRECO:", "onPartialResults");
    }

    @Override // android.speech.RecognitionListener
    public void onReadyForSpeech(Bundle params) {
        // Tells native code the microphone is live; in this class "stopRecording" is sent only
        // from onResults.
        AndroidNDKHelper.SendMessageWithParameters("startRecording", null);
        AwesomeSDK.CrashlyticsLog(2, "RRRECO:", "onReadyForSpeech");
        // Unmutes 1.5 s after the recognizer reports it is ready, reversing the mute made in
        // startRecognition.
        unmute(true);
    }

    @Override // android.speech.RecognitionListener
    public void onResults(Bundle result) {
        unmute(true);
        AwesomeSDK.CrashlyticsLog(2, "RRRECO:", "onResults");
        // Example: for the list ["play music"], text is "play music" and native code receives
        // {"message":"play music"} as "resultFromWit".
        ArrayList<String> matches = result.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches == null || matches.isEmpty()) {
            // A missing or empty result list is treated as an error, so recognition restarts.
            onError(0);
            return;
        }
        String text = matches.get(0);
        JSONObject v = new JSONObject();
        try {
            v.put("message", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No new recognizer is started here, so listening stops after one recognized phrase.
        // onPause will not restart it, because the flag is false.
        this.isRecognitionRunning = false;
        AndroidNDKHelper.SendMessageWithParameters("stopRecording", null);
        AndroidNDKHelper.SendMessageWithParameters("resultFromWit", v);
    }

    @Override // android.speech.RecognitionListener
    public void onRmsChanged(float rmsdB) {
    }

    /**
     * True only while RECORD_AUDIO is currently granted.
     */
    boolean getMicStatus() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Compares the live permission with the boolean stored under "micStatus" through
     * Cocos2dxHelper (default false). It sends "recieveMicStatus" only when they differ, so a
     * change made in system settings reaches native code on the next onResume.
     */
    public void checkMicPermission() {
        boolean status = getMicStatus();
        if (Cocos2dxHelper.getBoolForKey("micStatus", false) != status) {
            JSONObject v = new JSONObject();
            try {
                v.put("status", getMicStatus());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AndroidNDKHelper.SendMessageWithParameters("recieveMicStatus", v);
        }
    }

    /**
     * The answer arrives later in onRequestPermissionsResult; v is not read.
     */
    public void requestMicPermission(JSONObject v) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_PERMISSION_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored here and are not passed to super.
        if (requestCode == RECORD_PERMISSION_CODE) {
            JSONObject v = new JSONObject();
            try {
                // An empty grantResults array, as when the request is interrupted, is reported as
                // false.
                v.put("status", grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AndroidNDKHelper.SendMessageWithParameters("recieveMicStatus", v);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // MultiDex is installed once the base context is attached, before onCreate, so classes in
        // secondary dex files can load.
        MultiDex.install(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failed lookup of the app's own package becomes a RuntimeException that ends onCreate.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            this.mVersionName = packageInfo.versionName;
            this.mVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            throw new RuntimeException("Unable to get package information", ex);
        }
        // FLAG_DEBUGGABLE reflects the manifest's debuggable setting, so mIsDebug is true for
        // debuggable builds.
        this.mIsDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        this.mPackageName = getPackageName();
        Log.d("CharlieActivity", "Version Name: " + mVersionName);
        Log.d("CharlieActivity", "Version Code: " + mVersionCode);
        Log.d("CharlieActivity", "Package Name: " + mPackageName);
        Log.d("CharlieActivity", "Is Debug: " + mIsDebug);
        this.awesomeSDK = new AwesomeSDK();
        this.awesomeSDK.init(this, this.mPackageName, this.mVersionName, this.mVersionCode);
        this.awesomeSDK.initBilling(this, "", this.awesomeSDK.getMetaData("sku_no_ads"), "");
        this.awesomeSDK.prepareConsent(false);
        // Registered last, after awesomeSDK exists, because nativeMethod and the other handlers
        // use it as soon as messages arrive.
        AndroidNDKHelper.SetNDKReceiver(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // awesomeSDK is created in onCreate, which runs before the window is attached, so it is
        // non-null here.
        this.awesomeSDK.setDeviceParams(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // AwesomeSDK gets the first look at every activity result; only results it does not handle
        // go to super.
        if (!this.awesomeSDK.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.awesomeSDK.onResume();
        AwesomeSDK.CrashlyticsLog(2, "Charlie", "onResume");
        // Restarts recognition that onPause stopped. The flag is cleared first, so a later resume
        // does not restart it again.
        if (this.isRecognitionShouldResume) {
            this.isRecognitionShouldResume = false;
            startRecognition(null);
        }
        checkMicPermission();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a running recognition is marked for resume; stopRecognition then destroys the
        // recognizer while the activity is paused.
        if (this.isRecognitionRunning) {
            this.isRecognitionShouldResume = true;
            stopRecognition(null);
        }
        AwesomeSDK.CrashlyticsLog(2, "Charlie", "onPause");
        this.awesomeSDK.onResume();
    }

    public void nativeMethod(JSONObject object) {
        // Null messages are ignored.
        if (object == null) {
            return;
        }
        try {
            // getString throws JSONException when "action" is missing; the outer catch prints the
            // stack trace and the message is dropped.
            String action = object.getString("action");
            AwesomeSDK.CrashlyticsLog(2, "AWESOME", "Message from C++: " + action);
            // "fixButtons" is answered here with a "fixButtonsNow" reply that holds fixed 1 and 0
            // flags plus the ad state from AwesomeSDK; it is not forwarded.
            if (action.equals("fixButtons")) {
                JSONObject result = new JSONObject();
                try {
                    result.put("hasRemovedAds", !this.awesomeSDK.isNoAdsVersion());
                    result.put("isMoreAppsEnabled", 1);
                    result.put("isOffline", 0);
                    result.put("canRate", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AndroidNDKHelper.SendMessageWithParameters("fixButtonsNow", result);
            } else if (action.equals("initAwesomeSDK")) {
                // "initAwesomeSDK" first sends "setInitData" to native code, then forwards the
                // message to AwesomeSDK like every other action.
                requestInitData(null);
                this.awesomeSDK.nativeMethod(object);
            } else {
                this.awesomeSDK.nativeMethod(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProductPurchased(String sku) {
        AndroidNDKHelper.SendMessageWithParameters("adsRemoved", null);
    }

    @Override
    public void onRewardReceived() {
        AndroidNDKHelper.SendMessageWithParameters("adWatched", null);
    }

    public void finishInit(JSONObject object) {
    }

    /**
     * Sends native code the IAP price, the mic permission, whether speech recognition is
     * available, a platformVersion chosen only by that availability, fixed flags and the SDK name.
     * nativeMethod calls it for "initAwesomeSDK"; object is not read.
     */
    public void requestInitData(JSONObject object) {
        JSONObject initData = new JSONObject();
        try {
            initData.put("price", this.awesomeSDK.getIapPrice());
            initData.put("isMoreAppsEnabled", 1);
            initData.put("isCanRate", 0);
            initData.put("micStatus", getMicStatus());
            initData.put("speechStatus", SpeechRecognizer.isRecognitionAvailable(this));
            initData.put("platformVersion", SpeechRecognizer.isRecognitionAvailable(this) ? 256 : 8);
            initData.put("name", this.awesomeSDK.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AwesomeSDK.CrashlyticsLog(4, "REC", "### " + initData.toString());
        AndroidNDKHelper.SendMessageWithParameters("setInitData", initData);
    }

    @Override
    public int getDefaultBannersGravity() {
        // Places banners centred along the bottom edge.
        return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }

    private void shareText(String text, String subject, Uri uri, String url) {
        Intent intent = new Intent("android.intent.action.SEND");
        if (url != null) {
            text = text + "\n\n" + url;
        }
        if (uri != null) {
            intent.putExtra("android.intent.extra.STREAM", uri);
        }
        if (subject != null) {
            intent.putExtra("android.intent.extra.SUBJECT", subject);
        }
        intent.putExtra("android.intent.extra.TEXT", text);
        if (uri != null) {
            intent.setType("image/*");
        } else {
            intent.setType("text/plain");
        }
        startActivity(Intent.createChooser(intent, "Share"));
    }

    /**
     * Maps SpeechRecognizer error codes to log text; any other code, including 0, returns the
     * generic retry message.
     */
    public static String getErrorText(int errorCode) {
        switch (errorCode) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "Network timeout";
            case SpeechRecognizer.ERROR_NETWORK:
                return "Network error";
            case SpeechRecognizer.ERROR_AUDIO:
                return "Audio recording error";
            case SpeechRecognizer.ERROR_SERVER:
                return "error from server";
            case SpeechRecognizer.ERROR_CLIENT:
                return "Client side error";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "No speech input";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "No match";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "RecognitionService busy";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "Insufficient permissions";
            default:
                return "Didn't understand, please try again.";
        }
    }
}
