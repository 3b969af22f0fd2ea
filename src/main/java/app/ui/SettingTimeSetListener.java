/*
 * Records a time picked in a dialog for one setting. The value is stored under timeKey as
 * zero-padded 24-hour text, while the selected view shows the same time in the device's own time
 * format.
 */
package app.ui;

import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyrobex.tdlink.bp.fragment.SettingFragment;

import java.util.Calendar;

public final class SettingTimeSetListener implements TimePickerDialog.OnTimeSetListener {

    public final SettingFragment settingFragment;
    public final String timeKey;

    public SettingTimeSetListener(SettingFragment settingFragment, String timeKey) {
        this.settingFragment = settingFragment;
        this.timeKey = timeKey;
    }

    @Override // android.app.TimePickerDialog.OnTimeSetListener
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // The stored text is 24-hour with two digits per part, e.g. 7 and 5 give "07:05", whatever
        // the display format.
        String timeText = String.format("%02d:%02d", Integer.valueOf(hourOfDay), Integer.valueOf(minute));
        SettingFragment settingFragment = this.settingFragment;
        settingFragment.settingValues.put(timeKey, timeText);
        // Only the hour and minute are replaced, so the date and seconds come from the current
        // time; the time formatter shows just hours and minutes.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        String formatted = DateFormat.getTimeFormat(
                settingFragment.getActivity()).format(calendar.getTime());
        ((TextView) settingFragment.getView().findViewById(settingFragment.selectedTimeView.getId())).setText(formatted);
    }
}
