package ind.fem.black.rayyan.blendicons.filters;

import android.graphics.Bitmap;

/**
 * An image as ARGB pixels (not premultiplied, row by row), the type the filters work on.
 */
public class AndroidImage {
    public final int width;
    public final int height;
    public final int[] pixels;

    public AndroidImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public AndroidImage(Bitmap bitmap) {
        this(bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** The pixel at x, y; coordinates outside the image read the nearest edge pixel. */
    public int get(int x, int y) {
        x = x < 0 ? 0 : x >= width ? width - 1 : x;
        y = y < 0 ? 0 : y >= height ? height - 1 : y;
        return pixels[y * width + x];
    }

    /** A new mutable ARGB_8888 bitmap holding these pixels. */
    public Bitmap getImage() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
