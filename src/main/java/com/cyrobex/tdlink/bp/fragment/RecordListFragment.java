/*
 * Displays stored readings in a full-screen dialog list whose row height is calculated so that six
 * rows fill the screen. onCreate opens the writable database and wraps it in a DataAccess, and
 * onCreateView inflates the layout and computes itemHeight. onStart reads the pressure unit and
 * installs a fresh RecordListAdapter, whose constructor queries and converts the records. getView
 * binds rows from the end of that list backward, picks colors and an icon, and loads each row's
 * note; tapping a row with a non-empty note opens RecordNoteFragment. The user cannot cancel the
 * dialog, and it is dismissed when the device turns to portrait.
 */
package com.cyrobex.tdlink.bp.fragment;

import app.data.PressureUnit;

import app.date.DatabaseHelper;
import app.date.DateUtils;
import app.date.PrefsStore;
import app.date.ViewUtils;

import app.demo.ConvertUtils;

import app.medical.DataAccess;

import app.meter.MeterUtil;

import app.reading.ReadingRecord;

import app.storage.Measurement;

import meter.MeterUtils;

import com.cyrobex.tdlink.bp.R;

import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class RecordListFragment extends FullScreenDialogFragmentBase {

    /**
     * This is the same view as the local listView in onCreateView, which is used there only to
     * read its paddings.
     */
    public ListView listView;

    public SQLiteDatabase database;

    /**
     * The adapter uses this object twice: its dao field for the record query, and loadNote for
     * each bound row's note.
     */
    public DataAccess recordDao;

    /**
     * Row height in pixels, applied to every row's container in getView.
     */
    public int itemHeight;

    // 血压单位
    public PressureUnit pressureUnit;

    @Override
    public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // itemHeight is computed here, once per view creation; onStart() passes it to the adapter, so
        // onCreateView() must run before onStart().
        View contentView = inflater.inflate(R.layout.fragment_record_list, container, false);
        
        // onStart() uses this field for focus handling and the adapter, so it must be set before onStart()
        // runs.
        this.listView = (ListView) contentView.findViewById(R.id.listView_record);
        
        // Only the SCREEN_HEIGHT entry of this map is used, as the total from which the fixed
        // sizes below are subtracted.
        HashMap<String, Integer> screenSize = ViewUtils.getScreenSize(getActivity());
        
        // HeaderView Height = 25dp
        int headerHeight = Math.round(ViewUtils.convertDimension(getActivity(), 25f, TypedValue.COMPLEX_UNIT_DIP));
        
        // Divider Height = 0.5dp
        int dividerHeight = Math.round(ViewUtils.convertDimension(getActivity(), 0.5f, TypedValue.COMPLEX_UNIT_DIP));
        
        // FooterH Height = 37dp
        int footerHeight = Math.round(ViewUtils.convertDimension(getActivity(), 37f, TypedValue.COMPLEX_UNIT_DIP));

        // Shim Height = 5dp, an extra margin that is also subtracted from the screen height.
        int shimHeight = Math.round(ViewUtils.convertDimension(getActivity(), 5f, TypedValue.COMPLEX_UNIT_DIP));
        
        // The paddings are read from the inflated layout, so changing them in the layout XML
        // changes the row height.
        LinearLayout tableContainer = (LinearLayout) contentView.findViewById(R.id.record_list_container);
        int tableContainerPaddingTop = tableContainer.getPaddingTop();
        int tableContainerPaddingBottom = tableContainer.getPaddingBottom();
        
        // Worked example at 3x density with zero paddings and a 1920 screen height: header 75,
        // footer 111, shim 15 and six dividers of round(1.5)=2 leave 1707, and floor(1707/6) gives
        // 284 per row.
        ListView listView = (ListView) contentView.findViewById(R.id.listView_record);
        int listViewPaddingTop = listView.getPaddingTop();
        int listViewPaddingBottom = listView.getPaddingBottom();
        
        // the remaining screen height is shared by six rows
        this.itemHeight = (int) Math.floor((screenSize.get("SCREEN_HEIGHT") - headerHeight - tableContainerPaddingTop - tableContainerPaddingBottom - listViewPaddingTop - listViewPaddingBottom - footerHeight - shimHeight - (dividerHeight * 6)) / 6D);
        
        return contentView;
        
    }

    // device configure change
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;

        // Only a change to portrait calls dismiss(); a change to landscape does nothing beyond the base
        // class.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            dismiss();
        }   

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    
        super.onCreate(savedInstanceState);
    
        // Back presses and outside touches do not close this dialog, so it closes through
        // dismiss(), as in onConfigurationChanged.
        setCancelable(false);
    
        final FragmentActivity context = this.getActivity();
    
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        // recordDao is created from this database here in onCreate(); the adapter built in onStart() reads
        // recordDao.dao, so onCreate() must run before onStart().
        this.database = helper.getWritableDatabase();
    
        boolean demoMode = Boolean.valueOf(PrefsStore.restore(context, "DEMO_MODE", Boolean.FALSE).toString()).booleanValue();
        this.recordDao = DataAccess.create(this.database);
    
    }

    @Override
    public void onStart() {
        
        super.onStart();
        
        // The unit is read again on every onStart() call, and a new adapter is built each time, so each
        // call re-queries every record.
        this.pressureUnit = MeterUtil.getPressureUnit(getActivity());
        
        // Together with disableFocus in getView, this keeps the row's child views from taking
        // focus.
        this.listView.setItemsCanFocus(false);
        
        // Constructing the adapter runs the database query right here, inside onStart.
        RecordListAdapter adapter = new RecordListAdapter(getActivity(), this.itemHeight);
        
        this.listView.setAdapter(adapter);
        
    }
    
    /**
     * Binds a list of ReadingRecords, built once in the constructor, to fixed-height rows. The
     * list is never refreshed, so new data needs a new adapter, which onStart provides.
     */
    public final class RecordListAdapter extends BaseAdapter {

        public final LayoutInflater inflater;

        public final ArrayList<ReadingRecord> items;

        public final Locale locale;
        
        public final int rowHeight;
        
        /**
         * One listener is shared by all rows. It finds the row's holder through the view tag and
         * uses the note text already bound to memoText instead of querying again.
         */
        public final View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View itemView) {
                
                RecordViewHolder holder = (RecordViewHolder)itemView.getTag();
                
                String text = holder.memoText.getText().toString();
                
                // Rows whose note is null or empty ignore the tap.
                if(TextUtils.isEmpty(text) == false) {
                    
                    RecordNoteFragment fragment = new RecordNoteFragment();
                    
                    Bundle bundle = new Bundle();
                    bundle.putString("RECORD_NOTE", text);
                    fragment.setArguments(bundle);
                    
                    // The child fragment manager makes this fragment the owner of the note dialog.
                    fragment.show(RecordListFragment.this.getChildFragmentManager(), "FRAGMENT_MEDICAL_RECORD_DIALOG");
                    
                }
                
            }
            
        };

        /**
         * itemHeight is the pixel height computed in onCreateView. The constructor also reads
         * recordDao, so onCreate must already have set it.
         */
        public RecordListAdapter(FragmentActivity context, int itemHeight) {
            
            this.inflater = LayoutInflater.from(context);
            this.rowHeight = itemHeight;

            // query total reading results
            boolean demoMode = ConvertUtils.getDemoFlag(RecordListFragment.this.getActivity(), "DEMO_MODE", Boolean.FALSE);
            // The demo flag read from preferences is passed to this query, and getView later
            // passes it to loadNote.
            ArrayList<Measurement> measurements = RecordListFragment.this.recordDao.dao.queryRecords(String.valueOf(2), null, null, demoMode);
            ArrayList<ReadingRecord> items = new ArrayList<ReadingRecord>();

            // each row converted as the record pages convert it
            for (int i = 0; i < measurements.size(); i++) {
                items.add(DataAccess.readRecord(i, measurements));
            }

            this.items = items;
            // The locale is captured once here and reused for every date formatted in getView.
            this.locale = context.getResources().getConfiguration().locale;

        }

        @Override
        public int getCount() {

            return this.items.size();

        }

        @Override
        public Object getItem(int position) {

            // Returns the position as an Integer rather than the record, so a caller that needs
            // the data must index items itself.
            return Integer.valueOf(position);

        }

        @Override
        public long getItemId(int position) {

            // Positions serve as the ids.
            return position;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        
            View view = convertView;
    
            final RecordViewHolder holder;
    
            // A new row is inflated and its views are looked up once; a recycled row reuses the
            // holder stored in its tag.
            if (convertView == null) {
    
                view = this.inflater.inflate(R.layout.listview_item_record, null);
    
                holder = new RecordViewHolder();
                holder.container = (LinearLayout) view.findViewById(R.id.record_container);
                holder.tableRow = (TableRow)view.findViewById(R.id.list_item_record);
                holder.dateText = (TextView) view.findViewById(R.id.record_date);
                holder.markIcon = (ImageView) view.findViewById(R.id.mark_icon);
                holder.statusText = (TextView) view.findViewById(R.id.bp_status);
                holder.bloodPressureText = (TextView) view.findViewById(R.id.bp_value);
                holder.pressureStatusText = (TextView) view.findViewById(R.id.pressure_status);
                holder.trendIcon = (ImageView) view.findViewById(R.id.trend_icon);
                holder.pulseText = (TextView) view.findViewById(R.id.pulse_value);
                holder.labelText = (TextView) view.findViewById(R.id.pulse_text);
                holder.memoText = (TextView) view.findViewById(R.id.record_memo);
                holder.divider = view.findViewById(R.id.web_item_divider);
        
                // sets all of view focusable false
                disableFocus((ViewGroup) view);
                view.setFocusable(false);
                view.setFocusableInTouchMode(false);
        
                // The tag carries the holder both for recycling and for the click listener.
                view.setTag(holder);
    
            } else {
    
                holder = (RecordViewHolder) convertView.getTag();
    
            }
    
            // show table row and divider
            holder.tableRow.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);
            
            // change item height
            ViewGroup.LayoutParams params = holder.container.getLayoutParams();
            // Every row gets the same height, rowHeight, whatever its content.
            params.height = this.rowHeight;
            
            holder.container.setLayoutParams(params);
            
            // Because getCount() equals items.size(), this branch binds a record; the else branch
            // blanks any row whose position is past the end.
            if (position < this.items.size()) {
    
                // Rows are shown in reverse list order: with 3 items, position 0 shows items[2]
                // and position 2 shows items[0].
                ReadingRecord rec = this.items.get(this.items.size() - position - 1);
    
                // The record's index is saved here for the note lookup further down.
                holder.recordId = rec.index;
    
                holder.dateText.setText(DateUtils.formatDate(getActivity(), this.locale, rec.timestamp, true));
    
                int version = rec.ismorning;
                
                // An ismorning of -1 makes the period come from the timestamp. Otherwise 1 means
                // morning, and any other value, such as 0, means evening.
                boolean isMorning = version != -1 ? version == 1 : MeterUtil.isMorningTime(getActivity(), rec.timestamp.getTime());
    
                int visibility = isMorning ? View.VISIBLE : View.INVISIBLE;
                // Morning rows show the mark icon, and their five value views get the morning
                // background; evening rows hide the icon and use the evening color.
                int bgColor = isMorning ? R.color.record_morning_color : R.color.record_evening_color;
    
                holder.markIcon.setVisibility(visibility);
                holder.bloodPressureText.setBackgroundResource(bgColor);
                holder.pressureStatusText.setBackgroundResource(bgColor);
                holder.trendIcon.setBackgroundResource(bgColor);
                holder.pulseText.setBackgroundResource(bgColor);
                holder.labelText.setBackgroundResource(bgColor);
    
                // Flagged records show the abnormal-status string; all others show an empty label.
                String status = rec.flagged ? getString(R.string.list_item_bp_abnormal_status) : ""; 
    
                holder.statusText.setText(status);
    
                double systolic = rec.systolic;
                double diastolic = rec.diastolic;
                double pulse = rec.pulse;
    
                String strSystolic = MeterUtil.formatPressure(systolic, RecordListFragment.this.pressureUnit);
                String strDiastolic = MeterUtil.formatPressure(diastolic, RecordListFragment.this.pressureUnit);
    
                // Any unit other than mmHg is labelled kPa.
                int unitId = RecordListFragment.this.pressureUnit.equals(PressureUnit.mmHg) ? R.string.unit_mmhg
                        : R.string.unit_kpa;
    
                String unitText = getString(unitId);
    
                holder.bloodPressureText.setText(strSystolic + "/" + strDiastolic);
                holder.pressureStatusText.setText(unitText);
                // The pulse is formatted with the ### pattern, whatever the pressure unit.
                holder.pulseText.setText(String.valueOf(MeterUtils.formatDecimal("###", pulse)));
                holder.labelText.setText(getString(R.string.unit_pulse));
    
                ArrayList<Double> events = rec.pointAd;
                
                if (events != null) {
                    
                    events.size();
                    
                }
    
                int ppisIhb = rec.ppisIhb;
    
                // A nonzero warningFlag, or a ppisIhb of exactly 1, takes precedence over
                // level and pulse when choosing the icon.
                if ((ppisIhb == 1) || (rec.warningFlag != 0)) {
    
                    holder.trendIcon.setVisibility(View.VISIBLE);
    
                    if (rec.warningFlag != 0) {
    
                        holder.trendIcon.setImageResource(R.drawable.bp_severe);
    
                    } else {
    
                        holder.trendIcon.setImageResource(R.drawable.bp_severe);
    
                    }
    
                } else {
    
                    // With no warning, level 1 gets a transparent image and level 5 gets the
                    // severe icon; any other level picks its icon by pulse.
                    if (rec.level != 1) {
    
                        holder.trendIcon.setVisibility(View.VISIBLE);
    
                        if (rec.level == 5) {
    
                            holder.trendIcon.setImageResource(R.drawable.bp_severe);
    
                        } else {
    
                            double pulseValue = rec.pulse;
    
                            // Both bounds are inclusive: a pulse of 110 or more shows the up icon
                            // and 50 or less the down icon. For example, 120 shows up, 50 shows
                            // down and 80 shows severe.
                            if (pulseValue >= 110D) {
    
                                holder.trendIcon.setImageResource(R.drawable.bp_pulse_abnormalup);
    
                            } else if (pulseValue <= 50D) {
    
                                holder.trendIcon.setImageResource(R.drawable.bp_pulse_abnormaldown);
    
                            } else {
    
                                holder.trendIcon.setImageResource(R.drawable.bp_severe);
    
                            }
    
                        }
    
                    } else {
    
                        holder.trendIcon.setImageResource(android.R.color.transparent);
    
                    }
    
                }
    
                boolean demoMode = ConvertUtils.getDemoFlag(getActivity(), "DEMO_MODE", Boolean.FALSE);
                
                // Every bind queries the note by recordId and the demo flag, so scrolling runs one
                // lookup per row shown.
                String memo = RecordListFragment.this.recordDao.loadNote(holder.recordId, demoMode);
    
                holder.memoText.setText(memo);
                
                // The listener is attached when the row is bound, not when it is inflated.
                view.setOnClickListener(clickListener);
    
            } else {
                
                // Clears the text fields and hides both icons so a recycled view shows nothing
                // from an earlier record.
                holder.dateText.setText("");
                holder.statusText.setText("");
                holder.markIcon.setVisibility(View.INVISIBLE);
                holder.bloodPressureText.setText("");
                holder.pressureStatusText.setText("");
                holder.trendIcon.setVisibility(View.INVISIBLE);
                holder.pulseText.setText("");
                holder.labelText.setText("");
                holder.memoText.setText("");
                
            }
    
            return view;
    
        }
        
        /**
         * Walks the view tree depth-first and makes every leaf view unfocusable. Nested ViewGroups
         * are recursed into but not themselves changed, and the caller handles the root.
         */
        public static void disableFocus(ViewGroup parentView) {
            
            int childViewNumber = parentView.getChildCount();
        
            for (int i = 0; i < childViewNumber; i++) {
        
                View childView = parentView.getChildAt(i);
                
                if (childView instanceof ViewGroup) {
        
                     disableFocus((ViewGroup)childView);
        
                } else {
        
                     childView.setFocusable(false);
                     childView.setFocusableInTouchMode(false);
        
                }
        
            }
        
        }
    
    }

    /**
     * Caches one row's views so getView avoids repeated findViewById calls; each row view keeps
     * its holder as its tag.
     */
    public final class RecordViewHolder {

        public LinearLayout container;
        
        public TableRow tableRow;
        
        /**
         * Set on each bind from ReadingRecord.index and used to load that row's note.
         */
        public int recordId;

        public TextView dateText;

        public ImageView markIcon;

        public TextView statusText;

        public TextView bloodPressureText;

        public TextView pressureStatusText;

        public ImageView trendIcon;

        public TextView pulseText;

        public TextView labelText;

        public TextView memoText;

        public View divider;
        
    }
    
}
