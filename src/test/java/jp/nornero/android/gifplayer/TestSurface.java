package jp.nornero.android.gifplayer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A SurfaceHolder whose canvas draws into a Bitmap, and the clock and looper that the player runs
 * on: the player reads real time, the main looper runs its draw messages.
 */
public final class TestSurface {
    public final Bitmap bitmap;
    public final SurfaceHolder holder;

    public TestSurface(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(bitmap) : null);
    }

    public int colorAt(int x, int y) {
        return bitmap.getPixel(x, y);
    }

    /** Waits (bounded) for the AsyncTasks' background work, then runs what they posted. */
    public static void finishBackgroundWork() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 1000 && pool.getCompletedTaskCount() < pool.getTaskCount(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass in real time and on the main looper. */
    public static void elapse(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
