/*
 * Passes each decoded image header to MainActivity.setSplashDecodeTargetSize, at a point before
 * pixel decoding when the decoder can still be configured.
 */
package online.weltalin.app;

import android.graphics.ImageDecoder;

public final class ImageHeaderListener implements ImageDecoder.OnHeaderDecodedListener {

    @Override
    public void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        MainActivity.setSplashDecodeTargetSize(imageDecoder, imageInfo, source);
    }
}
