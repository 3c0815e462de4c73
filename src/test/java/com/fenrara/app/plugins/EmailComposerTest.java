/*
 * Drives the EmailComposer plugin through MainActivity's callPlugin under Robolectric and checks
 * the intents it starts. Each test may register fake mail apps on the shadow package manager,
 * writes files into the app files dir, calls composeEmail or viewFile, then takes the started
 * activity from the shadow activity. The assertions pin down three behaviours: with mail apps
 * present, the first resolved app is the chooser's target and the rest become initial intents;
 * attachments given as plain paths or as file URIs both become FileProvider content URIs; with no
 * mail app, the chooser wraps an untargeted send. Setup order matters: FileProvider's cache is
 * cleared and WorkManager is initialised before the activity is built.
 */
package com.fenrara.app.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.fenrara.app.MainActivity;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailComposerTest {

    /**
     * This is the application whose package manager and files dir the plugin uses, so fakes and
     * files set up here are the ones it sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // FileProvider caches its roots per authority for the process; each Robolectric test has a new files dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is reached by reflection, and get(null) reads
        // the static value.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Work enqueued during a test then runs on the calling thread rather than a background
        // pool, so results are in place when the call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // setup() takes the activity through create, start and resume before any plugin call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Registers a fake app that answers ACTION_SENDTO with a mailto: URI. Apps are kept in the
     * order added, which the first test relies on to make org.mail.one the target.
     */
    private void addMailApp(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), info);
    }

    /**
     * Files go under the app files dir, which is the root behind the files/ segment of the
     * expected content URIs.
     */
    private File writeFile(String name, String text) throws Exception {
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Subject and body are fixed. With no attachments passed, the attachments key is an empty
     * array, not absent.
     */
    private PluginCall compose(JSArray to, String... attachments) throws Exception {
        JSObject data = new JSObject();
        data.put("to", to);
        data.put("subject", "Trip report");
        data.put("body", "See attached");
        data.put("attachments", new JSArray(Arrays.asList(attachments)));
        return activity.callPlugin("EmailComposer", "composeEmail", data);
    }

    @Test
    public void composeEmailOffersOnlyMailAppsWithRecipientsAndAttachments() throws Exception {
        addMailApp("org.mail.one");
        addMailApp("org.mail.two");
        File trips = writeFile("trips.csv", "trip,catch");
        File fuel = writeFile("fuel.csv", "litres");

        PluginCall call = compose(new JSArray(Arrays.asList("a@x.org", "b@x.org")),
                trips.getPath(), Uri.fromFile(fuel).toString());

        // An exact string match also proves that no other keys are returned.
        assertEquals("{\"launched\":true}", call.outcome());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real send intent sits in EXTRA_INTENT. It uses SEND_MULTIPLE because two attachments
        // were given.
        Intent main = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.mail.one", main.getPackage());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, main.getAction());
        assertArrayEquals(new String[] {"a@x.org", "b@x.org"}, main.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Trip report", main.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See attached", main.getStringExtra(Intent.EXTRA_TEXT));
        // Without this grant the mail app could not open the content URIs.
        assertTrue((main.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Every mail app after the first is offered here. With two apps registered, exactly one is
        // expected.
        Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, extra.length);
        assertEquals("org.mail.two", ((Intent) extra[0]).getPackage());

        // The plain path of trips.csv and the file URI of fuel.csv both come out under the same
        // authority, in the order given.
        ArrayList<Uri> streams = main.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.parse("content://com.fenrara.app.fileprovider/files/trips.csv"),
                Uri.parse("content://com.fenrara.app.fileprovider/files/fuel.csv")), streams);
        // The provider is created from its resolved entry, with meta-data included, before the
        // resolver can open its URIs.
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
                .resolveContentProvider("com.fenrara.app.fileprovider", PackageManager.GET_META_DATA));
        // Reading the second stream back shows that the URI really maps to fuel.csv's bytes.
        try (InputStream in = app.getContentResolver().openInputStream(streams.get(1))) {
            assertEquals("litres", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void composeEmailFallsBackToPlainChooserAndNeedsRecipients() throws Exception {
        File trips = writeFile("trips.csv", "trip,catch");

        // No addMailApp call in this test, so nothing answers the mailto query.
        assertTrue(compose(new JSArray(Arrays.asList("a@x.org")), trips.getPath()).isResolved());
        Intent main = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With no mail app, the inner intent has no target package. One attachment gives
        // ACTION_SEND with a single EXTRA_STREAM rather than a list.
        assertNull(main.getPackage());
        assertEquals(Intent.ACTION_SEND, main.getAction());
        assertEquals(Uri.parse("content://com.fenrara.app.fileprovider/files/trips.csv"), main.getParcelableExtra(Intent.EXTRA_STREAM));

        // An empty recipient list rejects the call and starts no activity.
        assertEquals("No recipients provided", compose(new JSArray()).getErrorMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void viewFileOpensTheFileAsPdfUnlessTypeGiven() throws Exception {
        File report = writeFile("report.pdf", "%PDF");

        // A plain path with no mimeType is shared through the FileProvider and typed as PDF by
        // default.
        assertEquals("{\"opened\":true}", activity.callPlugin("EmailComposer", "viewFile",
                new JSObject().put("uri", report.getPath())).outcome());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://com.fenrara.app.fileprovider/files/report.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());

        // A content URI is passed through unchanged, and the given mimeType replaces the default.
        activity.callPlugin("EmailComposer", "viewFile", new JSObject().put("uri", "content://docs/1").put("mimeType", "text/csv"));
        view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("content://docs/1"), view.getData());
        assertEquals("text/csv", view.getType());

        assertEquals("No file uri provided", activity.callPlugin("EmailComposer", "viewFile", new JSObject()).getErrorMessage());
    }
}
