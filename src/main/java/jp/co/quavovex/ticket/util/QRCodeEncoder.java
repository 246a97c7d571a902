/*
 * Renders a string as a QR code bitmap using ZXing, turning the encoder's bit matrix into opaque
 * black and white ARGB pixels.
 */
package jp.co.quavovex.ticket.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

/**
 * QRCode encoder
 */
public class QRCodeEncoder {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    /**
     * Create a bitmap of qr code.
     */
    public static Bitmap encodeAsBitmap(String input, int width, int height) throws WriterException {
        // Hints, including the 2-module margin, are set only when the input has a character above
        // 0xFF. Otherwise null hints leave charset and margin at ZXing's defaults.
        String encoding = guessAppropriateEncoding(input);
        Hashtable hints = null;
        if (encoding != null) {
            hints = new Hashtable(2);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
            hints.put(EncodeHintType.MARGIN, 2);
        }
        BitMatrix result = new MultiFormatWriter().encode(input, BarcodeFormat.QR_CODE, width, height, hints);
        // The bitmap is sized from the returned matrix, not from the requested width and height.
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Row-major layout: pixel (x, y) is stored at y * w + x, which matches the stride w
            // passed to setPixels.
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Returns UTF-8 as soon as one char exceeds 0xFF, as any kana does. Null means every char fits
     * in a single byte.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }
}
