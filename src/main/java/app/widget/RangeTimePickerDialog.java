package app.widget;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A class derived from TimePickerDialog class for restricting a time range.
 */
public final class RangeTimePickerDialog extends TimePickerDialog {

    /**
     * Constructor with five parameters.
     */
    public RangeTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        super(context, listener, hourOfDay, minute, is24HourView);
    }

    @Override
    public final void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        super.onTimeChanged(view, hourOfDay, minute);
        if (this.adjusting == false) {
            this.adjusting = true;
            if (this.minTime != null && this.maxTime != null) {
                Calendar newTime = Calendar.getInstance();
                newTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                newTime.set(Calendar.MINUTE, minute);
                long newMinutes = hourOfDay * 60 + minute;
                long prevHourMinutes = minTime.get(Calendar.HOUR_OF_DAY) * 60;
                long prevMinutes = prevHourMinutes + minTime.get(Calendar.MINUTE);
                // an upper limit at hour 0 means midnight at the end of the day
                long nextHourMinutes = ((maxTime.get(Calendar.HOUR_OF_DAY) == 0) ? 24 : maxTime.get(Calendar.HOUR_OF_DAY)) * 60;
                long nextMinutes = nextHourMinutes + maxTime.get(Calendar.MINUTE);
                if (newMinutes < prevMinutes) {
                    view.setCurrentHour(minTime.get(Calendar.HOUR_OF_DAY));
                    view.setCurrentMinute(minTime.get(Calendar.MINUTE));
                }
                else if (newMinutes > nextMinutes) {
                    view.setCurrentHour(maxTime.get(Calendar.HOUR_OF_DAY));
                    view.setCurrentMinute(maxTime.get(Calendar.MINUTE));
                }
            }
            this.adjusting = false;
        }
    }

    /**
     * Container for the lower limit value of time selection.
     */
    public Calendar minTime;
    /**
     * Container for the upper limit value of time selection.
     */
    public Calendar maxTime;

    /**
     * Container for a boolean value as time adjusting status.
     */
    public boolean adjusting;
}
