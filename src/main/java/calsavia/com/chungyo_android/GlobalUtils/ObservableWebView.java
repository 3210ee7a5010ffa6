/*
 * Holds at most one listener. onScrollChanged lets the WebView update first and then passes the
 * new and old offsets on, or does nothing more when no listener is set.
 */
package calsavia.com.chungyo_android.GlobalUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

// WebView that reports its scrolling to a callback
public class ObservableWebView extends WebView {

    public interface OnScrollChangedCallback {
        void onScroll(int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    private OnScrollChangedCallback mOnScrollChangedCallback;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // The base call runs first so the view's own scroll handling is done before the listener
        // sees the offsets.
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        if (mOnScrollChangedCallback != null) {
            mOnScrollChangedCallback.onScroll(scrollX, scrollY, oldScrollX, oldScrollY);
        }
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
        // Replaces any earlier listener; null stops the reports.
        mOnScrollChangedCallback = onScrollChangedCallback;
    }
}
