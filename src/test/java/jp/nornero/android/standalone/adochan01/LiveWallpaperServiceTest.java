/*
 * Drives the wallpaper through the host's order of calls on a bitmap-backed test surface and
 * checks pixels. The GIF plays while visible, goes black when hidden and resumes from red when
 * shown again. It then moves to a larger surface and is destroyed with the engine. A settings file
 * that names a missing GIF gives the read error toast and no picture.
 */
package jp.nornero.android.standalone.adochan01;

import static jp.nornero.android.gifplayer.TestSurface.elapse;
import static jp.nornero.android.gifplayer.TestSurface.finishBackgroundWork;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import jp.nornero.android.alice.common.PlayerInterface;
import jp.nornero.android.eaglet.EagletInstaller;
import jp.nornero.android.gifplayer.GifPlayer;
import jp.nornero.android.gifplayer.TestSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the wallpaper as the host would. The content's GIF is 240x400 with a red, a green and a blue
 * square, 0.5 s each; on a 240x400 surface FIT_PW_STANDARD halves it and centres it at (60, 100).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperServiceTest {

    /**
     * The same size as the GIF, so the fit halves it.
     */
    private final TestSurface mSurface = new TestSurface(240, 400);

    private WallpaperService.Engine startEngine() {
        // Robolectric builds the service, and the engine is taken from it as the host would.
        WallpaperService.Engine engine = Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
        engine.onCreate(mSurface.holder);
        engine.onSurfaceCreated(mSurface.holder);
        engine.onSurfaceChanged(mSurface.holder, PixelFormat.RGBA_8888, 240, 400);
        engine.onVisibilityChanged(true);
        return engine;
    }

    @Test
    public void playsTheContentGifWhileVisible() throws Exception {
        WallpaperService.Engine engine = startEngine();
        // Lets the GIF load and runs the posted load callback, which resumes the player.
        finishBackgroundWork();
        // Red at 20..140 x 40..160 halves to 10..70 x 20..80, then shifts by (60, 100) to 70..130
        // x 120..180, which holds (100, 150). (30, 30) lies outside the picture.
        assertEquals(Color.RED, mSurface.colorAt(100, 150));
        assertEquals(Color.WHITE, mSurface.colorAt(140, 200));
        assertEquals(Color.BLACK, mSurface.colorAt(30, 30));

        // 750 ms falls in the green frame: 100..220 x 140..260 halves and shifts to 110..170 x
        // 170..230, which holds (140, 200).
        elapse(750);
        assertEquals(Color.GREEN, mSurface.colorAt(140, 200));
        assertEquals(Color.WHITE, mSurface.colorAt(100, 150));

        engine.onVisibilityChanged(false);
        assertEquals(Color.BLACK, mSurface.colorAt(140, 200));
        elapse(100);
        assertEquals(Color.BLACK, mSurface.colorAt(140, 200));

        engine.onVisibilityChanged(true);
        elapse(0);
        assertEquals(Color.RED, mSurface.colorAt(100, 150));

        // At 480x800 the fit keeps the GIF's own size, centred at (120, 200).
        TestSurface large = new TestSurface(480, 800);
        // Red lands unscaled at 140..260 x 240..360, which holds (200, 300); (100, 190) is outside
        // the picture.
        engine.onSurfaceChanged(large.holder, PixelFormat.RGBA_8888, 480, 800);
        elapse(0);
        assertEquals(Color.RED, large.colorAt(200, 300));
        assertEquals(Color.BLACK, large.colorAt(100, 190));

        // Reads the private player so its status can be checked after the engine is destroyed.
        Field player = engine.getClass().getDeclaredField("mPlayer");
        player.setAccessible(true);
        engine.onDestroy();
        assertEquals(PlayerInterface.Status.DESTROYED, ((GifPlayer) player.get(engine)).getStatus());
    }

    @Test
    public void aMissingGifGivesTheReadErrorToastAndDrawsNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new EagletInstaller(context).preInstall();
        // Overwrites the installed settings after the pre-install, so the GIF name points to a
        // file that does not exist.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "config.txt"))) {
            out.write("Alice-Gif-Type: missing.gif\nAlice-Gif-PlayCount: 0\nAlice-Gif-Rotation: N\n".getBytes("UTF-8"));
        }

        startEngine();
        finishBackgroundWork();
        // Extra ticks show that nothing is drawn even after time passes.
        elapse(100);
        assertEquals("Gif contents read error", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.BLACK, mSurface.colorAt(100, 150));
    }
}
