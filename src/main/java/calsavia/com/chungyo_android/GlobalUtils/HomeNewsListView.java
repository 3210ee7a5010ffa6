/*
 * A ListView that ignores its parent's height limit when measured. It measures against a very
 * large AT_MOST height, so it takes the full height of its rows instead of scrolling on its own.
 */
package calsavia.com.chungyo_android.GlobalUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class HomeNewsListView extends ListView {
    public HomeNewsListView(Context context) {
        super(context);
    }

    public HomeNewsListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public HomeNewsListView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    // Measure with the largest possible height so every row is shown inside a scrolling parent
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec passes through unchanged; only the height constraint from the parent is
        // replaced.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(536870911, View.MeasureSpec.AT_MOST));
    }
}
