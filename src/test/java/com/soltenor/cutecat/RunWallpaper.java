/*
 * Calls the engine in the host's order: create, surface created, surface changed to the display
 * size, then visible. It waits for five frames, hides and destroys the engine, and writes the
 * frames out.
 */
package com.soltenor.cutecat;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: runs the live wallpaper as Android would, through all four slides and back to the
 * first, and saves each posted frame as target/frames/frame<N>.png. Started by
 * {@code mvn test -Dtest=RunWallpaper}; {@code -Dspeed=<ms>} sets the "speed" preference first.
 * {@link ShadowEngine} plays Android's part of giving the engine a surface.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunWallpaper {

    @Test
    public void run() throws Exception {
        // With a surface present, every lockCanvas returns a drawable canvas.
        ShadowEngine.reset(true);
        // Without -Dspeed the property is null, so no preference is written.
        final WallpaperService.Engine engine = CutecatWallpaperTest.engine(System.getProperty("speed"));
        final SurfaceHolder holder = engine.getSurfaceHolder();
        final Point size = ShadowEngine.displaySize();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        // The reported size matches the bitmaps ShadowEngine allocates, so the engine's layout
        // fits each frame exactly.
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, size.x, size.y);
        engine.onVisibilityChanged(true);
        // The long timeout lets slow speeds finish. If fewer frames arrive, only those are saved.
        ShadowEngine.awaitFrames(5, 600_000);
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(holder);

        // The path is relative to the working directory. Files are numbered from 1 in posting
        // order.
        new File("target/frames").mkdirs();
        for (int i = 0; i < ShadowEngine.frames.size(); i++) {
            try (FileOutputStream out = new FileOutputStream("target/frames/frame" + (i + 1) + ".png")) {
                // PNG is lossless, so the quality argument has no effect.
                ShadowEngine.frames.get(i).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
