// Stand-in for the ZBar Android SDK, which can't be had: it hands the frame to ZXing to decode.
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.Map;

public class ImageScanner {
    private static final Map<DecodeHintType, Object> HINTS = Collections.<DecodeHintType, Object>singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);

    private final MultiFormatReader mReader = new MultiFormatReader();
    private SymbolSet mResults = new SymbolSet();

    /** ZXing needs no settings; ZBar's are accepted and ignored. */
    public void setConfig(int symbol, int config, int value) {
    }

    /**
     * Looks for a barcode along the rows of the frame and, like ZBar, along its columns too.
     * Returns the number of symbols found.
     */
    public int scanImage(Image image) {
        mResults = new SymbolSet();
        Result result = decode(image.mData, image.mWidth, image.mHeight);
        if (result == null) {
            byte[] turned = new byte[image.mWidth * image.mHeight];
            for (int y = 0; y < image.mHeight; y++)
                for (int x = 0; x < image.mWidth; x++)
                    turned[x * image.mHeight + y] = image.mData[y * image.mWidth + x];
            result = decode(turned, image.mHeight, image.mWidth);
        }
        if (result != null)
            mResults.add(new Symbol(result.getBarcodeFormat() == BarcodeFormat.CODE_128 ? 128 : 0, result.getText()));
        return mResults.size();
    }

    private Result decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return mReader.decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS);
        } catch (ReaderException e) {
            return null;
        }
    }

    public SymbolSet getResults() {
        return mResults;
    }
}
