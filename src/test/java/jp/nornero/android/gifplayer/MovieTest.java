package jp.nornero.android.gifplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.zip.ZipInputStream;

import jp.nornero.android.alice.io.ZipFolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MovieTest {

    /** The content's GIF: 240x400, a red, a green and a blue square on white, 0.5 s each. */
    private static byte[] contentGif() throws Exception {
        return new ZipFolder(new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open("content.zip")))
                .openInputStream("adochan.gif").readAllBytes();
    }

    @Test
    public void decodesTheSizeDurationAndTheFrameAtATime() throws Exception {
        byte[] gif = contentGif();
        Movie movie = Movie.decodeByteArray(gif, 0, gif.length);
        assertEquals(240, movie.width());
        assertEquals(400, movie.height());
        assertEquals(1500, movie.duration());

        Bitmap bitmap = Bitmap.createBitmap(240, 400, Bitmap.Config.ARGB_8888);
        // time, then a point inside that frame's square and its colour; the last goes back in time.
        int[][] frames = {{0, 80, 100, Color.RED}, {999, 160, 200, Color.GREEN}, {1200, 80, 300, Color.BLUE},
                {100, 80, 100, Color.RED}};
        for (int[] frame : frames) {
            movie.setTime(frame[0]);
            movie.draw(new Canvas(bitmap), 0, 0);
            assertEquals("at " + frame[0] + " ms", frame[3], bitmap.getPixel(frame[1], frame[2]));
        }
    }

    @Test
    public void invalidDataGivesNull() throws Exception {
        byte[] gif = contentGif();
        assertNull(Movie.decodeByteArray(gif, 0, gif.length / 2));
        byte[] text = "This is not a GIF image.".getBytes("US-ASCII");
        assertNull(Movie.decodeByteArray(text, 0, text.length));
        // A 1x1 GIF whose image has no graphic control extension.
        byte[] noControl = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, -1, -1, -1,
                0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b};
        assertNull(Movie.decodeByteArray(noControl, 0, noControl.length));
    }
}
