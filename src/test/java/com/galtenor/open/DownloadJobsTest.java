/*
 * Checks BGService's plain download jobs, sent as ACTION_DOWNLOAD intents: an apk fetched whole or
 * resumed, a server that ignores ranges, an unreachable address, and shell zips that are unpacked
 * only when their MD5 matches. Results are read from broadcasts, shared preferences, file contents
 * and POSIX permissions. The static bytes helper also supplies payloads to the other test classes.
 */
package com.galtenor.open;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galtenor.kxqp.sdk.GameSdk;

import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

public class DownloadJobsTest extends ServiceTestBase {

    /**
     * Byte i is (i*31 + seed) mod 256; for seed 3, index 1 holds 34. Two seeds that are less than
     * 256 apart give arrays that differ at every index.
     */
    static byte[] bytes(int size, int seed) {
        byte[] content = new byte[size];
        for (int i = 0; i < size; i++) {
            content[i] = (byte) (i * 31 + seed);
        }
        return content;
    }

    Intent download(String url, String dir, String name, String type) {
        Intent intent = new Intent(BGService.ACTION_DOWNLOAD);
        intent.putExtra("urlpath", url);
        intent.putExtra("filename", name);
        intent.putExtra("filepath", dir);
        // The md5 extra is set to "x"; the shell test replaces it with the zip's real digest.
        intent.putExtra("md5", "x");
        // For a shell download this version ends up in the shellversion file.
        intent.putExtra("version", "3");
        intent.putExtra("type", type);
        return intent;
    }

    @Test
    public void apkDownloadArrivesWholeAndResumes() throws Exception {
        byte[] content = bytes(50000, 1);
        serve("game.apk", content);
        File dir = new File(DATA + "apk");
        dir.mkdirs();
        // a partly downloaded file is resumed with a Range request
        Files.write(new File(dir, "game.apk").toPath(), java.util.Arrays.copyOf(content, 20000));
        send(download(base + "game.apk", dir.getPath(), "game.apk", "apk"));
        Intent finished = awaitBroadcast("com.galtenor.open.download.finished");
        assertEquals("game.apk", finished.getStringExtra("filename"));
        assertArrayEquals(content, Files.readAllBytes(new File(dir, "game.apk").toPath()));
        assertTrue(broadcasts().stream().anyMatch(i -> "com.galtenor.open.download.progress".equals(i.getAction())));
        // The apk job records its end in the excl_lb_kxqp preferences.
        assertEquals("finished", app.getSharedPreferences("excl_lb_kxqp", 0).getString("apkDownloadStatusOpen", null));
        // the file's chmod runs in a process of its own: once it has, neither file nor folder is world-writable
        java.nio.file.Path file = new File(dir, "game.apk").toPath();
        // Waits up to 100 rounds of 50 ms for the owner execute bit, which the test takes as the
        // sign that chmod has run.
        for (int i = 0; i < 100 && !Files.getPosixFilePermissions(file).contains(PosixFilePermission.OWNER_EXECUTE); i++) {
            Thread.sleep(50);
        }
        assertFalse(Files.getPosixFilePermissions(file).contains(PosixFilePermission.OTHERS_WRITE));
        assertFalse(Files.getPosixFilePermissions(dir.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void partlyDownloadedApkStartsOverWhenTheServerIgnoresTheRange() throws Exception {
        byte[] content = bytes(30000, 2);
        // Port 0 lets the system pick a free port; this handler sends status 200 and the whole
        // body whatever range is asked for.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, content.length);
            exchange.getResponseBody().write(content);
            exchange.close();
        });
        plain.start();
        try {
            File dir = new File(DATA + "apk");
            dir.mkdirs();
            Files.write(new File(dir, "game.apk").toPath(), java.util.Arrays.copyOf(content, 10000));
            send(download("http://127.0.0.1:" + plain.getAddress().getPort() + "/game.apk", dir.getPath(), "game.apk", "apk"));
            // Skips progress broadcasts and takes the first other one, which must be finished and
            // not an error.
            Intent end = awaitBroadcast(i -> !"com.galtenor.open.download.progress".equals(i.getAction()));
            assertEquals("com.galtenor.open.download.finished", end.getAction());
            // The file holds exactly the 30000 served bytes, not the old 10000 with the body
            // appended.
            assertArrayEquals(content, Files.readAllBytes(new File(dir, "game.apk").toPath()));
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void unreachableUrlGivesTheDownloadFailedError() throws Exception {
        // Binding port 0 and closing the socket at once gives a port with nothing listening, so
        // the connection is refused.
        java.net.ServerSocket socket = new java.net.ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        send(download("http://127.0.0.1:" + closedPort + "/game.apk", DATA + "apk", "game.apk", "apk"));
        Intent error = awaitBroadcast("com.galtenor.open.download.error");
        assertEquals(app.getString(app.getResources().getIdentifier("lebian_ds_error_dload_failed", "string", PKG)),
                error.getStringExtra("error"));
    }

    File serveShell() throws Exception {
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new java.util.zip.ZipEntry("libshell.so"));
            out.write(bytes(2000, 7));
        }
        return serve("shell.zip", zip.toByteArray());
    }

    @Test
    public void shellZipIsUnpackedAndItsVersionSaved() throws Exception {
        File zip = serveShell();
        assertFalse(GameSdk.sdkExists(app));
        Intent intent = download(base + "shell.zip", DATA + "shell", "shell.zip", "shell");
        // The real digest of the served zip lets the shell job pass its check.
        intent.putExtra("md5", GameUtil.getIntance().computeFileMd5(zip.getPath()));
        send(intent);
        // Polls up to 200 rounds of 50 ms for the job to set updating in excl_lb_shell.
        for (int i = 0; i < 200 && !app.getSharedPreferences("excl_lb_shell", 0).getBoolean("updating", false); i++) {
            Thread.sleep(50);
        }
        assertTrue(app.getSharedPreferences("excl_lb_shell", 0).getBoolean("updating", false));
        assertArrayEquals(bytes(2000, 7), Files.readAllBytes(new File(DATA + ".platformcache/libshell.so").toPath()));
        // shellversion holds the intent's version "3", and sdkExists is true once libshell.so is
        // in .platformcache.
        assertEquals("3", new String(Files.readAllBytes(new File(DATA + ".platformcache/shellversion").toPath())));
        assertTrue(GameSdk.sdkExists(app));
    }

    @Test
    public void shellZipWithAnotherMd5IsDeletedAndNotUnpacked() throws Exception {
        serveShell();
        send(download(base + "shell.zip", DATA + "shell", "shell.zip", "shell"));
        // once the service thread has handed the request on, the download runs until it leaves the map
        CountDownLatch handled = new CountDownLatch(1);
        // The handler runs messages in order, so this countDown running shows that the earlier
        // send has been handled.
        service.handler.post(handled::countDown);
        assertTrue(handled.await(5, TimeUnit.SECONDS));
        // Then waits up to 200 rounds of 50 ms for shell.zip to leave downloadMap.
        for (int i = 0; i < 200 && DownloadDispatcher.downloadMap.containsKey("shell.zip"); i++) {
            Thread.sleep(50);
        }
        // After the failed digest check there is no .dload file, nothing is unpacked and updating
        // stays unset.
        assertFalse(new File(DATA + "shell/shell.zip.dload").exists());
        assertFalse(new File(DATA + ".platformcache/libshell.so").exists());
        assertFalse(app.getSharedPreferences("excl_lb_shell", 0).getBoolean("updating", false));
    }
}
