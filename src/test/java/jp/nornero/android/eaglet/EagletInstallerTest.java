package jp.nornero.android.eaglet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EagletInstallerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void preInstallUnpacksTheContentArchiveFromTheAssets() throws Exception {
        EagletInstaller installer = new EagletInstaller(mContext);
        installer.preInstall();

        int entries = 0;
        try (ZipInputStream zin = new ZipInputStream(mContext.getAssets().open("content.zip"))) {
            for (ZipEntry entry; (entry = zin.getNextEntry()) != null; entries++) {
                ByteArrayOutputStream expected = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int len; (len = zin.read(buf)) > 0; ) expected.write(buf, 0, len);
                File installed = new File(mContext.getFilesDir(), entry.getName());
                assertArrayEquals(entry.getName(), expected.toByteArray(), Files.readAllBytes(installed.toPath()));
            }
        }
        assertEquals(2, entries);
        assertTrue(new File(mContext.getFilesDir(), "config.txt").isFile());
        assertTrue(installer.isInstalled());
        assertEquals("file:///android_asset/content.zip", installer.getOriginalPath());
        assertEquals(EagletInstaller.Status.VALID_TERM, installer.getStatus());
    }
}
