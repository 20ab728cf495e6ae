/*
 * Drives BGService's component jobs end to end. Each test serves a jar or a patch from the local
 * update server, sends an ACTION_GAMEVERCHK intent describing it, and waits for the stop
 * broadcast. It then checks the files, notifications, broadcasts and server statistics the job
 * left behind. Payloads are byte patterns from DownloadJobsTest.bytes or small zips, with digests
 * from GameUtil.computeFileMd5. The patch tests need a bsdiff executable on the path.
 */
package com.galtenor.open;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class ComponentJobsTest extends ServiceTestBase {
    static final String JAR_DIR = DATA + "game_res/3rd/jar/";
    /**
     * The tests here see this action at the end of every component job, after a success and after
     * an error alike, so they wait on it before checking files.
     */
    static final String STOP = "com.galtenor.open.action.downloadcomponent.stop";
    /**
     * Unlike STOP, this action starts with the package name, and its error extra holds a message
     * from the app's string resources.
     */
    static final String ERROR = PKG + "com.galtenor.open.downloadcomponent.error";

    Intent component(String gameId, String lib, String url, String dmd5) {
        Intent intent = new Intent(BGService.ACTION_GAMEVERCHK);
        intent.putExtra("gameid", gameId);
        intent.putExtra("gamelib", lib);
        intent.putExtra("gamename", "Game " + gameId);
        intent.putExtra("urlpath", url);
        // The job downloads into this .tmp path; a finished job leaves lib.jar in the same folder
        // and the .tmp file gone.
        intent.putExtra("savePath", JAR_DIR + lib + ".jar.tmp");
        intent.putExtra("dmd5", dmd5);
        intent.putExtra("version", "2");
        return intent;
    }

    String md5(byte[] content) {
        // computeFileMd5 takes a path, so the bytes go to a scratch file in the served folder. The
        // finally block removes it even when hashing fails, and any exception becomes an
        // AssertionError.
        File file = new File(served, "md5.tmp");
        try {
            Files.write(file.toPath(), content);
            return GameUtil.getIntance().computeFileMd5(file.getPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            file.delete();
        }
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void componentIsDownloadedCheckedAndInstalled() throws Exception {
        byte[] content = DownloadJobsTest.bytes(40000, 3);
        serve("lib1.jar", content);
        send(component("g1", "lib1", base + "lib1.jar", md5(content)));
        awaitBroadcast(STOP);
        assertArrayEquals(content, Files.readAllBytes(new File(JAR_DIR + "lib1.jar").toPath()));
        assertFalse(new File(JAR_DIR + "lib1.jar.tmp").exists());
        for (int progress : new int[] {95, 100}) {
            // The default of -9 never matches, so intents without a progress extra are skipped;
            // both the 95 step and the final 100 must have been broadcast.
            assertTrue(broadcasts().stream().anyMatch(i -> i.getIntExtra("progress", -9) == progress));
        }
        // The progress notification, id 99, has been removed, while id 98 shows the app's
        // downloaded status string.
        assertNull(shadowOf(notifications()).getNotification(99));
        assertEquals(app.getString(app.getResources().getIdentifier("lebian_dl_status_downloaded", "string", PKG)),
                shadowOf(shadowOf(notifications()).getNotification(98)).getContentText());
        String stats = statistics.toString();
        // The server prints statistics reports to the statistics stream. The job must have
        // reported actions 1, 3 and 2 and channel id 1001; the trailing space keeps action=1 from
        // matching action=10.
        for (String action : new String[] {"action=1 ", "action=3 ", "action=2 "}) {
            assertTrue(stats, stats.contains(action));
        }
        assertTrue(stats, stats.contains("\"chid\":\"1001\""));
    }

    static byte[] zip(String... namesAndContents) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(bytes)) {
            // Arguments alternate entry name and UTF-8 text, so an odd count fails with an index
            // out of bounds on the last name.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new java.util.zip.ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void installedComponentGetsTheHostsChannelAndItsNativeLibraries() throws Exception {
        File host = serve("host.apk", zip("META-INF/BDPChannel.xml", "<channel>77</channel>", "classes.dex", "host"));
        // Sets the host app's source path to the served host zip, whose channel file is the one
        // the test then expects inside the installed jar.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).applicationInfo.sourceDir = host.getPath();
        // Only the first supported ABI of the device is expected to be extracted; the lib/other
        // entry matches no ABI folder and must stay packed.
        String abi = android.os.Build.SUPPORTED_ABIS[0];
        byte[] content = zip("classes.dex", "plugin", "lib/" + abi + "/libgame.so", "native", "lib/other/libx.so", "x");
        serve("lib3.jar", content);
        send(component("g3", "lib3", base + "lib3.jar", md5(content)));
        awaitBroadcast(STOP);
        try (java.util.zip.ZipFile jar = new java.util.zip.ZipFile(JAR_DIR + "lib3.jar")) {
            // The installed jar has gained the host's META-INF/BDPChannel.xml and still holds its
            // own classes.dex.
            assertEquals("<channel>77</channel>", new String(jar.getInputStream(jar.getEntry("META-INF/BDPChannel.xml"))
                    .readAllBytes(), "UTF-8"));
            assertNotNull(jar.getEntry("classes.dex"));
        }
        // The library for the first ABI is copied flat into gameplugins/lib3/lib, while the one
        // under lib/other is not.
        assertEquals("native", new String(Files.readAllBytes(new File(DATA + "gameplugins/lib3/lib/libgame.so").toPath())));
        assertFalse(new File(DATA + "gameplugins/lib3/lib/libx.so").exists());
    }

    @Test
    public void wrongDownloadMd5IsAnErrorAndDeletesTheFile() throws Exception {
        serve("lib2.jar", DownloadJobsTest.bytes(3000, 4));
        // This dmd5 differs from the digest of the served bytes, so the job must fail its digest
        // check.
        send(component("g2", "lib2", base + "lib2.jar", "0123456789abcdef0123456789abcdef"));
        Intent error = awaitBroadcast(ERROR);
        assertEquals(app.getString(app.getResources().getIdentifier("lebian_MD5_mismatch", "string", PKG)),
                error.getStringExtra("error"));
        // STOP still follows the error, and both the partial and the final file are deleted.
        awaitBroadcast(STOP);
        assertFalse(new File(JAR_DIR + "lib2.jar.tmp").exists());
        assertFalse(new File(JAR_DIR + "lib2.jar").exists());
    }

    @Test
    public void noDownloadOnAMobileNetworkIsAnErrorAndSavesTheNetworkType() throws Exception {
        setNetwork(android.net.ConnectivityManager.TYPE_MOBILE);
        // With external storage removed, userinfo.cfg is expected under the internal game_res
        // folder, where saveDeviceInfo writes it first.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
        service.componentService.saveDeviceInfo(); // as the update check does before
        serve("lib7.jar", DownloadJobsTest.bytes(3000, 4));
        send(component("g7", "lib7", base + "lib7.jar", null));
        Intent error = awaitBroadcast(ERROR);
        assertEquals(app.getString(app.getResources().getIdentifier("lebian_Download_Error", "string", PKG)),
                error.getStringExtra("error"));
        assertFalse(new File(JAR_DIR + "lib7.jar.tmp").exists());
        String info = new String(Files.readAllBytes(new File(DATA + "game_res/userinfo.cfg").toPath()), "UTF-8");
        // The refused job rewrites the info element with downloadstatus 2.
        assertTrue(info, info.contains("<info downloadstatus=\"2\"/>"));
    }

    /** Makes a bsdiff 4 patch with Debian's bsdiff. */
    File patch(byte[] from, byte[] to, String name) throws Exception {
        // bsdiff works on files, so both inputs are written into the served folder first; a
        // non-zero exit fails the test.
        File old = serve("old.bin", from);
        File target = serve("new.bin", to);
        File patch = new File(served, name);
        assertEquals(0, new ProcessBuilder("bsdiff", old.getPath(), target.getPath(), patch.getPath()).start().waitFor());
        return patch;
    }

    Intent patchIntent(String lib, File patch, byte[] from, byte[] to) throws Exception {
        // For a patch job, dmd5 is the digest of the patch file itself, while omd5 and nmd5 are
        // the digests of the jar before and after patching. The game id is g4 whatever lib is
        // passed.
        Intent intent = component("g4", lib, base + patch.getName(), md5(Files.readAllBytes(patch.toPath())));
        intent.putExtra("patch", true);
        intent.putExtra("omd5", md5(from));
        intent.putExtra("nmd5", md5(to));
        return intent;
    }

    @Test
    public void patchIsAppliedToTheOldJar() throws Exception {
        byte[] from = DownloadJobsTest.bytes(30000, 5);
        // copyOf pads the array with zeros from 30000 to 32000 bytes, and byte 100 is also
        // changed, so the patch both grows the jar and edits it.
        byte[] to = java.util.Arrays.copyOf(from, 32000);
        to[100] = 42;
        new File(JAR_DIR).mkdirs();
        Files.write(new File(JAR_DIR + "lib4.jar").toPath(), from);
        send(patchIntent("lib4", patch(from, to, "lib4.patch"), from, to));
        awaitBroadcast(STOP);
        assertArrayEquals(to, Files.readAllBytes(new File(JAR_DIR + "lib4.jar").toPath()));
        // No lib4_new.jar or .tmp file is left beside the patched jar.
        assertFalse(new File(JAR_DIR + "lib4_new.jar").exists());
        assertFalse(new File(JAR_DIR + "lib4.jar.tmp").exists());
    }

    @Test
    public void patchForAnotherOldFileIsRefused() throws Exception {
        byte[] from = DownloadJobsTest.bytes(30000, 5);
        byte[] other = DownloadJobsTest.bytes(30000, 6);
        byte[] to = DownloadJobsTest.bytes(31000, 8);
        new File(JAR_DIR).mkdirs();
        // The jar on disk is other, whose digest differs from omd5, so the job must refuse the
        // patch and leave the jar unchanged.
        Files.write(new File(JAR_DIR + "lib5.jar").toPath(), other);
        send(patchIntent("lib5", patch(from, to, "lib5.patch"), from, to));
        Intent error = awaitBroadcast(ERROR);
        assertEquals(app.getString(app.getResources().getIdentifier("lebian_MD5_of_original_file_mismatch", "string",
                PKG)), error.getStringExtra("error"));
        assertArrayEquals(other, Files.readAllBytes(new File(JAR_DIR + "lib5.jar").toPath()));
    }

    /** Starts a large download and stops it from its notification once it is under way. */
    void stopFromNotification(int notificationDownload) throws Exception {
        // 8 << 20 is 8 MiB, so the job is expected to still be running when progress passes 1 and
        // the stop is sent.
        byte[] content = DownloadJobsTest.bytes(8 << 20, 9);
        serve("big.jar", content);
        Intent intent = component("g6", "big", base + "big.jar", md5(content));
        send(intent);
        awaitBroadcast(i -> i.getIntExtra("progress", 0) > 1);
        // The stop intent keeps all the original extras and adds the cancel flag; the tests below
        // pass 2 to pause and 3 to cancel.
        Intent stop = new Intent(intent);
        stop.putExtra("canceldownloading", true);
        stop.putExtra("notificationdownload", notificationDownload);
        send(stop);
        awaitBroadcast(STOP);
        awaitBroadcast(i -> i.getIntExtra("progress", 0) == -2);
        // paused: the notification stays, showing the resume button; cancelled: it is gone
        assertEquals(notificationDownload == 2, shadowOf(notifications()).getNotification(99) != null);
        // In both cases the partial .tmp file remains, shorter than the full content.
        long partial = new File(JAR_DIR + "big.jar.tmp").length();
        assertTrue(partial > 0 && partial < content.length);
        // Clearing the earlier broadcasts makes the next STOP wait match only the second job.
        shadowOf(app).clearBroadcastIntents();
        // a later download runs, resumed from the partial file
        send(component("g6", "big", base + "big.jar", md5(content)));
        awaitBroadcast(STOP);
        assertArrayEquals(content, Files.readAllBytes(new File(JAR_DIR + "big.jar").toPath()));
    }

    @Test
    public void pauseFromTheNotification() throws Exception {
        stopFromNotification(2);
    }

    @Test
    public void cancelFromTheNotification() throws Exception {
        stopFromNotification(3);
    }
}
