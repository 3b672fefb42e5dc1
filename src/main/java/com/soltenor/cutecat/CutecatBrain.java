package com.soltenor.cutecat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

/**
 * Keeps the screen size and uses it to size, scale and center the wallpaper images. Every result
 * is in pixels of the full display.
 */
class CutecatBrain {


    private Bitmap bgimagescaled;

    /**
     * Image scale id that stretches the image to fill the whole screen.
     */
    private static final String IMAGE_SCALE_STRETCH_TO_SCREEN = "fullScreen";

    /**
     * The actual screen size, in pixels
     */
    private final Point screenSize = new Point();


    /**
     * Location of the image on the screen (if image is smaller than screen).
     */
    private Point mImagepos = new Point(0, 0);

    /**
     * The resources of the application, needed to access the drawables.
     */
    private final Resources mResources;


    /**
     * Creates a new {@link CutecatBrain} and prepares the background image.
     *
     * @param context    used to query the screen size
     * @param resources  used to access the drawables
     */
    public CutecatBrain(final Context context, final Resources resources) {

        this.mResources = resources;

        final WindowManager wm =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Determine the size of the screen
        final Display display = wm.getDefaultDisplay();
        // From API 27, getRealSize includes areas taken by system decorations. getSize on older
        // versions can leave those areas out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            display.getRealSize(screenSize);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            display.getSize(screenSize);
        } else {
            // Older devices use the display's width and height directly.
            screenSize.x = display.getWidth();
            screenSize.y = display.getHeight();
        }
        scaleBackground();

    }


    private void scaleBackground() {
        final String bgImageScale = "Stretch to screen";
        final Bitmap bgImage = BitmapFactory.decodeResource(mResources, R.drawable.cat1);

        // The background is pre-scaled only in stretch mode, to the exact screen size and placed
        // at the origin. Otherwise bgimagescaled stays null.
        if (bgImageScale.equals(IMAGE_SCALE_STRETCH_TO_SCREEN)) {
            mImagepos = new Point(0, 0);
            bgimagescaled = Bitmap.createScaledBitmap(bgImage, screenSize.x, screenSize.y, true);
        }
    }

    /**
     * Must run before any canvas.scale so the background is drawn in screen pixels. Without a
     * scaled background the canvas is filled black.
     */
    public void setBackground(final Canvas canvas) {
        if (bgimagescaled != null) {
            canvas.drawBitmap(bgimagescaled, mImagepos.x, mImagepos.y, null);
        } else {
            // Fill the canvas
            canvas.drawColor(Color.BLACK);
        }
    }


    /**
     * Retrieves the width of the screen.
     *
     * @return the width of the screen, in pixels
     */
    private int getScreenWidth() {
        return screenSize.x;
    }

    /**
     * Retrieves the height of the screen.
     *
     * @return the height of the screen, in pixels
     */
    private int getScreenHeight() {
        return screenSize.y;
    }

    /**
     * Returns coordinates for a canvas that is already scaled, so the screen margin is divided by
     * the scale. Example: screen 1080, image 540, scale 1 gives x = 270. A scaled image wider than
     * the screen gives a negative offset.
     */
    public Point getImagePos(final PointF canvasScale, final int imageWidth, final int imageHeight) {
        final Point imagePos = new Point();

        imagePos.x = (int) ((getScreenWidth() - imageWidth * canvasScale.x) / 2f / canvasScale.x);
        imagePos.y = (int) ((getScreenHeight() - imageHeight * canvasScale.y) / 2f / canvasScale.y);
        return imagePos;
    }

    /**
     * Stretch mode scales each axis on its own, so the aspect ratio may change. Other modes use
     * the smaller ratio and only ever shrink. Example: screen 1080x1920, image 2160x1920 gives 0.5
     * on both axes.
     */
    public PointF getCanvasScale(final String imageScale, final int imageWidth, final int imageHeight) {
        final PointF canvasScale = new PointF(1f, 1f);

        final float ratioWidth = (float) getScreenWidth() / imageWidth;
        final float ratioHeight = (float) getScreenHeight() / imageHeight;

        if (imageScale.equals(IMAGE_SCALE_STRETCH_TO_SCREEN)) {
            canvasScale.x = ratioWidth;
            canvasScale.y = ratioHeight;
        } else {
            final float ratio = Math.min(ratioWidth, ratioHeight);

            // Only shrink the image if it is larger than the screen
            // (otherwise no need to do anything).
            if (ratio < 1) {
                canvasScale.x = ratio;
                canvasScale.y = ratio;
            }
        }
        return canvasScale;
    }

}
