/*
 * Robolectric tests that drive the real wallpaper service's engine through visibility and surface
 * callbacks and check what it draws. ShadowEngine stands in for the host: it hands out canvases
 * backed by bitmaps and records every posted frame in static lists. Those lists are shared by all
 * tests, so each test calls reset before it builds an engine. Timing is checked with awaitFrames
 * and with plain sleeps against the "speed" preference, which sets the milliseconds between
 * slides.
 */
package com.soltenor.cutecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics makes drawing write real pixels into the bitmaps, which assertFilledWith
 * compares.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CutecatWallpaperTest {

    /** The engine of the real service, after storing speed as the "speed" preference if given. */
    static WallpaperService.Engine engine(final String speed) {
        // With null nothing is written, so the engine sees no speed stored by this call.
        if (speed != null) {
            setSpeed(speed);
        }
        // The preference is stored first, so it is already in place whenever the engine reads it.
        return Robolectric.buildService(CutecatWallpaper.class).create().get().onCreateEngine();
    }

    private static void setSpeed(final String speed) {
        // commit writes at once, before the service and its engine are built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("speed", speed).commit();
    }

    /** Asserts that every pixel of the frame has the colour of the drawable. */
    private static void assertFilledWith(final int drawable, final Bitmap frame) {
        // Only pixel (0,0) is read, so this assumes each drawable is one solid colour; any stretch
        // of it must then give that colour everywhere.
        final int colour = BitmapFactory.decodeResource(
                RuntimeEnvironment.getApplication().getResources(), drawable).getPixel(0, 0);
        final int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        for (final int pixel : pixels) {
            // Hex strings make a failing pixel readable as ARGB.
            assertEquals(Integer.toHexString(colour), Integer.toHexString(pixel));
        }
    }

    @Test
    public void slideshowDrawsEachCatStretchedInTurnAndStopsWhenHidden() throws Exception {
        ShadowEngine.reset(true);
        final WallpaperService.Engine engine = engine("100");
        engine.onVisibilityChanged(true);
        // At 100 ms per slide, five frames should come well within 5 s.
        assertTrue(ShadowEngine.awaitFrames(5, 5000) >= 5);
        engine.onVisibilityChanged(false);
        // Four slides, then back to the first: the fifth frame must show cat again.
        final int[] order = {R.drawable.cat, R.drawable.cat1, R.drawable.cat2, R.drawable.cat3, R.drawable.cat};
        for (int i = 0; i < order.length; i++) {
            assertFilledWith(order[i], ShadowEngine.frames.get(i));
        }
        // The 300 ms wait lets a frame already under way be posted. At 100 ms per slide, the next
        // 500 ms would add about five frames if the loop still ran.
        Thread.sleep(300);
        final int drawn = ShadowEngine.frames.size();
        Thread.sleep(500);
        assertEquals(drawn, ShadowEngine.frames.size());
    }

    @Test
    public void speedPreferenceSetsTheDelayEachTimeTheWallpaperShowsAndDestroyDoesNotWaitItOut() throws Exception {
        ShadowEngine.reset(true);
        final WallpaperService.Engine engine = engine(null);
        engine.onVisibilityChanged(true);
        Thread.sleep(1000);
        engine.onVisibilityChanged(false);
        // Only one frame in 1000 ms shows that the delay with no preference set is longer than a
        // second.
        assertEquals(1, ShadowEngine.frames.size());
        // Destroying the surface must not wait out the 10 s sleep.
        final long start = System.nanoTime();
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        // The 2 s bound is far below the default sleep, so the destroy callback must interrupt or
        // skip the wait.
        assertTrue(System.nanoTime() - start < 2_000_000_000L);

        // The speed changes after the engine exists, so the next show must read the preference
        // again for 50 ms to apply.
        setSpeed("50");
        engine.onVisibilityChanged(true);
        final int drawn = ShadowEngine.awaitFrames(6, 2000);
        engine.onVisibilityChanged(false);
        assertTrue("frames at 50 ms: " + drawn, drawn >= 6);
    }

    @Test
    public void withoutSurfaceNothingIsDrawnAndTheSlideshowGoesOn() throws Exception {
        // With no surface, lockCanvas yields null for every request.
        ShadowEngine.reset(false);
        final WallpaperService.Engine engine = engine("50");
        engine.onVisibilityChanged(true);
        Thread.sleep(500);
        engine.onVisibilityChanged(false);
        // At 50 ms, 500 ms allows about ten slides. At least three canvas requests show the loop
        // keeps going after null canvases, and none is ever posted.
        assertTrue("canvas asked for " + ShadowEngine.locks + " times", ShadowEngine.locks >= 3);
        assertEquals(0, ShadowEngine.frames.size());
    }

    @Test
    public void brainScalesAndCentresOnTheDisplay() {
        final Point display = ShadowEngine.displaySize();
        final CutecatBrain brain = new CutecatBrain(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getResources());

        // Stretch scales each axis on its own.
        final PointF stretch = brain.getCanvasScale("fullScreen", display.x / 2, display.y * 2);
        // For fullScreen, with an image half as wide and twice as tall as the display, the scales
        // are x = 1 / 0.5 = 2 and y = 1 / 2 = 0.5.
        assertEquals(2f, stretch.x, 1e-4f);
        assertEquals(0.5f, stretch.y, 1e-4f);
        // Other modes shrink by the smaller ratio, and never grow.
        final PointF shrink = brain.getCanvasScale("fit", display.x * 2, display.y);
        // For fit, ratios of 0.5 and 1 give the smaller one, 0.5, on both axes. A half-size image
        // would give 2 but is capped at 1.
        assertEquals(new PointF(0.5f, 0.5f), shrink);
        assertEquals(new PointF(1f, 1f), brain.getCanvasScale("fit", display.x / 2, display.y / 2));

        // Positions are in the scaled canvas' units, centred on the display.
        assertEquals(new Point(0, display.y / 2), brain.getImagePos(shrink, display.x * 2, display.y));
        // At scale 0.5 the display spans twice its size in canvas units. A double-width image
        // gives x = (2·dx − 2·dx) / 2 = 0 and y = (2·dy − dy) / 2 = dy / 2. A display-sized image
        // gives (dx / 2, dy / 2).
        assertEquals(new Point(display.x / 2, display.y / 2),
                brain.getImagePos(new PointF(0.5f, 0.5f), display.x, display.y));
    }
}
