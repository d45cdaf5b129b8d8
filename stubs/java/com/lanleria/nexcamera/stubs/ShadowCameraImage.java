package com.lanleria.nexcamera.stubs;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

/**
 * Stand-in for the camera's image data: an ImageReader's image gives the three YUV_420_888 planes
 * of a test card the size of the image, chroma interleaved (pixel stride 2). Its four quadrants
 * differ so that turning and mirroring show.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowCameraImage extends ShadowImageReader.ShadowSurfaceImage {

    /** Y, U, V (BT.601, full range) of the quadrants: top left, top right, bottom left, bottom right. */
    private static final int[][] QUADRANT_YUV = {
        {76, 85, 255},   // red
        {150, 44, 21},   // green
        {29, 255, 107},  // blue
        {255, 128, 128}  // white
    };

    @RealObject
    private Image mImage;
    private Image.Plane[] mPlanes;

    @Implementation
    protected Image.Plane[] getPlanes() {
        if (mPlanes == null) {
            int width = mImage.getWidth();
            int height = mImage.getHeight();
            int chromaWidth = (width + 1) / 2;
            int chromaHeight = (height + 1) / 2;
            ByteBuffer luma = ByteBuffer.allocateDirect(width * height);
            ByteBuffer chroma = ByteBuffer.allocateDirect(chromaWidth * 2 * chromaHeight);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    luma.put(y * width + x, (byte) quadrant(x, y, width, height)[0]);
                }
            }
            for (int y = 0; y < chromaHeight; y++) {
                for (int x = 0; x < chromaWidth; x++) {
                    int[] yuv = quadrant(x * 2, y * 2, width, height);
                    chroma.put(y * chromaWidth * 2 + x * 2, (byte) yuv[1]);
                    chroma.put(y * chromaWidth * 2 + x * 2 + 1, (byte) yuv[2]);
                }
            }
            // U and V share one buffer, V one byte after U.
            ByteBuffer uPlane = chroma.duplicate();
            uPlane.limit(chroma.capacity() - 1);
            ByteBuffer vPlane = chroma.duplicate();
            vPlane.position(1);
            mPlanes = new Image.Plane[]{
                new CardPlane(luma, width, 1),
                new CardPlane(uPlane.slice(), chromaWidth * 2, 2),
                new CardPlane(vPlane.slice(), chromaWidth * 2, 2)
            };
        }
        return mPlanes;
    }

    private static int[] quadrant(int x, int y, int width, int height) {
        return QUADRANT_YUV[(y < height / 2 ? 0 : 2) + (x < width / 2 ? 0 : 1)];
    }

    private static class CardPlane extends Image.Plane {
        private final ByteBuffer mBuffer;
        private final int mRowStride;
        private final int mPixelStride;

        CardPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            mBuffer = buffer;
            mRowStride = rowStride;
            mPixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return mRowStride;
        }

        @Override
        public int getPixelStride() {
            return mPixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return mBuffer;
        }
    }
}
