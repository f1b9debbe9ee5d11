package jp.nornero.android.gifplayer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

/**
 * A SurfaceHolder whose canvas draws into a Bitmap, and the clock and looper that the player runs
 * on: the player reads real time, and the main looper runs its draw ticks, 25 ms apart.
 */
public final class TestSurface {
    public final Bitmap bitmap;
    public final SurfaceHolder holder;

    public TestSurface(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Every call but lockCanvas returns null. Posting the canvas therefore does nothing and
        // the drawing stays in the bitmap. A method with a primitive result would throw
        // NullPointerException on that null.
        holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(bitmap) : null);
    }

    public int colorAt(int x, int y) {
        return bitmap.getPixel(x, y);
    }

    /**
     * Waits (bounded) for the background work of the AsyncTasks, which run one at a time on
     * SERIAL_EXECUTOR, then runs what they posted to the main looper.
     */
    public static void finishBackgroundWork() throws Exception {
        // mActive is the executor's private field for the running task, read by reflection. It is
        // non-null while one runs.
        Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
        active.setAccessible(true);
        // At most 1000 waits of 10 ms, about 10 s. After that the test goes on and its checks fail
        // if the work is unfinished.
        for (int i = 0; i < 1000 && active.get(AsyncTask.SERIAL_EXECUTOR) != null; i++) {
            Thread.sleep(10);
        }
        // Runs what the tasks posted to the main looper, their results included.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given real time pass (the player's clock), then runs two of the player's draw ticks. */
    public static void elapse(long millis) throws InterruptedException {
        // A real sleep, since the player reads real time. The looper's 50 ms then runs two ticks
        // 25 ms apart.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
