/*
 * Renders pie-chart slices into a bitmap without ever showing the chart view.
 */
package app.date;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import app.widget.PieChartView;

import java.util.ArrayList;

public final class GaugeBitmapRenderer {

    // Configures a chart view off-screen and draws it into a square bitmap.
    public static Bitmap renderGaugeBitmap(FragmentActivity activity, int size, ArrayList slices, double total) {
        int transparent = activity.getResources().getColor(android.R.color.transparent);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        PieChartView pieChartView = new PieChartView(activity);

        // The view is never attached or laid out, so its paint, start angle, size and bounds are
        // set directly on its fields.
        pieChartView.slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pieChartView.slicePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pieChartView.startAngle = 270.0F;
        pieChartView.state = 0;
        pieChartView.setLayoutParams(new FrameLayout.LayoutParams(size, size));
        pieChartView.viewWidth = size;
        pieChartView.viewHeight = size;
        pieChartView.bounds = new RectF(0, 0, pieChartView.viewWidth, pieChartView.viewHeight);
        pieChartView.setSkinParams(transparent);
        pieChartView.slices = slices;
        pieChartView.total = total;
        // state is set to 1 only after slices and total are in place.
        pieChartView.state = 1;
        pieChartView.invalidate();

        Canvas canvas = new Canvas(bitmap);
        // draw paints onto the bitmap's canvas right away; invalidate alone only asks an attached
        // view to redraw later.
        pieChartView.draw(canvas);

        return bitmap;
    }
}
