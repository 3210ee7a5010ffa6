/*
 * DatePicker that takes each child added through any of its three addView overloads, lets the
 * platform add it first, and then passes it to updateView, which leaves the view as is.
 */
package calsavia.com.chungyo_android.BaseView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

public class BaseDatePicker extends DatePicker {
    /**
     * This is the only constructor, so the picker can be inflated from a layout but not built from
     * a bare Context.
     */
    public BaseDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        updateView(child);
    }

    @Override
    public void addView(View child, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, params);
        updateView(child);
    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        updateView(child);
    }

    private void updateView(View view) {

    }
}
