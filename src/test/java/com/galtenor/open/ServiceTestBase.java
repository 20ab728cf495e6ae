/*
 * Gives each test a newly created BGService under Robolectric, plus a local UpdateServer on a free
 * port that serves files from a temp folder. Helpers send start intents and wait for broadcasts.
 * startService runs before each test, stores the server address in spare_domain metadata and sets
 * a Wi-Fi network. stopService runs after each test, destroys the service, stops the server and
 * deletes the folders the tests write into.
 */
package com.galtenor.open;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import server.UpdateServer;

/** BGService created as Android does, with the server stand-in on a free port of this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    static final String PKG = "org.cocos2dx.javascript";
    /**
     * The app's internal data folder, from which tests build expected paths.
     */
    static final String DATA = "/data/data/" + PKG + "/";
    Application app;
    BGService service;
    UpdateServer server;
    File served;
    /**
     * Collects whatever the server prints, with autoflush, so tests can search it for statistics
     * reports.
     */
    final ByteArrayOutputStream statistics = new ByteArrayOutputStream();
    String base;

    @Before
    public void startService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        served = Files.createTempDirectory("served").toFile();
        // Port 0 lets the server take a free port, which is then read back to build base.
        server = new UpdateServer(0, served, new PrintStream(statistics, true));
        base = "http://127.0.0.1:" + server.getPort() + "/";
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).applicationInfo.metaData
                .putString("spare_domain", "127.0.0.1:" + server.getPort());
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi is made active before the service is created.
        service = Robolectric.buildService(BGService.class).create().get();
    }

    @After
    public void stopService() {
        service.onDestroy();
        server.stop();
        delete(served);
        // Deleting DATA and the hidden external folder keeps files from one test out of the next.
        delete(new File(DATA));
        delete(new File(Environment.getExternalStorageDirectory(), "." + PKG));
    }

    void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    static void delete(File file) {
        // listFiles returns null for a plain or missing file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    File serve(String name, byte[] content) throws Exception {
        File file = new File(served, name);
        // Parent folders are created, so names containing slashes also work; the returned file
        // gives tests a path for digests or bsdiff.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /** Hands the intent to the service, then every intent the app starts its service with. */
    void send(Intent intent) {
        // Every intent is delivered with flags 0 and start id 1.
        service.onStartCommand(intent, 0, 1);
    }

    void deliverStartedServices() {
        Intent started;
        // Keeps taking intents until the queue is empty, so services started during delivery are
        // delivered as well.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            send(started);
        }
    }

    List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    Intent awaitBroadcast(Predicate<Intent> predicate) throws InterruptedException {
        // Up to 300 rounds 50 ms apart, about 15 s; each round scans an array copy of the
        // broadcasts.
        for (int i = 0; i < 300; i++) {
            for (Intent intent : broadcasts().toArray(new Intent[0])) {
                if (predicate.test(intent)) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        // Reached only on timeout: asserting that null is not null always fails, and the message
        // lists the broadcasts seen.
        assertNotNull("no such broadcast in " + broadcasts(), null);
        return null;
    }

    Intent awaitBroadcast(String action) throws InterruptedException {
        return awaitBroadcast(intent -> action.equals(intent.getAction()));
    }
}
