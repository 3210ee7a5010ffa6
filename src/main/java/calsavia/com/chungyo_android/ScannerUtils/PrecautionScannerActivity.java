package calsavia.com.chungyo_android.ScannerUtils;

import androidx.fragment.app.Fragment;

/**
 * Camera page started for result: a scanned "http..." text comes back to the caller as the extra
 * "QRUrl" (with RESULT_CANCELED), set by PrecautionFullScannerFragment before it closes this page.
 */
public class PrecautionScannerActivity extends ScannerActivity {

    @Override
    protected Fragment newScannerFragment() {
        return new PrecautionFullScannerFragment();
    }
}
