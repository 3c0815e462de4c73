// The start (not a test: surefire excludes it): starts the app under Robolectric and plays the JS layer's part.
//
// Run: ./start.sh (builds, then `java ... com.fenrara.app.Start`; `org.junit.runner.JUnitCore com.fenrara.app.Start`
// works too, with JUnit's own lines on stdout). Reads one JSON object per line on stdin, prints one line per input line
// on stdout; EOF ends.
//   {"plugin":"FenraRaDb","method":"getSeasons","data":{"profileId":"p1"}}
//        -> the resolved data as JSON, "REJECTED: <message>", "PENDING" (the call waits for an activity result or a
//           permission answer, see below, or did not settle within fenrara.callTimeoutMs), or "ERROR: <exception>"
//           (bad input line, unknown plugin/method, or the method threw).
// The device's part (each prints the outcome of the call it answered, or "NONE" when no call waits):
//   {"activityResult":{"resultCode":-1,"uri":"content://...","extras":{"k":"v"}}}
//        -> the started activity's answer to the latest call waiting for one (data intent with that uri/extras; no
//           data intent when both are absent). resultCode -1 = RESULT_OK, 0 = RESULT_CANCELED.
//   {"runActivity":{"extras":{"email":"crew@example.com"}}}
//        -> Android runs the latest activity of this app started for a result (the sign-in stand-in's), with these
//           extras added to its intent, and hands its result to the latest call waiting for one.
//   {"grant":["android.permission.ACCESS_FINE_LOCATION"]}  -> the user allows these; answers the latest request.
//   {"deny":true}  -> the user refuses the latest permission request.
//   {"events":true} -> prints the notifyListeners events since the last "events" line as one JSON array.
// System properties: fenrara.callTimeoutMs (default 30000); fenrara.externalStorage (the folder served as the device's
// shared storage, "primary:" in the documents provider); fenrara.driveDir (when set, the Drive server stand-in runs on
// loopback over that folder and drive.root.url points at it). The device has a validated internet connection.
package com.fenrara.app;

import android.content.Intent;
import android.net.Uri;

import com.fenrara.app.stubs.ExternalStorageSetup;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Runs the start with stdout kept for the answers: anything else printed goes to stderr. */
    public static void main(String[] args) {
        System.setOut(System.err);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        // Android's part at process start: the manifest's content providers (Robolectric creates none).
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.fenrara.app.androidx-startup");
        ExternalStorageSetup.register();
        String driveDir = System.getProperty("fenrara.driveDir");
        if (driveDir != null && System.getProperty("drive.root.url") == null) {
            System.setProperty("drive.root.url", new DriveServer(new File(driveDir)).start());
        }
        BridgeTestSupport.validatedNetwork();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BridgeTestSupport device = new BridgeTestSupport(activity);
        device.pump();

        int eventsShown = 0;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) continue;
            String answer;
            try {
                JSONObject input = new JSONObject(line);
                if (input.has("plugin")) {
                    JSONObject data = input.optJSONObject("data");
                    answer = outcome(device.call(input.getString("plugin"), input.getString("method"),
                            data != null ? data.toString() : "{}"));
                } else if (input.has("activityResult")) {
                    JSONObject result = input.getJSONObject("activityResult");
                    answer = outcome(device.activityResult(result.optInt("resultCode", 0), intent(result)));
                } else if (input.has("runActivity")) {
                    Intent extras = intent(input.getJSONObject("runActivity"));
                    answer = outcome(device.runStartedActivity(extras != null ? extras.getExtras() : null));
                } else if (input.has("grant")) {
                    JSONArray list = input.getJSONArray("grant");
                    String[] permissions = new String[list.length()];
                    for (int i = 0; i < permissions.length; i++) permissions[i] = list.getString(i);
                    answer = outcome(device.grant(permissions));
                } else if (input.has("deny")) {
                    answer = outcome(device.deny());
                } else if (input.has("events")) {
                    device.pump();
                    List<JSObject> events = activity.getEvents();
                    answer = new JSONArray(events.subList(eventsShown, events.size())).toString();
                    eventsShown = events.size();
                } else {
                    answer = "ERROR: unknown input " + line;
                }
            } catch (Exception e) {
                answer = "ERROR: " + e;
            }
            out.println(answer);
        }
        out.flush();
    }

    private static String outcome(PluginCall call) {
        return call == null ? "NONE" : call.outcome();
    }

    /** The data intent of an activity result: its "uri" and "extras" (strings, numbers, booleans); null when neither. */
    private static Intent intent(JSONObject result) {
        if (!result.has("uri") && !result.has("extras")) return null;
        Intent data = new Intent();
        if (result.has("uri")) data.setData(Uri.parse(result.optString("uri")));
        JSONObject extras = result.optJSONObject("extras");
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = extras.opt(key);
                if (value instanceof Boolean) data.putExtra(key, (Boolean) value);
                else if (value instanceof Integer) data.putExtra(key, (Integer) value);
                else if (value instanceof Long) data.putExtra(key, (Long) value);
                else if (value instanceof Double) data.putExtra(key, (Double) value);
                else data.putExtra(key, String.valueOf(value));
            }
        }
        return data;
    }
}
