package calsavia.com.chungyo_android.GlobalUtils;

import android.content.Context;
import android.util.AttributeSet;

// Menu image list inside the restaurant pages' ScrollView; shows all rows like HomeNewsListView
public class RestaurantMenuListView extends HomeNewsListView {
    public RestaurantMenuListView(Context context) {
        super(context);
    }

    public RestaurantMenuListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
