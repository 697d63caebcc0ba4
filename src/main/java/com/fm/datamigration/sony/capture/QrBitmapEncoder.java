/*
 * Turns a text string into a square QR code bitmap of the requested size using ZXing, with the
 * text encoded as UTF-8. encode builds a module matrix and paints each module into an ARGB pixel
 * array. It then returns a centred crop of that image.
 */
package com.fm.datamigration.sony.capture;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;

import java.util.HashMap;
import java.util.Map;

import app.util.Logger;

import com.google.zxing.common.BitMatrix;

public final class QrBitmapEncoder {
    private String content;
    private BarcodeFormat format = BarcodeFormat.QR_CODE;
    private boolean inverted;
    private final int size;

    QrBitmapEncoder(int size, String content) {
        this.size = size;
        this.content = content;
        this.inverted = false;
    }

    /**
     * Returns null for empty content or when the writer rejects its arguments with
     * IllegalArgumentException. A WriterException still reaches the caller.
     */
    Bitmap encode() throws WriterException {
        String content = this.content;
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix;
        try {
            matrix = new com.google.zxing.MultiFormatWriter().encode(content, this.format, this.size, this.size, hints);
        } catch (IllegalArgumentException e) {
            Logger.error("QRCodeEncoder", "Failed to encode: " + e);
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Pixels are stored row by row: for width 100, module (5, 2) lands at index 2*100+5 = 205.
        // Unset modules are opaque white.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? (this.inverted ? 0x0C000000 : 0xFF000000) : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        // Crop the centre part of the code to trim the surrounding margin
        int croppedWidth = (int) (width * 0.8695652F);
        int croppedHeight = (int) (height * 0.8695652F);
        Bitmap cropped = Bitmap.createBitmap(bitmap, (width - croppedWidth) / 2, (height - croppedHeight) / 2,
                croppedWidth, croppedHeight, null, false);
        // Only the cropped copy is returned, so the full-size bitmap is released here.
        bitmap.recycle();
        return cropped;
    }
}
