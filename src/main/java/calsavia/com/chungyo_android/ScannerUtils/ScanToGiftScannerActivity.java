package calsavia.com.chungyo_android.ScannerUtils;

import androidx.fragment.app.Fragment;

/**
 * Camera page for giving points by QR code (ScanToGiftAsync).
 */
public class ScanToGiftScannerActivity extends ScannerActivity {

    @Override
    protected Fragment newScannerFragment() {
        return new ScanToGiftFullScannerFragment();
    }
}
