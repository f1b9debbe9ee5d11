/*
 * Loads a whole GIF into a direct byte buffer, records where each frame's graphic control
 * extension starts along with its cumulative end time, and renders frames on request. Loading
 * first skips the header and global color table, then walks the blocks to collect frame offsets
 * and delays. The bytes before the first frame are kept as a shared header. To show frame n,
 * createBitmap wraps that header, the frame's bytes and a trailer byte into a one-frame GIF for
 * BitmapFactory. drawPrivateBitmap then composites the decoded frames onto one ARGB_4444 bitmap;
 * callers pick a frame with setTime and then call draw.
 */
package jp.nornero.android.gifplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Movieクラスの互換クラス
 */
public class Movie {

    //-----------------------------------------------
    // Variables
    //-----------------------------------------------
    private int mFrame = 0;
    /**
     * Byte offsets in mGifBuffer, in file order, of each frame's 0x21 0xF9 introducer; frames are
     * delimited only by these extensions.
     */
    private List<Integer> mFramePos = new ArrayList<Integer>();
    /**
     * Cumulative end time in ms of each frame: entry i is the sum of the delays of frames 0..i, so
     * delays of 5 and 10 give [50, 150].
     */
    private List<Integer> mFrameTime = new ArrayList<Integer>();
    private int mWidth;
    private int mHeight;
    private int mDuration;
    private boolean mOpaque;
    /**
     * Holds the whole file; every method that moves its position rewinds it afterwards, so the
     * others can read from offset 0.
     */
    private ByteBuffer mGifBuffer = null;
    /**
     * Bytes from offset 0 up to the first frame offset (signature, screen descriptor, global color
     * table, leading extensions), prepended to every decoded frame.
     */
    private byte[] mHeaderBuffer = null;
    private Bitmap mBufferBitmap = null;
    private Canvas mBufferCanvas = null;
    /**
     * Index of the last frame composited into mBufferBitmap, compared with mFrame to decide what
     * to redraw.
     */
    private int mDrewFrame;


    //-----------------------------------------------
    // Public Methods
    //-----------------------------------------------

