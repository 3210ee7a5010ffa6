package calsavia.com.chungyo_android.ScannerUtils;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.R;

/**
 * Camera page for receipts and QR points (mode from ViewControl.scanComeFromQRcodeOrNot). It holds
 * the scanner fragment under a bar with the remind text and the flash switch, which the fragment
 * reads from ViewControl on resume; the fragment's dialogs close this page with onBackPressed.
 */
public class ScannerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        // Set before the fragment resumes, which reads both.
        ViewControl.tv_scanner_remind_text = findViewById(R.id.tv_scanner_remind_text);
        ViewControl.bt_scanner_switch = findViewById(R.id.bt_scanner_switch);

        findViewById(R.id.bt_scanner_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_scanner, newScannerFragment()).commit();
        }
    }

    protected Fragment newScannerFragment() {
        return new FullScannerFragment();
    }
}
