/*
 * Reads a ZIP archive, from a file at this path or from a ZipInputStream given to the constructor,
 * and lists its entry names, opens one entry as a stream, or extracts every entry under a
 * directory. Each operation walks the entries forward with getNextEntry, so on a stream-backed
 * instance the shared stream is consumed and each pass continues from wherever the previous one
 * stopped. list and unzip close the stream they read in their finally blocks. openInputStream
 * leaves the shared stream open. Cancellation is a flag polled between entries, and during
 * extraction between chunks.
 */
package jp.nornero.android.alice.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipFolder extends File implements Cancelable {

    private static final long serialVersionUID = -7484528239499938309L;
    /**
     * Non-null only for the ZipInputStream constructor; when set, all three readers use it instead
     * of opening this path.
     */
    private ZipInputStream mZin = null;

    // キャンセル検出
    private boolean mCancelled;

    /**
     * Reads one entry from the shared zip stream and keeps a countdown of bytes left. The
     * countdown starts from ZipEntry.getSize, which is -1 when the size is unknown.
     */
    private class ZipEntryInputStream extends FilterInputStream {
        private long mAvailable;

        protected ZipEntryInputStream(InputStream in, ZipEntry entry) {
            super(in);

            mAvailable = entry.getSize();
        }

        @Override
        public int read() throws IOException {
            // Counted before reading, so the -1 returned at the end still decrements and can take
            // mAvailable below zero.
            mAvailable--;
            return super.read();
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            // The wrapped stream is read directly, since super.read(buffer) would count again in
            // read(buffer, offset, count); the -1 end-of-stream return is not counted.
            int read = in.read(buffer);
            if (read > 0) {
                mAvailable -= read;
            }
            return read;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            // FilterInputStream delegates this to in.read, so each byte is counted once. Example:
            // size 5000, read of 2048 leaves 2952.
            int read = super.read(buffer, offset, count);
            if (read > 0) {
                mAvailable -= read;
            }
            return read;
        }

        @Override
        public int available() {
            // A negative count, from an unknown size or a read past the end, gives 0. Cast to int
            // truncates sizes above Integer.MAX_VALUE.
            return (int)Math.max(mAvailable, 0);
        }
    }

    public ZipFolder(File folder, String location) {
        super(folder, location);
    }

    public ZipFolder(String path) {
        super(path);
    }

    public ZipFolder(ZipInputStream zin) {
        // The empty path means File methods on this object do not describe the archive; reading
        // goes only through zin.
        super("");
        mZin = zin;
    }

    public interface OnUnzipCallback {
        void onStart();

        void onUnzip(String entryName, long currentEntrySize, long totalSize);

        void onFinish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel(boolean mayInterruptIfRunning) {
        // Only sets the flag; running loops stop at their next check, not immediately.
        mCancelled = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public String[] list() {
        return this.list(null);
    }

    @Override
    public String[] list(FilenameFilter filter) {
        ZipInputStream zin = null;
        List<String> list = new ArrayList<String>();
        try {
            if (this.mZin != null) {
                zin = this.mZin;
            } else {
                zin = new ZipInputStream(new FileInputStream(this));
            }
            ZipEntry entry = null;
            // Checked before each entry; a cancelled listing returns the names gathered so far.
            while (!this.isCancelled()) {
                entry = zin.getNextEntry();
                if (entry == null) {
                    break;
                }
                // The filter receives a null directory and the entry's full name within the
                // archive.
                if (filter == null || filter.accept(null, entry.getName())) {
                    list.add(entry.getName());
                }
                zin.closeEntry();
            }
        } catch (IOException e) {
            // read errors end the listing; the names collected so far are returned
        }  finally {
            // The stream-backed zin is closed here too, so such an instance can be listed only
            // once.
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Returns null when no entry matches or when cancelled; the stream is left at the matched
     * entry and not closed here. A file stream opened here is closed when null is returned or
     * reading fails.
     */
    public InputStream openInputStream(String entryName) throws FileNotFoundException, IOException {
        InputStream ret = null;
        ZipInputStream zin = null;
        if (this.mZin != null) {
            zin = this.mZin;
        } else {
            zin = new ZipInputStream(new FileInputStream(this));
        }
        try {
            while (!this.isCancelled()) {
                ZipEntry entry = zin.getNextEntry();
                if (entry == null) {
                    break;
                }
                if (entryName.equals(entry.getName())) {
                    // The wrapper reads the same zin, so closing it closes the whole archive
                    // stream.
                    ret = new ZipEntryInputStream(zin, entry);
                    break;
                }
                zin.closeEntry();
            }
        } finally {
            if (ret == null && this.mZin == null) {
                zin.close();
            }
        }
        return ret;
    }

    /**
     * Zipファイルを閉じます
     */
    public void close() throws IOException {
        mZin.closeEntry();
        mZin.close();
    }

    /**
     * unzip contents under specific directory.
     *
     * @param destDir  destination directory.
     * @param callback callback object, pass null, if you don't use it.
     * @return total count of unzipped contents.
     * @throws FileNotFoundException
     * @throws IOException
     */
    public int unzip(File destDir, OnUnzipCallback callback) throws FileNotFoundException, IOException {
        int count = 0;
        ZipInputStream zin = null;
        try {
            if (mZin != null) {
                zin = mZin;
            } else {
                zin = new ZipInputStream(new FileInputStream(this));
            }
            // ZipInputStream.available gives only 1 or 0 (data left in the current entry), and
            // that value is what onUnzip receives as totalSize.
            int totalSize = zin.available();
            if (callback != null) {
                callback.onStart();
            }
            while (!isCancelled()) {
                ZipEntry entry = zin.getNextEntry();
                if (entry == null) {
                    if (callback != null) {
                        callback.onFinish();
                    }
                    // Normal end of archive. The count includes directory entries, so an archive
                    // holding only one folder returns 1.
                    return count;
                }
                // Incremented before writing, so a cancel during this entry still counts it even
                // though its file is partial.
                count++;
                // reject entries that would resolve outside destDir
                String destPath = destDir.getCanonicalPath();
                // Canonical paths resolve ".." and links. With destDir /d/tmp, "a/b" gives
                // /d/tmp/a/b and passes; "../x" gives /d/x and is rejected. Appending the
                // separator also rejects a sibling such as /d/tmpx.
                String entryPath = new File(destDir, entry.getName()).getCanonicalPath();
                if (!entryPath.equals(destPath) && !entryPath.startsWith(destPath + File.separator)) {
                    throw new IOException("illegal entry in zip: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    new File(destDir, entry.getName()).mkdirs();
                } else {
                    File file = new File(destDir, entry.getName());
                    // The parent is never null because the file is built under destDir; it can be
                    // missing when the archive lists no directory entry before a file.
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    OutputStream output = null;
                    try {
                        final int BUFFER_SIZE = 2048;
                        output = new BufferedOutputStream(new FileOutputStream(file));
                        byte[] chunk = new byte[BUFFER_SIZE];
                        while (true) {
                            // Checked before each 2048-byte chunk. Returning here leaves a partial
                            // file; the finally blocks still close output and zin.
                            if (isCancelled()) {
                                return count;
                            }
                            // Returns -1 at the end of the current entry, not the end of the
                            // archive.
                            int len = zin.read(chunk);
                            if (len < 0) {
                                break;
                            }
                            output.write(chunk, 0, len);
                        }
                    } finally {
                        if (output != null) {
                            output.close();
                        }
                    }
                }
                if (callback != null) {
                    // Reported after the entry is written; currentEntrySize may be -1 when the
                    // header gives no size.
                    callback.onUnzip(entry.getName(), entry.getSize(), totalSize);
                }
            }
        } finally {
            // A stream passed to the constructor is closed here as well.
            if (zin != null) {
                zin.close();
            }
        }
        // Reached only when cancellation is seen before the next entry is fetched.
        return count;
    }
}
