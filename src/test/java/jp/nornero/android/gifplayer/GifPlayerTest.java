package jp.nornero.android.gifplayer;

import static jp.nornero.android.gifplayer.TestSurface.elapse;
import static jp.nornero.android.gifplayer.TestSurface.finishBackgroundWork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import jp.nornero.android.alice.common.PlayerException;
import jp.nornero.android.alice.common.PlayerInterface;
import jp.nornero.android.alice.io.ZipFolder;
import jp.nornero.android.eaglet.EagletInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the content's GIF: 240x400, a red square at 20..140 x 40..160, then a green one at
 * 100..220 x 140..260, then a blue one, 0.5 s each, on white.
 */
@RunWith(RobolectricTestRunner.class)
public class GifPlayerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Counts onDataLoaded calls over the whole test.
     */
    private int mLoaded = 0;

    /** A player on the surface that starts once its data has loaded. */
    private GifPlayer player(TestSurface surface, int fit, int degrees) throws PlayerException {
        final GifPlayer player = new GifPlayer(mContext);
        // Each player starts as soon as its data has loaded. Its size is the test bitmap's size.
        player.setCallback(() -> {
            mLoaded++;
            try {
                player.start();
            } catch (PlayerException e) {
                throw new AssertionError(e);
            }
        });
        player.setFit(fit);
        player.setDegrees(degrees);
        player.setPlayerSize(surface.holder, surface.bitmap.getWidth(), surface.bitmap.getHeight());
        return player;
    }

    private Uri contentGif() throws Exception {
        // preInstall puts adochan.gif in the files folder.
        new EagletInstaller(mContext).preInstall();
        return Uri.fromFile(new File(mContext.getFilesDir(), "adochan.gif"));
    }

    @Test
    public void playsAGifFileCentredFrameByFrame() throws Exception {
        // Unscaled and centred on 300x500, the GIF's (x, y) lands at (x + 30, y + 50).
        TestSurface surface = new TestSurface(300, 500);
        GifPlayer player = player(surface, GifPlayer.FIT_NONE, GifPlayer.DEGREES_0);
        player.setDataSource(contentGif());
        finishBackgroundWork();
        assertEquals(1, mLoaded);
        // (110, 150) is the GIF's (80, 100), inside the red square.
        assertEquals(Color.RED, surface.colorAt(110, 150));
        // (20, 40) lies outside the GIF's area, which starts at (30, 50), and is drawn black.
        assertEquals(Color.BLACK, surface.colorAt(20, 40));
        // 750 ms falls in the second frame. (190, 250) is the GIF's (160, 200), inside the green
        // square.
        elapse(750);
        assertEquals(Color.GREEN, surface.colorAt(190, 250));

        player.pause();
        // Pausing clears the surface to black at once, and nothing is drawn while paused.
        assertEquals(Color.BLACK, surface.colorAt(190, 250));
        elapse(100);
        assertEquals(Color.BLACK, surface.colorAt(190, 250));
        player.resume();
        elapse(0);
        // Resuming shows the first frame again.
        assertEquals(Color.RED, surface.colorAt(110, 150));

        // The play count is 1: after one duration, 1.5 s, nothing more is drawn.
        elapse(1600);
        surface.bitmap.eraseColor(Color.TRANSPARENT);
        elapse(100);
        assertEquals(Color.TRANSPARENT, surface.colorAt(110, 150));
        // Started again, it plays from the start.
        player.start();
        elapse(0);
        assertEquals(Color.RED, surface.colorAt(110, 150));

        player.destroy();
        assertEquals(PlayerInterface.Status.DESTROYED, player.getStatus());
    }

    @Test
    public void fitWidthScalesAndTheDegreesTurn() throws Exception {
        Uri gif = contentGif();
        // Fitted to a width of 480 the GIF doubles: the red square covers 40..280 x 80..320.
        TestSurface wide = new TestSurface(480, 800);
        player(wide, GifPlayer.FIT_WIDTH, GifPlayer.DEGREES_0).setDataSource(gif);
        finishBackgroundWork();
        // (60, 100) is the GIF's (30, 50) doubled, inside the red square.
        assertEquals(Color.RED, wide.colorAt(60, 100));

        // Turned, the GIF's (x, y) lands at (y + 50, 270 - x) at 270 degrees on 500x300, at
        // (450 - y, x + 30) at 90 on 500x300 and at (270 - x, 450 - y) at 180 on 300x500: degrees,
        // surface size, a point in the red square and one outside it.
        int[][] turns = {{GifPlayer.DEGREES_270, 500, 300, 100, 240, 250, 100},
                {GifPlayer.DEGREES_90, 500, 300, 350, 100, 250, 100}, {GifPlayer.DEGREES_180, 300, 500, 200, 350, 100, 100}};
        // At 270 degrees, (100, 240) is the GIF's (30, 50), inside the red square, and (250, 100)
        // is its (170, 200), on white.
        for (int[] turn : turns) {
            TestSurface turned = new TestSurface(turn[1], turn[2]);
            player(turned, GifPlayer.FIT_NONE, turn[0]).setDataSource(gif);
            finishBackgroundWork();
            assertEquals("at " + turn[0], Color.RED, turned.colorAt(turn[3], turn[4]));
            assertEquals("at " + turn[0], Color.WHITE, turned.colorAt(turn[5], turn[6]));
        }
    }

    @Test
    public void aStartBeforeTheDataOrTheSurfacePlaysOnceTheyAreThere() throws Exception {
        TestSurface surface = new TestSurface(300, 500);
        GifPlayer player = player(surface, GifPlayer.FIT_NONE, GifPlayer.DEGREES_0);
        // Started with no data yet. The start is kept and playing begins when the data arrives.
        player.start();
        elapse(0);
        Uri gif = contentGif();
        player.setDataSource(gif);
        finishBackgroundWork();
        assertEquals(Color.RED, surface.colorAt(110, 150));

        // A new load that is cancelled leaves nothing to draw until the next one.
        player.setDataSource(gif);
        // The cancelled load never calls back, so only the first and the last load count, making
        // 2.
        player.cancelLoad();
        elapse(0);
        player.setDataSource(gif);
        finishBackgroundWork();
        assertEquals(2, mLoaded);

        // Started before it has a surface, it draws nothing until it is given one.
        GifPlayer sizeless = new GifPlayer(mContext);
        sizeless.setDataSource(gif);
        finishBackgroundWork();
        sizeless.start();
        elapse(0);
        TestSurface later = new TestSurface(300, 500);
        sizeless.setPlayerSize(later.holder, 300, 500);
        sizeless.start();
        elapse(0);
        assertEquals(Color.RED, later.colorAt(110, 150));
    }

    @Test
    public void playsAGifStreamFromInsideAZip() throws Exception {
        TestSurface surface = new TestSurface(300, 500);
        // The GIF comes as a stream from an entry of a zip stream, not as a file.
        ZipFolder zip = new ZipFolder(new ZipInputStream(mContext.getAssets().open("content.zip")));
        player(surface, GifPlayer.FIT_NONE, GifPlayer.DEGREES_0).setDataSource(zip.openInputStream("adochan.gif"));
        finishBackgroundWork();
        assertEquals(Color.RED, surface.colorAt(110, 150));
    }

    @Test
    public void aBrokenFileGivesTheReadErrorToast() throws Exception {
        File broken = new File(mContext.getFilesDir(), "broken.gif");
        Files.write(broken.toPath(), "GIF89a, but broken".getBytes("US-ASCII"));
        player(new TestSurface(10, 10), GifPlayer.FIT_NONE, GifPlayer.DEGREES_0).setDataSource(Uri.fromFile(broken));
        finishBackgroundWork();
        // Unreadable data shows a toast and never calls onDataLoaded.
        assertEquals("Gif contents read error", ShadowToast.getTextOfLatestToast());
        assertEquals(0, mLoaded);
    }

    @Test
    public void refusesBadArguments() throws Exception {
        GifPlayer player = new GifPlayer(mContext);
        // Null callback, zero width and an empty Uri throw PlayerException. Only unsupported
        // degrees throw IllegalArgumentException.
        assertThrows(PlayerException.class, () -> player.setCallback(null));
        assertThrows(PlayerException.class, () -> player.setPlayerSize(new TestSurface(1, 1).holder, 0, 10));
        assertThrows(PlayerException.class, () -> player.setDataSource(Uri.EMPTY));
        assertThrows(IllegalArgumentException.class, () -> player.setDegrees(45));
    }
}
