// Stand-in for the ZBar scanner view of me.dm7.barcodescanner (the real one needs a camera and a
// native decoder, which the JVM host has not got). The camera's part is the static scan(text):
// it hands a scanned text to the view whose camera is running.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import java.util.List;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result result);
    }

    private static ZBarScannerView running;
    private ResultHandler resultHandler;

    public ZBarScannerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setResultHandler(ResultHandler handler) {
        resultHandler = handler;
    }

    public void startCamera(int cameraId) {
        running = this;
    }

    public void stopCamera() {
        if (running == this) {
            running = null;
        }
    }

    public void setFlash(boolean flash) {
    }

    public void setAutoFocus(boolean autoFocus) {
    }

    public void setFormats(List<BarcodeFormat> formats) {
    }

    public void resumeCameraPreview(ResultHandler handler) {
        resultHandler = handler;
    }

    /** Hands text to the running camera's handler, as a decoded code; false if no camera runs. */
    public static boolean scan(String text) {
        ZBarScannerView view = running;
        if (view == null || view.resultHandler == null) {
            return false;
        }
        ResultHandler handler = view.resultHandler;
        view.resultHandler = null; // one result per preview, until resumeCameraPreview
        view.post(() -> handler.handleResult(new Result(text)));
        return true;
    }
}
