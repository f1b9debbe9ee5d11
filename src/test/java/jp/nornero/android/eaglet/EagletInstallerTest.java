/*
 * Exercises EagletInstaller on Robolectric's application context. It covers unpacking the content
 * archive from the assets, and replacing the installed files with another archive, including when
 * the archive is empty, the install is cancelled or old files cannot be removed. It also covers
 * how a use limit sets the rights, and authentication against a local stub server that refuses or
 * against no server at all.
 */
package jp.nornero.android.eaglet;

import static jp.nornero.android.gifplayer.TestSurface.finishBackgroundWork;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.nornero.android.alice.io.ZipFolderTest;
import jp.nornero.android.ys.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class EagletInstallerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void preInstallUnpacksTheContentArchiveFromTheAssets() throws Exception {
        EagletInstaller installer = new EagletInstaller(mContext);
        installer.preInstall();

        int entries = 0;
        // Each entry of the asset archive must match its installed file byte for byte, and the
        // archive must hold exactly two entries.
        try (ZipInputStream zin = new ZipInputStream(mContext.getAssets().open("content.zip"))) {
            for (ZipEntry entry; (entry = zin.getNextEntry()) != null; entries++) {
                File installed = new File(mContext.getFilesDir(), entry.getName());
                assertArrayEquals(entry.getName(), zin.readAllBytes(), Files.readAllBytes(installed.toPath()));
            }
        }
        assertEquals(2, entries);
        assertTrue(new File(mContext.getFilesDir(), "config.txt").isFile());
        assertTrue(installer.isInstalled());
        // After a pre-install the recorded source is the asset URL, and the trial term counts as
        // valid.
        assertEquals("file:///android_asset/content.zip", installer.getOriginalPath());
        assertEquals(EagletInstaller.Status.VALID_TERM, installer.getStatus());
    }

    @Test
    public void installReplacesTheFilesWithTheArchiveButNotWithAnEmptyOneOrWhenItCannot() throws Exception {
        EagletInstaller installer = new EagletInstaller(mContext);
        // Stands for an earlier install; it must vanish only when an install succeeds.
        File old = new File(mContext.getFilesDir(), "old.txt");
        Files.write(old.toPath(), "old".getBytes("UTF-8"));

        // A zip of no entries is its 22-byte end record alone.
        byte[] emptyZip = Arrays.copyOf(new byte[] {'P', 'K', 5, 6}, 22);
        File empty = new File(mContext.getCacheDir(), "empty.zip");
        Files.write(empty.toPath(), emptyZip);
        // The empty archive is refused before anything is removed, and no install is recorded.
        assertThrows(IOException.class, () -> installer.install(Uri.fromFile(empty), "application/zip"));
        assertTrue(old.isFile());
        assertFalse(installer.isInstalled());

        Uri zip = Uri.fromFile(ZipFolderTest.writeZip(new File(mContext.getCacheDir(), "new.zip"), "dir/b.txt", "B"));
        // Cancelled, or with old files that cannot be removed, the install keeps the old files and
        // records nothing.
        EagletInstaller cancelled = new EagletInstaller(mContext);
        // Cancelled beforehand, install returns without throwing and records nothing.
        cancelled.cancel(true);
        cancelled.install(zip, "application/zip");
        assertFalse(cancelled.isInstalled());
        // Overriding delete with a no-op makes the old files impossible to remove, and install
        // then throws.
        EagletInstaller keeping = new EagletInstaller(mContext) {
            @Override
            protected void delete(File dir) {
            }
        };
        assertThrows(IOException.class, () -> keeping.install(zip, "application/zip"));
        assertTrue(old.isFile());
        assertFalse(installer.isInstalled());

        // A successful install removes the old file, unpacks the nested entry and records the
        // archive's URI.
        installer.install(zip, "application/zip");
        assertFalse(old.exists());
        assertArrayEquals("B".getBytes("UTF-8"), Files.readAllBytes(new File(mContext.getFilesDir(), "dir/b.txt").toPath()));
        assertEquals(zip.toString(), installer.getOriginalPath());
    }

    @Test
    public void aUseLimitInThePastEndsTheRights() {
        EagletInstaller installer = new EagletInstaller(mContext);
        // A limit one second in the past ends the rights, one a minute ahead keeps them, and no
        // limit at all keeps them too.
        installer.setOriginalPath("file:///content.zip", new Date(System.currentTimeMillis() - 1000));
        assertFalse(installer.hasAvailableRights());
        installer.setOriginalPath("file:///content.zip", new Date(System.currentTimeMillis() + 60000));
        assertTrue(installer.hasAvailableRights());
        installer.setOriginalPath("file:///content.zip");
        assertTrue(installer.hasAvailableRights());
    }

    /** Asks the auth server, which refuses or is not there: the term stays unknown. */
    private void assertAuthentificateFails() throws Exception {
        // Records the callbacks in the order they arrive.
        final List<String> calls = new ArrayList<String>();
        EagletInstaller installer = new EagletInstaller(mContext);
        installer.authentificate(new EagletInstaller.Callback() {
            public void onStartConnection() {
                calls.add("start");
            }

            public void onFinish(boolean success) {
                calls.add("finish " + success);
            }
        });
        // onStartConnection comes at once, while onFinish waits for the background work; until
        // then the status is AUTHORIZING.
        assertEquals(Arrays.asList("start"), calls);
        assertEquals(EagletInstaller.Status.AUTHORIZING, installer.getStatus());

        finishBackgroundWork();
        assertEquals(Arrays.asList("start", "finish false"), calls);
        // A refusal and an unreachable server both end with false and NETWORK_ERROR.
        assertEquals(EagletInstaller.Status.NETWORK_ERROR, installer.getStatus());
    }

    @Test
    public void theAuthServerRefusesTheTrial() throws Exception {
        // The stub listens on the port of the configured auth URL, so the installer reaches it
        // instead of a real server.
        HttpServer server = AuthServer.start(Uri.parse(mContext.getString(R.string.eaglet_auth_url)).getPort());
        ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Standard output is captured to read what the stub prints. The finally block restores it
        // and stops the server even when an assertion fails.
        System.setOut(new PrintStream(serverLog, true));
        try {
            assertAuthentificateFails();
        } finally {
            System.setOut(out);
            server.stop(0);
        }
        // The request the stub received must carry this app's package name.
        assertTrue(serverLog.toString(), serverLog.toString().contains("package=jp.nornero.android.standalone.adochan01"));
    }

    @Test
    public void noAuthServerIsANetworkError() throws Exception {
        // With nothing listening on the auth port, the connection fails.
        assertAuthentificateFails();
    }
}
