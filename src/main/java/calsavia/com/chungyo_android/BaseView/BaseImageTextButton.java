package calsavia.com.chungyo_android.BaseView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import calsavia.com.chungyo_android.R;

public class BaseImageTextButton extends android.widget.Button {

    private int notReadPushCnt = 0;

    public BaseImageTextButton(Context context) {
        super(context);
    }

    private Bitmap bitmap;

    public BaseImageTextButton(final Context context, AttributeSet attrs) {
        super(context, attrs);

        setClickable(true);

        bitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_tabbar_home_light);
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Centers the icon horizontally and draws it 15 px from the top.
        int left = (getMeasuredWidth() - bitmap.getWidth()) / 2;
        canvas.drawBitmap(bitmap, left, 15, null);
        // Moves the canvas down so the text drawn by super.onDraw sits below the icon. For
        // example, height 100 and text size 20 give 100*2/5 - 20 = 20.
        canvas.translate(0,
                (getMeasuredHeight() * 2 / 5) - (int) getTextSize());

        // The red rounded badge at the top-right is drawn only for a positive unread count. Its
        // coordinates are relative to the already translated canvas.
        if(notReadPushCnt > 0) {
            RectF rectF = new RectF(
                    (getWidth() - 45),
                    (-15),
                    (getWidth() - 15),
                    15);

            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.color_home_value_red));

// 設定圓角
            float radiusX = 15; // x方向圓角半徑
            float radiusY = 15; // y方向圓角半徑
            canvas.drawRoundRect(rectF, radiusX, radiusY, paint);
        }

        super.onDraw(canvas);
    }

    public void setIcon(int res, int notReadPushCnt) {
        this.notReadPushCnt = notReadPushCnt;

        bitmap = BitmapFactory.decodeResource(getResources(), res);

        // Shrinks the icon to 80%, e.g. 100x50 becomes 80x40.
        bitmap = Bitmap.createScaledBitmap(bitmap,
                (int) (bitmap.getWidth() * 0.8), (int) (bitmap.getHeight() * 0.8), true);

        invalidate(); // Invalidate 後會自動觸發 draw動作
    }
}
