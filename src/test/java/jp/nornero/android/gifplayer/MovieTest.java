package jp.nornero.android.gifplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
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
        // A stream that tells of fewer bytes than it holds is read whole too.
        assertEquals(1500, Movie.decodeStream(new SequenceInputStream(new ByteArrayInputStream(gif, 0, 100),
                new ByteArrayInputStream(gif, 100, gif.length - 100))).duration());
        assertEquals(240, movie.width());
        assertEquals(400, movie.height());
        // Three frames of 500 ms make 1500.
        assertEquals(1500, movie.duration());

        // time, then a point inside that frame's square and its colour; a time past the duration
        // shows the last frame, and the last goes back in time.
        assertFrames(movie, new int[][] {{0, 80, 100, Color.RED}, {999, 160, 200, Color.GREEN},
                {1200, 80, 300, Color.BLUE}, {2000, 80, 300, Color.BLUE}, {100, 80, 100, Color.RED}});

        // 20x20, red, green, blue and yellow for 70 ms each, then magenta for 1 s: frame k shows for
        // the times after the end of frame k-1 up to and including its own end.
        byte[] delays = getClass().getResourceAsStream("/delays.gif").readAllBytes();
        Movie varied = Movie.decodeByteArray(delays, 0, delays.length);
        // 4 x 70 + 1000 = 1280.
        assertEquals(1280, varied.duration());
        // 70 is the last moment of red and 71 the first of green. 280 is the end of yellow. 200
        // comes after later frames and still gives blue.
        assertFrames(varied, new int[][] {{70, 10, 10, Color.RED}, {71, 10, 10, Color.GREEN},
                {280, 10, 10, Color.YELLOW}, {300, 10, 10, Color.MAGENTA}, {500, 10, 10, Color.MAGENTA},
                {1280, 10, 10, Color.MAGENTA}, {200, 10, 10, Color.BLUE}});

        // 1x1, two frames of 100 ms: the first is transparent, the second red. Going back to the
        // first shows it alone again.
        byte[] transparent = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, -1, 0, 0, 0, 0, 0,
                0x21, (byte) 0xf9, 4, 1, 10, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0,
                0x21, (byte) 0xf9, 4, 0, 10, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b};
        // 150 lies in the red frame. Asked after it, 50 must give transparent, not the red left
        // from before.
        assertFrames(Movie.decodeByteArray(transparent, 0, transparent.length),
                new int[][] {{150, 0, 0, Color.RED}, {50, 0, 0, Color.TRANSPARENT}});
    }

    private static void assertFrames(Movie movie, int[][] frames) {
        for (int[] frame : frames) {
            // A new bitmap for each time keeps an earlier draw from showing through.
            Bitmap bitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
            movie.setTime(frame[0]);
            movie.draw(new Canvas(bitmap), 0, 0);
            assertEquals("at " + frame[0] + " ms", frame[3], bitmap.getPixel(frame[1], frame[2]));
        }
    }

    @Test
    public void invalidDataGivesNull() throws Exception {
        byte[] gif = contentGif();
        // Half a GIF gives null, not a partial movie.
        assertNull(Movie.decodeByteArray(gif, 0, gif.length / 2));
        byte[] text = "This is not a GIF image.".getBytes("US-ASCII");
        assertNull(Movie.decodeByteArray(text, 0, text.length));
        // A 1x1 GIF whose image has no graphic control extension.
        byte[] noControl = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, -1, -1, -1,
                0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b};
        // Without that extension decoding fails and gives null.
        assertNull(Movie.decodeByteArray(noControl, 0, noControl.length));
    }
}
