/*
 * Replaces WallpaperService.Engine.getSurfaceHolder with a dynamic proxy. Its lockCanvas allocates
 * a new display-sized bitmap and returns a Canvas on it; unlockCanvasAndPost appends that bitmap
 * to frames. The engine posts from its own thread while tests read, hence volatile fields and a
 * copy-on-write list. All state but the locked bitmap is static, so reset must come before each
 * run.
 */
package com.soltenor.cutecat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the host's part that Robolectric leaves out: gives the wallpaper engine a surface whose
 * canvas draws into a Bitmap of the display's size, and keeps every frame the engine posts.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowEngine {

    /** Whether the engine has a surface; without one lockCanvas returns null. */
    static volatile boolean hasSurface = true;
    /** How often the engine asked for a canvas. */
    static volatile int locks;
    /** The frames posted, oldest first. */
    static final List<Bitmap> frames = new CopyOnWriteArrayList<>();

    /**
     * Set by lockCanvas and posted by unlockCanvasAndPost. A fresh bitmap per lock keeps earlier
     * frames from being drawn over.
     */
    private Bitmap locked;

    static void reset(final boolean surface) {
        hasSurface = surface;
        locks = 0;
        frames.clear();
    }

    /** Waits up to timeoutMs until at least count frames are posted, and returns how many are. */
    static int awaitFrames(final int count, final long timeoutMs) throws InterruptedException {
        // Polls every 20 ms, so it may return up to about 20 ms after the frames arrive. At the
        // deadline it returns fewer than count.
        final long end = System.currentTimeMillis() + timeoutMs;
        while (frames.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return frames.size();
    }

    static Point displaySize() {
        final Point size = new Point();
        // The real size is used, so frames cover the whole display.
        RuntimeEnvironment.getApplication().getSystemService(WindowManager.class)
                .getDefaultDisplay().getRealSize(size);
        return size;
    }

    @Implementation
    protected SurfaceHolder getSurfaceHolder() {
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    // Counted even when there is no surface, so tests can see requests that
                    // yielded no canvas.
                    if (method.getName().equals("lockCanvas")) {
                        locks++;
                        if (!hasSurface) {
                            return null;
                        }
                        final Point size = displaySize();
                        locked = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
                        return new Canvas(locked);
                    }
                    if (method.getName().equals("unlockCanvasAndPost")) {
                        // The bitmap stored is the one the canvas drew into, so the frame holds
                        // exactly what the engine painted.
                        frames.add(locked);
                    }
                    return null;
                });
    }
}
