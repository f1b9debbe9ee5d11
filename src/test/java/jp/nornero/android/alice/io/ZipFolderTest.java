/*
 * Tests ZipFolder on zips built in a temporary folder: listing entries through a name filter, and
 * unzipping nested entries with start, per-entry and finish callbacks. It checks that an entry
 * whose path leaves the destination is refused, and opens one entry of the bundled content archive
 * as a stream.
 */
package jp.nornero.android.alice.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipFolderTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /** Writes a zip of entry names, each followed by its text; a name ending in "/" is a folder. */
    public static File writeZip(File file, String... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come in pairs, a name and then its text; a folder entry gets an empty text
            // and so zero bytes.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        return file;
    }

    @Test
    public void listsTheEntriesThatTheFilterAccepts() throws Exception {
        File zip = writeZip(mTemp.newFile("a.zip"), "a.txt", "A", "dir/b.txt", "B", "c.gif", "C");
        // Only the .txt names pass the filter, listed in the archive's order; c.gif is dropped.
        assertArrayEquals(new String[] {"a.txt", "dir/b.txt"},
                new ZipFolder(zip.getPath()).list((dir, name) -> name.endsWith(".txt")));
    }

    @Test
    public void unzipWritesNestedEntriesAndReportsEach() throws Exception {
        File zip = writeZip(mTemp.newFile("a.zip"), "a.txt", "A", "dir/", "", "dir/sub/b.txt", "B");
        File dest = mTemp.newFolder("dest");
        final List<String> calls = new ArrayList<String>();
        int count = new ZipFolder(zip.getPath()).unzip(dest, new ZipFolder.OnUnzipCallback() {
            public void onStart() {
                calls.add("start");
            }

            public void onUnzip(String entryName, long currentEntrySize, long totalSize) {
                calls.add(entryName);
            }

            public void onFinish() {
                calls.add("finish");
            }
        });
        // The count includes the folder entry, three in all.
        assertEquals(3, count);
        // A callback arrives for each entry, folders included, between start and finish.
        assertEquals(Arrays.asList("start", "a.txt", "dir/", "dir/sub/b.txt", "finish"), calls);
        assertEquals("B", new String(Files.readAllBytes(new File(dest, "dir/sub/b.txt").toPath()), "UTF-8"));
    }

    @Test
    public void anEntryOutsideTheFolderThrowsAndWritesNothing() throws Exception {
        File zip = writeZip(mTemp.newFile("a.zip"), "../x", "X");
        File dest = mTemp.newFolder("dest");
        // The destination's parent is the temporary root, so "../x" would resolve to root/x, which
        // must not exist afterwards.
        assertThrows(IOException.class, () -> new ZipFolder(zip.getPath()).unzip(dest, null));
        assertFalse(new File(mTemp.getRoot(), "x").exists());
    }

    @Test
    public void openInputStreamGivesAnEntryAndItsSize() throws Exception {
        // The content archive holds its entries' sizes in their local headers.
        String content = "src/main/assets/content.zip";
        // The path is relative to the working directory the tests run in.
        try (InputStream in = new ZipFolder(content).openInputStream("config.txt")) {
            int size = in.available();
            byte[] bytes = in.readAllBytes();
            assertEquals(bytes.length, size);
            assertEquals("Alice-Gif-Type: adochan.gif", new String(bytes, "UTF-8").split("\n")[0]);
        }
        // A missing entry gives null rather than an exception.
        assertNull(new ZipFolder(content).openInputStream("missing.txt"));
    }
}
