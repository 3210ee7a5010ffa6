/*
 * Renders a string either as a Code 128 barcode or as a QR code bitmap, sized from the screen
 * width. ZXing encodes the value into a BitMatrix. The matrix is then copied pixel by pixel into
 * an ARGB_8888 Bitmap, with set bits black and clear bits white. On an encoding failure each
 * method prints the stack trace and returns null, so callers must handle a missing bitmap.
 */
package calsavia.com.chungyo_android.GlobalUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.OneDimensionalCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

// BarcodeUtils : 產生QR code & 1D Barcode
public class BarcodeUtils {

    /**
     * Default： BarcodeFormat.CODE_128
     * Size：螢幕寬度的0.85
     */
    public static Bitmap buildBarcode(Context ctx, String value) {
        // For example, a 1080-pixel-wide screen gives 918 × 229, because 918 / 4 = 229.5 is cut to
        // 229 by integer division.
        int barcode_width = (int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.85);
        int barcode_height = barcode_width / 4;

        //建立編碼器(OneDimensionalCodeWriter)
        OneDimensionalCodeWriter writer = new Code128Writer();


        try {
            //建立BitMaxic
            BitMatrix bitMatrix = writer.encode(value, BarcodeFormat.CODE_128, barcode_width, barcode_height);

            //建立Bitmap
            Bitmap bmp = Bitmap.createBitmap(barcode_width, barcode_height, Bitmap.Config.ARGB_8888);

            // The outer loop walks rows (x up to the height) and the inner loop walks columns (y
            // up to the width), so setPixel and get take (column, row).
            for (int x = 0; x < barcode_height; x++) {
                for (int y = 0; y < barcode_width; y++) {
                    bmp.setPixel(y, x, bitMatrix.get(y, x)
                            ? Color.BLACK
                            : Color.WHITE);
                }
            }
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception ends here, including content that Code 128 cannot encode, and the
            // result is null.
            return null;
        }

    }

    /**
     * 使用ZXING 建立QRCode
     * 建立QR Code(Quick Response Code)
     * Default： BarcodeFormat.QR_CODE
     * Size：螢幕寬度的0.6
     */
    public static Bitmap buildQRcode(Context ctx, String value) {
        //產生出來的image大小為螢幕寬度的0.6
        int imageSize = (int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.6);

        // An EnumMap keyed by EncodeHintType carries the encoder options into writer.encode.
        Map<EncodeHintType, Object> hintsMap = new EnumMap<>(EncodeHintType.class);
        // Text is encoded as UTF-8, so non-ASCII content such as Chinese survives the round trip.
        hintsMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");

        MultiFormatWriter writer = new MultiFormatWriter();
        try {
            //設定QR code容錯等級
            hintsMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

            //建立BitMaxic
            BitMatrix bitMatrix = writer.encode(value, BarcodeFormat.QR_CODE, imageSize, imageSize, hintsMap);

            //建立Bitmap
            Bitmap bmp = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);

            //設定顏色
            int color = Color.BLACK;
            // The bitmap is square, for example 648 × 648 on a 1080-pixel-wide screen, since 1080
            // × 0.6 = 648.
            for (int x = 0; x < imageSize; x++) {
                for (int y = 0; y < imageSize; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? color : Color.WHITE);
                }
            }
            return bmp;

        } catch (WriterException e) {
            e.printStackTrace();
            // Only WriterException is caught here; other runtime exceptions from encode reach the
            // caller.
            return null;
        }
    }
}
