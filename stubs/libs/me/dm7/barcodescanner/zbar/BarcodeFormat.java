// Stand-in for me.dm7.barcodescanner's barcode formats (see ZBarScannerView): the stand-in camera
// hands in any text, so the formats are only listed.
package me.dm7.barcodescanner.zbar;

import java.util.Arrays;
import java.util.List;

public class BarcodeFormat {

    public static final List<BarcodeFormat> ALL_FORMATS = Arrays.asList(new BarcodeFormat(), new BarcodeFormat());
}