    /**
     * Movieを生成する。
     * @param is
     * @return Movieクラス。読み込みに失敗した場合はnull
     */
    public static Movie decodeStream(InputStream is) {

        // Stays null when the constructor throws IOException, which covers both read failures and
        // data rejected as invalid.
        Movie movie = null;

        try {
            movie = new Movie(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return movie;
    }

    public void release() {
        if (mBufferBitmap != null) {
            mBufferBitmap.recycle();
            mBufferBitmap = null;
        }
        if (mBufferCanvas != null) {
            mBufferCanvas = null;
        }
        if (mGifBuffer != null) {
            mGifBuffer.clear();
            mGifBuffer = null;
        }
        if (mHeaderBuffer != null) {
            mHeaderBuffer = null;
        }
    }

    public static Movie decodeByteArray(byte[] data, int offset, int length) {
        // The stream covers data[offset, offset + length) and is closed by decodeTmpStream.
        final InputStream stream = new ByteArrayInputStream(data, offset, length);
        return decodeTmpStream(stream);
    }

    public static Movie decodeFile(String filename) {

        Movie movie = null;
        try {
            // A missing file yields null; an opened stream is closed by decodeTmpStream.
            final InputStream stream = new FileInputStream(filename);
            movie = decodeTmpStream(stream);
        } catch (FileNotFoundException e) {
            // ignore
        }
        return movie;
    }

    public int width() {
        return mWidth;
    }

    public int height() {
        return mHeight;
    }

    public boolean isOpaque() {
        return mOpaque;
    }

    public int duration() {
        return mDuration;
    }

    public boolean setTime(int relativeMilliseconds) {
        // This is a binary search over the cumulative end times in mFrameTime for the first end
        // time at or after the given time. With times [100,150,300] and 120 ms, low ends at 1
        // (150), the step below is not taken and frame 1 is shown. A time past the last entry
        // keeps the last frame.
        int high = mFrameTime.size() -1;
        int low = 0;
        while (low < high) {
            if (relativeMilliseconds > mFrameTime.get((high + low) / 2)) {
                low = (high + low) / 2 + 1;
            } else {
                high = (high + low) / 2;
            }
        }

        this.mFrame = low;

        // mFrameTime is never empty for a constructed Movie, because readGifImage rejects data
        // with no frames, so get(mFrame) stays in range.
        if (relativeMilliseconds > mFrameTime.get(mFrame) && mFrame < mFrameTime.size() - 1) {
            this.mFrame++;
        }

        return true;
    }

    public void draw(Canvas canvas, Matrix matrix, Paint paint) {
        // Brings the shared bitmap up to mFrame before blitting it; the matrix is applied by the
        // target canvas.
        drawPrivateBitmap(paint);

        canvas.drawBitmap(mBufferBitmap, matrix, paint);
    }

    @SuppressWarnings("unused")
    public void draw(Canvas canvas, float left, float top, Paint paint) {
        drawPrivateBitmap(paint);

        canvas.drawBitmap(mBufferBitmap, left, top, paint);
    }

    @SuppressWarnings("unused")
    public void draw(Canvas canvas, float left, float top) {
        this.draw(canvas, left, top, null);
    }

    //-----------------------------------------------
    // Private Methods
    //-----------------------------------------------

    private void drawPrivateBitmap(Paint paint) {
        if (mGifBuffer == null) {
            return;
        }

        // Frames are composited in order onto the shared bitmap. Moving forward draws only the
        // frames not yet drawn. Moving back clears the bitmap and starts again from frame 0.
        if (mDrewFrame != mFrame) {
            if (mDrewFrame > mFrame) {
                mDrewFrame = -1;
                mBufferBitmap.eraseColor(Color.TRANSPARENT);
            }

            // Draws each frame after mDrewFrame through mFrame. With mDrewFrame 2 and mFrame 5,
            // frames 3, 4 and 5 are drawn. With mDrewFrame 5 and mFrame 1, the reset sets it to -1
            // and frames 0 and 1 are drawn.
            for (int loop = mDrewFrame + 1; loop < mFrame +1; loop++) {
                final Bitmap bitmap = createBitmap(loop);
                if (bitmap != null) {
                    mBufferCanvas.drawBitmap(bitmap, 0, 0, paint);
                    // Each decoded frame is recycled once drawn, since only the composite is kept.
                    bitmap.recycle();
                }
            }
            mDrewFrame = mFrame;
        }
    }

    private static Movie decodeTmpStream(InputStream is) {
        try {
            // The finally block closes the stream whether decoding returns a Movie or null.
            return decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * GIFアニメーション画像を読み込みます。
     * @param is
     * @throws IOException
     */
    Movie(InputStream is) throws IOException {
        this.readGifImage(is);
        // The last cumulative end time is the total length of one loop.
        mDuration = mFrameTime.get(mFrameTime.size()-1);
        mBufferBitmap = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_4444);
        mBufferCanvas = new Canvas(mBufferBitmap);
        // The frame count is larger than any index setTime can choose, so the first draw erases
        // the bitmap and composites from frame 0.
        mDrewFrame = mFrameTime.size();
    }

    /**
     * GIFアニメーション画像をメモリ上に確保します。
     * @param is
     * @throws IOException
     */
    private void readGifImage(InputStream is) throws IOException {
        // available() is only an estimate, so the stream is read whole before the buffer is sized.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int length;

        byte[] buffer = new byte[2048];
        while ((length = is.read(buffer)) >= 0) {
            data.write(buffer, 0, length);
        }
        this.mGifBuffer = ByteBuffer.allocateDirect(data.size());
        mGifBuffer.put(data.toByteArray());

        /*
         * 画像サイズなどのヘッダー情報を読み取ります。
         */
        mGifBuffer.flip();
        try {
            // Both methods advance the same buffer: the header scan stops at the first frame, and
            // the frame scan continues from there.
            readGifHeader(mGifBuffer);
            readFramePosisionAndDelayTime(mGifBuffer);
        } catch (BufferUnderflowException e) {
            // Underflow means the data ended before a trailer was found; IllegalArgumentException
            // comes from position() when a block length points past the limit.
            throw new IOException("Invalid GIF data");
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid GIF data");
        }
        if (mWidth <= 0 || mHeight <= 0 || mFramePos.isEmpty()) {
            throw new IOException("Invalid GIF data");
        }
        // readFramePosisionAndDelayTime rewound the buffer, so this copies bytes from offset 0 up
        // to frame 0.
        mHeaderBuffer = new byte[mFramePos.get(0)];
        mGifBuffer.get(mHeaderBuffer);
        mGifBuffer.rewind();
    }

    /**
     * GIFアニメーション画像のヘッダーを読み取ります。
     * @param buf
     */
    private void readGifHeader(ByteBuffer buf) {
        // Skips the 3-byte signature and 3-byte version, then reads the logical screen descriptor
        // fields in order.
        buf.position(0);

        byte[] header = new byte[3];

        /*
         * シグネチャを読み取ります
         * GIFブロック以外で呼び出された場合に例外を投げたい場合は実装する。
         */
        buf.get(header);

        // GIF特有のバージョン情報を取得
        buf.get(header);

        // GIFの大きさを読み取る(リトルエンディアン）
        mWidth = readChar(buf);
        mHeight = readChar(buf);

        // パックフィールド
        byte packageField = buf.get();

        // 8ビット目が 1ならグローバルカラーマップが存在する
        boolean globalColorFlag = ((packageField >> 7) & 1) == 1;

        // 5~7ビット目の3ビットが色数を表す(2のN+1乗)
        int depth = ((packageField >> 4) & 7);

        // 4ビット目
        boolean sort = ((packageField >> 3) & 1) == 1;

        // 1~3ビット目の3ビットが色のビット深度を表す (2のN+1乗)
        int colorDepth = (packageField & 7);

        // 背景色
        int bkg = buf.get();

        // ピクセル比
        int pixelRatio = buf.get();

        // 8ビット目が 1ならばグローバルカラーマップが存在する
        if (globalColorFlag) {
            // The table holds 2^(N+1) RGB triples, so N = 7 skips 256 * 3 = 768 bytes.
            buf.position(buf.position() + (int) Math.pow(2, colorDepth + 1) * 3);
        }

        // 最初のグラフィック制御拡張またはイメージ記述子まで読み進めます。
        while (true) {
            // Reads the introducer and label pair; for an image descriptor the second byte is
            // already part of its fields.
            int b = buf.get() & 0x000000ff;
            int s = buf.get() & 0x000000ff;
            if ((b == 0x21 && s == 0xf9) || b == 0x2C){
                // Steps back over both bytes so the next scan starts exactly at the block.
                buf.position(buf.position() - 2);
                break;
            } else {
                // Any other extension is skipped as a chain of sub-blocks, each prefixed by its
                // size and ended by a zero-size block.
                int blockSize = buf.get() & 0x000000ff;
                while(blockSize != 0) {
                    buf.position(buf.position() + blockSize);
                    blockSize = buf.get() & 0x000000ff;
                }
            }
        }
    }

    /**
     * 画像データの各フレームノ始まりの位置をリストに保存します。
     * @param buf
     */
    private void readFramePosisionAndDelayTime(ByteBuffer buf) {
        // Running total of delays, so each stored value is the end time of its frame.
        int frameTime = 0;

        while(true) {
            int position = nextGrahicControlExtensionPosition(buf);

            if (position < 0) {
                break;
            }
            mFramePos.add(position);
            // getDelayTime also moves the position past the extension, so the next search starts
            // after it.
            frameTime += getDelayTime(buf);
            mFrameTime.add(frameTime);
        }

        // Leaves the buffer at offset 0 for the header copy in readGifImage.
        buf.rewind();
    }


    private int nextGrahicControlExtensionPosition(ByteBuffer buf) {

        while (true) {
        	final int b = buf.get() & 0x000000ff;
        	// EOF
			if (b == 0x3b) {
				// The trailer byte 0x3B ends the scan; if it is missing, the read past the end
				// underflows instead.
				return -1;
			}

			if (b == 0x21) {
				int next = buf.get() & 0x000000ff;
				if (next == 0xf9) {
					break;
				}

				// For extensions other than graphic control, this byte is the first sub-block
				// size.
				next = buf.get() & 0x000000ff;
				while(next != 0) {
				    buf.position(buf.position() + next);
				    next = buf.get() & 0x000000ff;
				}
				continue;
			}

			if (b == 0x2c) {
				// The four descriptor fields and the packed byte are read only to advance past the
				// 9-byte descriptor.
				int imageLeft = readChar(buf);
				int imageTop = readChar(buf);
				int imageWidth = readChar(buf);
				int imageHeight = readChar(buf);

				// パックフィールド
				byte packageField = buf.get();

				// 8ビット目が 1ならローカルカラーマップが存在する
				boolean localColorFlag = ((packageField >> 7) & 1) == 1;

				// 7ビット目
				boolean interlaceFlag = ((packageField >> 6) & 1) == 1;

				// 6ビット目
				boolean sort = ((packageField >> 5) & 1) == 1;

				// 4~5ビット目は予約
				int reserved = ((packageField >> 3) & 3);

				// 1~3ビット目がローカルカラーマップの大きさを表す (2のN+1乗)
				int colorDepth = (packageField & 7);

				// 8ビット目が 1ならばローカカラーマップが存在する
				if (localColorFlag) {
					buf.position(buf.position() + (int) Math.pow(2, colorDepth + 1) * 3);
				}

				// LZW最小コードサイズ
				buf.get();

				// Skips the image data sub-blocks until the zero-size terminator.
				int length = buf.get() & 0x000000ff;
				while(length != 0) {
				    buf.position(buf.position() + length);
				    length = buf.get() & 0x000000ff;
				}
				continue;
			}
        }

        // Backs up over the 0x21 0xF9 pair so the returned offset points at the introducer.
        buf.position(buf.position() - 2);

        return buf.position();
    }


    private int getDelayTime(ByteBuffer buf) {
        // Expects the position at the 0x21 introducer, as left by
        // nextGrahicControlExtensionPosition.
        int time = -1;
        // 拡張導入子・ラベル・ブロックサイズ・パックフィールドを読み飛ばす
        buf.position(buf.position() + 4);
        time = readChar(buf);
        // Skips the transparent color index and the block terminator, leaving the position just
        // past the extension.
        buf.position(buf.position() + 2);
        // GIF delays are in hundredths of a second, so 5 becomes 50 ms; a delay of 0 gives the
        // frame the same end time as the previous one.
        return time * 10;
    }

    /**
     * GIFの単体画像を生成します。
     * @param frame 生成する画像のフレーム番号(0スタート)
     * @return DecodeされたBitmap。デコード出来ない場合はnullが返ります。
     */
    private Bitmap createBitmap(int frame) {
        Bitmap result = null;
        int pos = 0;
        if (frame == mFramePos.size() - 1) {
            // The last frame runs to limit - 1, which leaves out the file's final byte; a trailer
            // is appended below.
            pos = mGifBuffer.limit() - 1;
        } else {
            pos = mFramePos.get(frame+1);
        }
        // Frame bytes run from this frame's offset up to the next frame's offset.
        byte[] body = new byte[pos - mFramePos.get(frame)];
        mGifBuffer.position(mFramePos.get(frame));
        mGifBuffer.get(body);

        ByteArrayOutputStream frameGif = null;
        try {
            frameGif = new ByteArrayOutputStream(body.length);
            // GIFを読み取る。
            frameGif.write(mHeaderBuffer);
            frameGif.write(body);
            // GIFのフッター(0x3b)を定義
            frameGif.write(0x3b);
            // The assembled data is a GIF with one frame, so BitmapFactory decodes just that
            // frame; it returns null when it cannot decode.
            result = BitmapFactory.decodeByteArray(frameGif.toByteArray(), 0, frameGif.size());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (frameGif != null) {
                try {
                    frameGif.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Rewinds so later calls can rely on the buffer starting at offset 0.
        mGifBuffer.rewind();

        return result;
    }
    
    // リトルエンディアン
    private int readChar(ByteBuffer buf) {
        int lowByte = buf.get() & 0x000000ff;
        int highByte = buf.get() & 0x000000ff;

        // Bytes 0x40 0x01 give 0x0140 = 320.
        return (highByte << 8) | lowByte;
    }
}
