package com.soltenor.cutecat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Live wallpaper service. Each engine cycles through a fixed list of images on a background
 * thread.
 */
public class CutecatWallpaper extends WallpaperService {
    @Override
    public Engine onCreateEngine() {
        return new Customwallpaper();
    }

    /**
     * Wallpaper service engine for the slideshow.
     */
    private class Customwallpaper extends Engine {

        /**
         * Helper class that draws the background and computes the image
         * scale and position.
         */
        private final CutecatBrain cutecatBrain;
        /**
         * Equals CutecatBrain's stretch id, so each image fills both screen axes.
         */
        private final String mImageScale = "fullScreen";
        private int mPosition = 0;
        /**
         * Delay between frames in milliseconds. It is re-read every time the wallpaper becomes
         * visible.
         */
        int mFrameDuration;
        private SlideshowThread mDrawWallpaper;
        private final int[] mImagelist;

        public Customwallpaper() {
            // Load the brain
            cutecatBrain = new CutecatBrain(getApplicationContext(), getResources());
            mImagelist = new int[] {R.drawable.cat, R.drawable.cat1, R.drawable.cat2, R.drawable.cat3};

        }

        @Override
        public void onVisibilityChanged(final boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                // The "speed" preference is stored as a string. A non-numeric value throws
                // NumberFormatException. The default is 10000 ms, or 10 seconds.
                mFrameDuration = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("speed", "10000"));
                // A new thread is started on each show, because a stopped thread cannot be
                // restarted.
                mDrawWallpaper = new SlideshowThread();
                mDrawWallpaper.start();
            } else {
                mDrawWallpaper.stopRunning();
            }
        }


        @Override
        public void onSurfaceDestroyed(final SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            try {
                // join waits for the thread to leave its loop, so it no longer draws on the
                // destroyed surface. The interrupt ends its sleep, so join does not wait for it.
                mDrawWallpaper.stopRunning();
                mDrawWallpaper.interrupt();
                mDrawWallpaper.join();
            } catch (final InterruptedException e) {
                // ignore
            }
        }

        /**
         * Wraps to 0 after the last entry, so mPosition stays a valid index into mImagelist.
         */
        private void incrementCounter() {
            mPosition++;
            if (mPosition >= mImagelist.length) {
                mPosition = 0;
            }
        }

        /**
         * Draw one frame of the image. This method will be called by the
         * {@link SlideshowThread slideshow thread}.
         */
        private void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                // lockCanvas returns null when no surface is available. Then nothing is drawn or
                // posted.
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    // Call methods to draw the current image
                    drawImage(canvas);
                }
            } finally {
                // Posting in finally releases the lock even when drawing throws.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }

        /**
         * Load the current image, and renders it on the {@link Canvas}.
         *
         * @param canvas The {@link Canvas} to draw on.
         */
        private void drawImage(final Canvas canvas) {
            // The bitmap is decoded on every frame. The background is drawn before canvas.scale
            // and the image after it, so only the image is scaled.
            final Bitmap image  = BitmapFactory.decodeResource(getResources(), mImagelist[mPosition]);

            // Draw the background
            cutecatBrain.setBackground(canvas);

            // Determine the scale of the image, based on the image's size.

            final PointF scale = cutecatBrain.getCanvasScale(mImageScale, image.getWidth(),
                    image.getHeight());

            // Modify the canvas (using matrixes) to ensure the image
            // fits inside the screen.

            canvas.scale(scale.x, scale.y);

            // Determine the location of the image on the screen to render it
            // in the center.
            final Point pos = cutecatBrain.getImagePos(scale, image.getWidth(),
                    image.getHeight());

            // Draw this image onto the canvas
            canvas.drawBitmap(image, pos.x, pos.y, null);
        }


        /**
         * The slideshow thread is responsible for changing the images in a
         * separate thread, rather than modifying the images inside a callback
         * from the wallpaper service.
         */
        public class SlideshowThread extends Thread {

            /**
             * Whether or not to continue running the slideshow thread.
             */
            private volatile boolean continueRunning = true;

            /**
             * Stop the execution of this thread. If the duration to wait until
             * the next frame is already running, it will take until that sleep
             * time is finished before this thread can really be stopped.
             */
            public void stopRunning() {
                continueRunning = false;
            }

            @Override
            public void run() {
                // Any exception, including an interrupt during sleep, silently ends the slideshow.
                try {
                    // The flag is checked only between frames.
                    while (continueRunning) {
                        // Draw the next frame
                        drawFrame();
                        // Increment the counter
                        incrementCounter();
                        // Sleep the required amount of milliseconds
                        sleep(mFrameDuration);
                    }
                } catch (final Exception e) {
                    // ignore exceptions
                }
            }
        }
    }
}
