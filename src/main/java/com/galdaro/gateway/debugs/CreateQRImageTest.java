/*
 * Builds a QR code Bitmap from text with zxing. The text is encoded to a bit matrix, each module
 * is mapped to an opaque black or white ARGB pixel, and the pixel array is copied into a new
 * bitmap.
 */
package com.galdaro.gateway.debugs;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * QR code images (zxing).
 */
public class CreateQRImageTest {

	/** A black-on-white QR code of the text, width x height pixels. */
	public static Bitmap Create2DCode(String text, int width, int height) throws WriterException {
		Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		// null text is encoded as an empty string. The matrix can differ in size from the
		// requested width and height, so the bitmap uses the matrix's own size.
		BitMatrix matrix = new QRCodeWriter().encode(text == null ? "" : text,
				BarcodeFormat.QR_CODE, width, height, hints);
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				pixels[y * w + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}
}
