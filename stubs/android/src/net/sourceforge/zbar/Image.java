// Stand-in for the ZBar Android SDK, which can't be had: a greyscale (Y800) camera frame.
package net.sourceforge.zbar;

public class Image {
    final int mWidth;
    final int mHeight;
    byte[] mData;

    /** Only "Y800" is used: the luminance bytes at the start of the frame. */
    public Image(int width, int height, String format) {
        mWidth = width;
        mHeight = height;
    }

    public void setData(byte[] data) {
        mData = data;
    }
}
