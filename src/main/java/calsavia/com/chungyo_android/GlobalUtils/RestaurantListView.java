package calsavia.com.chungyo_android.GlobalUtils;

import android.content.Context;
import android.util.AttributeSet;

// Restaurant list inside the page's ScrollView; shows all rows like HomeNewsListView
public class RestaurantListView extends HomeNewsListView {
    public RestaurantListView(Context context) {
        super(context);
    }

    public RestaurantListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
