/*
 * Runs the activity as an interactive game: each line from standard input becomes either a native
 * call or a device event. After each line the main looper idles 1500ms, and then every message
 * sent to native is printed and cleared from the shared static list. A heard line plays the latest
 * recognizer's ready and results events with the rest of the line as the single match, so a
 * startRecognition call must come first. The allow and deny lines answer the last permission
 * request, so a requestMicPermission call must come first.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.easyndk.classes.AndroidNDKHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * The start, not a test: launches CharlieActivity under Robolectric and plays the native game from
 * standard input. Each line is a native call {@code method {json}}, or what the device gives:
 * {@code heard <words>}, {@code allow}, {@code deny}. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class CharlieStart {
    @Test
    public void play() throws Exception {
        // Log output goes straight to standard output as it is written.
        ShadowLog.stream = System.out;
        CharlieActivity activity = Robolectric.buildActivity(CharlieActivity.class).setup().get();
        // Prints the messages sent during launch before any input is read.
        printSentToNative();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // Splits the line into its first word and the rest, e.g. nativeMethod {"action":
            // "fixButtons"} gives nativeMethod and the JSON; a blank line leaves only an empty
            // first word, which is skipped but still idles and prints.
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1].trim() : "";
            if (words[0].equals("heard")) {
                ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
                recognizer.triggerOnReadyForSpeech(new Bundle());
                Bundle results = new Bundle();
                results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(rest)));
                recognizer.triggerOnResults(results);
            } else if (words[0].equals("allow") || words[0].equals("deny")) {
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                boolean allow = words[0].equals("allow");
                if (allow) {
                    // The grant is recorded before the result callback, so a later permission
                    // check on resume sees it.
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {allow ? 0 : -1});
            } else if (!words[0].isEmpty()) {
                AndroidNDKHelper.callFromNative(words[0], rest.isEmpty() ? null : new JSONObject(rest));
            }
            // Idling 1500ms lets the delayed stream restore run after each line.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            printSentToNative();
        }
    }

    private static void printSentToNative() {
        for (Map.Entry<String, JSONObject> message : AndroidNDKHelper.sentToNative) {
            System.out.println("to native: " + message.getKey() + (message.getValue() == null ? "" : " " + message.getValue()));
        }
        // Clearing keeps each message from being printed twice.
        AndroidNDKHelper.sentToNative.clear();
    }
}
