/*
 * Dialog fragment that shows one stored reading's AF data: three statistics in text, plus a wave
 * view and a PP view, of which a segmented radio group shows one at a time. onCreateView opens the
 * database, reads the demo flag, builds the repository, binds the views and registers the
 * listeners. The record itself is loaded only on the first layout pass that gives the content a
 * positive height, because the graph views are sized from their scroll views' measured widths.
 * Closing by the button or by the back key goes through mCloseClickListener to mActionListener,
 * which is called without a null check and so has to be assigned before the user closes the
 * dialog.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.date.DatabaseHelper;
import app.demo.ConvertUtils;
import app.meter.MeterUtil;
import app.medical.DataAccess;
import app.reading.ReadingRecord;
import app.values.AfDetector;

import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.view.AFPPView;
import com.cyrobex.tdlink.bp.view.AFWaveView;

public class RecordAFDialog extends FullScreenDialogFragmentBase {

    /**
     * Receives the close result; it is never assigned in this class, so the host sets it.
     */
    public RecordFragment.DetailDialogListener mActionListener;
    public DataAccess mRecordRepository;
    /**
     * Read from the DEMO_MODE flag with false as the default, then passed to loadRecord.
     */
    public boolean demoMode;
    public SQLiteDatabase mDatabase;
    /**
     * Built from the record's wave, peak and sn lists in the layout listener; it stays null until
     * that first layout pass.
     */
    public AfDetector mWaveData;
    public ReadingRecord mRecord;
    public TextView mSystolicText;
    public RadioGroup mPageSwitch;
    public TextView mDiastolicText;
    public TextView mPulseText;
    public RelativeLayout mContentLayout;
    public HorizontalScrollView mPpScrollView;
    public HorizontalScrollView mWaveScrollView;
    public AFWaveView mWaveView;
    public AFPPView mPpView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_record_af, container, false);
        mDatabase = DatabaseHelper.getInstance(getActivity()).getWritableDatabase();
        demoMode = ConvertUtils.getDemoFlag(getActivity(), "DEMO_MODE", Boolean.FALSE);
        mRecordRepository = DataAccess.create(mDatabase);

        mContentLayout = (RelativeLayout) view.findViewById(R.id.layout_content);
        mCloseButton = (ImageButton) view.findViewById(R.id.btn_close);
        mPageSwitch = (RadioGroup) view.findViewById(R.id.segment_page);
        ImageView pageSwitch = (ImageView) view.findViewById(R.id.btn_page_switch);
        mSystolicText = (TextView) view.findViewById(R.id.txt_systolic);
        mDiastolicText = (TextView) view.findViewById(R.id.txt_diastolic);
        mPulseText = (TextView) view.findViewById(R.id.txt_pulse);

        mWaveScrollView = (HorizontalScrollView) view.findViewById(R.id.scroll_wave);
        mPpScrollView = (HorizontalScrollView) view.findViewById(R.id.scroll_pp);
        mWaveView = (AFWaveView) view.findViewById(R.id.view_wave);
        mPpView = (AFPPView) view.findViewById(R.id.view_pp);

        mContentLayout.getViewTreeObserver().addOnGlobalLayoutListener(this.mLayoutListener);
        mCloseButton.setOnClickListener(this.mCloseClickListener);
        mPageSwitch.setOnCheckedChangeListener(this.mPageCheckListener);
        // Turning off framework cancelling stops back and outside taps from dismissing the dialog
        // directly, so the key listener below takes over the back key.
        setCancelable(false);
        // The back key is routed to the close button's action
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Only the key-up of back acts: a press sends ACTION_DOWN, which returns false,
                // then ACTION_UP, which closes. Other keys fall through unhandled.
                if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() == KeyEvent.ACTION_DOWN) {
                    return false;
                }
                // mCloseButton has the btn_close id, so the listener's id check passes and the
                // same close result is sent as for a tap.
                mCloseClickListener.onClick(mCloseButton);
                return true;
            }
        });
        return view;
    }

    public final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Global layout fires on every pass; waiting for a positive height means the scroll
            // views have real widths, and removing the listener at once makes the load run a
            // single time.
            if (mContentLayout != null && mContentLayout.getHeight() > 0) {
                mContentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int position;
                if (getArguments() != null) {
                    position = getArguments().getInt("RECORD_POSITION");
                } else {
                    // Without arguments, position 1 is loaded.
                    position = 1;
                }
                mRecord = mRecordRepository.loadRecord(position, demoMode);
                // The systolic, diastolic and pulse text views are reused to show ppNum, ppMean
                // and ppStd.
                mSystolicText.setText(String.valueOf(mRecord.ppNum));

                mDiastolicText.setText(MeterUtil.formatUnitValue(mRecord.ppMean, getResources()));
                mPulseText.setText(MeterUtil.formatUnitValue(mRecord.ppStd, getResources()));

                // Checking segs_wave fires mPageCheckListener, so the wave page starts visible and
                // the PP page hidden.
                mPageSwitch.check(R.id.segs_wave);
                // Each graph is given its scroll view's width as one page.
                mWaveView.setWidthInOnePage(mWaveScrollView.getWidth());
                mPpView.setWidthInOnePage(mPpScrollView.getWidth());
                getActivity().getApplicationContext();
                mWaveData = new AfDetector();
                mWaveData.load(mRecord.pointWave, mRecord.peakList, mRecord.snList);
                // When the loaded data has no samples, neither view gets data and both stay empty.
                if (mWaveData.sampleCount > 0) {
                    AfDetector.checkIntervals(mWaveData.intervals);
                    mWaveView.setData(mWaveData);
                    mPpView.setData(mWaveData);
                }
            }
        }
    };

    public final RadioGroup.OnCheckedChangeListener mPageCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            switch (checkedId) {
                case R.id.segs_wave:
                    // INVISIBLE rather than GONE keeps the hidden scroll view laid out at its
                    // size, so switching pages does not change its width.
                    mWaveScrollView.setVisibility(View.VISIBLE);
                    mPpScrollView.setVisibility(View.INVISIBLE);
                    break;
                case R.id.segs_pp:
                    mWaveScrollView.setVisibility(View.INVISIBLE);
                    mPpScrollView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    public final View.OnClickListener mCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The result flags match those of the detail dialog's close button.
            if (v.getId() == R.id.btn_close) {
                mActionListener.onDialogResult(RecordAFDialog.this, false, false);
            }
        }
    };

    /**
     * Assigned in onCreateView; the back-key handler passes it to the click listener.
     */
    public ImageButton mCloseButton;
}
