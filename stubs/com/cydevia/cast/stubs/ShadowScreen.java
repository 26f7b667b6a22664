package com.cydevia.cast.stubs;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * Stand-in for the screen that a virtual display shows into an ImageReader's surface: Robolectric's
 * readers give no pixels. The caller shows a Bitmap; the reader whose surface was last handed out
 * gets it as one RGBA image, rows padded past the width as on many devices or not, through its
 * listener's executor.
 */
@Implements(ImageReader.class)
public class ShadowScreen {
    private static final int ROW_PADDING = 64;
    private static ShadowScreen shownOn;

    @RealObject
    private ImageReader reader;
    private Image latestImage;

    public static void show(Bitmap screen, boolean paddedRows) {
        ShadowScreen target = shownOn;
        if (target == null) {
            return;
        }
        int rowStride = screen.getWidth() * 4 + (paddedRows ? ROW_PADDING : 0);
        ByteBuffer pixels = ByteBuffer.allocate(screen.getWidth() * 4 * screen.getHeight());
        screen.copyPixelsToBuffer(pixels);
        ByteBuffer rows = ByteBuffer.allocateDirect(rowStride * screen.getHeight());
        for (int y = 0; y < screen.getHeight(); y++) {
            rows.position(y * rowStride);
            rows.put(pixels.array(), y * screen.getWidth() * 4, screen.getWidth() * 4);
        }
        rows.rewind();
        target.latestImage = new RgbaImage(screen.getWidth(), screen.getHeight(), rowStride, rows);
        ImageReader reader = target.reader;
        ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
        Executor executor = ReflectionHelpers.getField(reader, "mListenerExecutor");
        if (listener != null && executor != null) {
            executor.execute(() -> listener.onImageAvailable(reader));
        }
    }

    /** The virtual display shows the screen into this reader; no buffer queue stands behind it. */
    @Implementation
    protected Surface getSurface() {
        shownOn = this;
        // A real ImageReader hands back a usable Surface; this gives null and only marks this
        // reader as the one show() feeds.
        return null;
    }

    @Implementation
    protected Image acquireLatestImage() {
        // Unlike ImageReader, this never throws when too many images are held open, and only the
        // last shown image is kept.
        Image image = latestImage;
        latestImage = null;
        return image;
    }

    private static class RgbaImage extends Image {
        private final int width;
        private final int height;
        private final long timestamp = System.nanoTime();
        private final Plane plane;

        RgbaImage(int width, int height, int rowStride, ByteBuffer buffer) {
            this.width = width;
            this.height = height;
            plane = new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            };
        }

        @Override
        public int getFormat() {
            return PixelFormat.RGBA_8888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{plane};
        }

        /**
         * Closing frees nothing and the plane stays readable, whereas a closed real Image throws
         * on later access.
         */
        @Override
        public void close() {
        }
    }
}
