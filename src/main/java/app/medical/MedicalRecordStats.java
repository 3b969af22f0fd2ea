package app.medical;

import app.date.DateUtils;
import app.date.PrefsStore;
import app.database.BaseDao;
import app.database.MedicalRecordDao;
import app.demo.ConvertUtils;
import app.meter.MeterUtil;
import app.reading.ReadingRecord;
import app.reading.ReadingSummary;
import app.storage.Measurement;

import a0.o_2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import g.X_2;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.WeakHashMap;

import m0.f_2;
import m0.r_2;

import v.h_2;
import v.k_2;
import v.n_2;
import v.p_2;

/**
 * The behaviour depends on kind, which also fixes what payload must hold. Kind 0 holds a
 * MedicalRecordDao for the query methods, kind 7 holds an o_2 or null for dispatch, and kind 8
 * starts with an empty list. Any kind other than 7 takes the default dispatch branch.
 */
public final class MedicalRecordStats implements h_2 {
    public static MedicalRecordStats instance;
    public final int kind;
    // Its type depends on the member that uses it.
    public Object payload;

    public MedicalRecordStats(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Only kind 8 gets a payload here. Every other kind leaves payload null until a caller sets
     * it.
     */
    public MedicalRecordStats(int kind) {
        this.kind = kind;
        switch (kind) {
            case 8:
                payload = new ArrayList<>();
                new ArrayList<>();
                new ArrayList<>();
                return;
            default:
                return;
        }
    }

    /**
     * Math.round rounds halves up, so 245 / 2 = 122.5 gives 123 and -245 / 2 = -122.5 gives -122.
     * A zero divisor yields NaN or infinity rather than an exception, so callers check the count
     * first.
     */
    public static double roundedQuotient(double dividend, double divisor) {
        return Math.round(dividend / divisor);
    }

    /**
     * The first call fixes the database. Later calls get the same kind-0 instance and their
     * argument is ignored.
     */
    public static synchronized MedicalRecordStats getInstance(SQLiteDatabase sQLiteDatabase) {
        if (instance == null) {
            MedicalRecordStats medicalRecordStats = new MedicalRecordStats(0);
            medicalRecordStats.payload = new MedicalRecordDao(sQLiteDatabase, 0);
            instance = medicalRecordStats;
        }
        return instance;
    }

    /**
     * Every Throwable, checked or not, leaves through sneakyThrow unchanged, so callers see the
     * original exception type.
     */
    public void dispatch(Object obj, Object obj2) {
        try {
            switch (kind) {
                case 7: {
                    a0.b_2 client = (c0.d_2) obj;
                    s0.c_2 completion = (s0.c_2) obj2;
                    X.a_2 api = c0.c_2.k;
                    j0.a_2 proxy = (c0.a_2) client.u();
                    Parcel parcel = Parcel.obtain();
                    parcel.writeInterfaceToken(proxy.c);
                    int marker = j0.b_2.a;
                    o_2 data = (o_2) payload;
                    // A 0 or 1 flag comes before the body, so the receiver can tell a null payload
                    // from a written one.
                    if (data == null) {
                        parcel.writeInt(0);
                    } else {
                        parcel.writeInt(1);
                        data.writeToParcel(parcel, 0);
                    }
                    try {
                        // Flag 1 makes this a one-way call, so there is no reply parcel.
                        // Completion is signalled once transact returns. The finally block
                        // recycles the parcel even when transact throws.
                        proxy.b.transact(1, parcel, null, 1);
                    } finally {
                        parcel.recycle();
                    }
                    completion.a(null);
                    return;
                }
                default: {
                    a0.b_2 client = (m0.h_2) obj;
                    s0.c_2 completion = (s0.c_2) obj2;
                    o0.b_2 request = (o0.b_2) payload;
                    ((r_2) client.u()).e(request, new f_2(completion));
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public p_2 c(View view, p_2 windowInsetsCompat) {
        // This keeps the incoming top inset. At the end it decides whether new insets must be
        // built or the incoming ones passed through.
        int originalTop = windowInsetsCompat.d();
        b.f_2 delegate = (b.f_2) payload;
        int top = windowInsetsCompat.d();
        View view2 = delegate.o;
        boolean showGuard;
        if (view2 != null && view2.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) delegate.o.getLayoutParams();
            boolean isShown = delegate.o.isShown();
            boolean marginsChanged = true;
            if (isShown) {
                // W and X are created together on the first shown pass and reused afterwards.
                if (delegate.W == null) {
                    delegate.W = new Rect();
                    delegate.X = new Rect();
                }
                Rect rect = delegate.W;
                Rect rect2 = delegate.X;
                rect.set(windowInsetsCompat.b(), windowInsetsCompat.d(), windowInsetsCompat.c(), windowInsetsCompat.a());
                ViewGroup viewGroup = delegate.u;
                Method method = X_2.a;
                // Without the reflected method, rect keeps the raw insets set above. A failed call
                // is only logged.
                if (method != null) {
                    try {
                        method.invoke(viewGroup, rect, rect2);
                    } catch (Exception e) {
                        Log.d("ViewUtils", "Could not invoke computeFitSystemWindows", e);
                    }
                }
                int rectTop = rect.top;
                int rectLeft = rect.left;
                int rectRight = rect.right;
                ViewGroup viewGroup2 = delegate.u;
                WeakHashMap<View, n_2> weakHashMap = k_2.a;
                // The side margins for delegate.w come from the root window insets of delegate.u,
                // not from rect.
                p_2 rootWindowInsets = p_2.g(k_2.b_2.a(viewGroup2));
                int left = rootWindowInsets.b();
                int right = rootWindowInsets.c();
                // marginsChanged stays true only when a margin differs. This way setLayoutParams,
                // and the relayout it triggers, is skipped when the insets repeat.
                if (marginLayoutParams.topMargin == rectTop && marginLayoutParams.leftMargin == rectLeft
                        && marginLayoutParams.rightMargin == rectRight) {
                    marginsChanged = false;
                } else {
                    marginLayoutParams.topMargin = rectTop;
                    marginLayoutParams.leftMargin = rectLeft;
                    marginLayoutParams.rightMargin = rectRight;
                }
                Context context = delegate.d;
                // delegate.w is created once, and only when the top inset is positive. It starts
                // gone, with width -1 (match parent), gravity 51 (top | left) and height equal to
                // the top margin.
                if (rectTop > 0 && delegate.w == null) {
                    delegate.w = new View(context);
                    delegate.w.setVisibility(8);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, marginLayoutParams.topMargin, 51);
                    layoutParams.leftMargin = left;
                    layoutParams.rightMargin = right;
                    delegate.u.addView(delegate.w, -1, layoutParams);
                } else {
                    // Existing layout params are replaced only when the height or a side margin
                    // differs.
                    View view3 = delegate.w;
                    if (view3 != null) {
                        ViewGroup.MarginLayoutParams marginLayoutParams2 = (ViewGroup.MarginLayoutParams) view3.getLayoutParams();
                        int height = marginLayoutParams2.height;
                        int topMargin = marginLayoutParams.topMargin;
                        if (height != topMargin || marginLayoutParams2.leftMargin != left || marginLayoutParams2.rightMargin != right) {
                            marginLayoutParams2.height = topMargin;
                            marginLayoutParams2.leftMargin = left;
                            marginLayoutParams2.rightMargin = right;
                            delegate.w.setLayoutParams(marginLayoutParams2);
                        }
                    }
                }
                View view4 = delegate.w;
                showGuard = view4 != null;
                // The colour is set only while delegate.w is not yet visible, not on every insets
                // pass.
                if (showGuard && view4.getVisibility() != 0) {
                    View view5 = delegate.w;
                    view5.setBackgroundColor((view5.getWindowSystemUiVisibility() & 0x2000) != 0 ? context.getColor(2131034118)
                            : context.getColor(2131034117));
                }
                // When B is false and delegate.w exists, the top inset is zeroed, so the insets
                // handed on no longer carry it.
                if (!delegate.B && showGuard) {
                    top = 0;
                }
            } else if (marginLayoutParams.topMargin != 0) {
                marginLayoutParams.topMargin = 0;
                showGuard = false;
            } else {
                showGuard = false;
                marginsChanged = false;
            }
            if (marginsChanged) {
                delegate.o.setLayoutParams(marginLayoutParams);
            }
        } else {
            showGuard = false;
        }
        // delegate.w is visible only after a shown pass that has it. Every other path hides it.
        View view6 = delegate.w;
        if (view6 != null) {
            view6.setVisibility(showGuard ? 0 : 8);
        }
        p_2 result;
        // New insets are built only if the top changed. Otherwise the same object goes on to the
        // view.
        if (originalTop != top) {
            int left2 = windowInsetsCompat.b();
            int right2 = windowInsetsCompat.c();
            int bottom = windowInsetsCompat.a();
            p_2.a_2 builder = new p_2.a_2(windowInsetsCompat);
            builder.c(o.b_2.a(left2, top, right2, bottom));
            result = builder.a();
        } else {
            result = windowInsetsCompat;
        }
        WeakHashMap<View, n_2> weakHashMap2 = k_2.a;
        WindowInsets windowInsets = result.f();
        // If f() gives null, the view never applies the insets. A changed result from the view
        // replaces the one built above.
        if (windowInsets != null) {
            WindowInsets onApplyWindowInsets = view.onApplyWindowInsets(windowInsets);
            if (!onApplyWindowInsets.equals(windowInsets)) {
                result = new p_2(onApplyWindowInsets);
            }
        }
        return result;
    }

    /**
     * Returns null, not an empty summary, when the date range has no records. Limits default to
     * 90/130 systolic and 60/80 diastolic. A reading is low only when both values are under their
     * low limits. It is high when either value reaches its high limit, and otherwise in range.
     * With the defaults, 85/55 is low, 85/70 is in range, and 120/85 is high.
     */
    public ReadingSummary getReadingStats(boolean morningOnly, Date date, Date date2, androidx.fragment.app.e_2 e_2Var, boolean demo) {
        ArrayList queryRecords = queryRecords(date, date2, demo);
        if (queryRecords.size() == 0) {
            return null;
        }
        int restore = (Integer) PrefsStore.restore(e_2Var, "SYS_TARGET_LOW", 90);
        int restore2 = (Integer) PrefsStore.restore(e_2Var, "SYS_TARGET_HIGH", 130);
        int restore3 = (Integer) PrefsStore.restore(e_2Var, "DIA_TARGET_LOW", 60);
        int restore4 = (Integer) PrefsStore.restore(e_2Var, "DIA_TARGET_HIGH", 80);
        ReadingSummary readingSummary = new ReadingSummary();
        double systolicSum = 0.0d;
        double diastolicSum = 0.0d;
        double pulseSum = 0.0d;
        for (ReadingRecord readingRecord : (ArrayList<ReadingRecord>) queryRecords) {
            int period = readingRecord.period;
            boolean morning = true;
            // Period 1 counts as morning and -1 is judged from the start time. Any other period is
            // not morning.
            if (period != -1) {
                if (period != 1) {
                    morning = false;
                }
            } else {
                morning = MeterUtil.isMorningTime(e_2Var, readingRecord.startDate.getTime());
            }
            // The filter works only when morningOnly is true. With false, every reading counts.
            if (morningOnly && morning != morningOnly) {
                continue;
            }
            double sysLow = restore;
            double sysHigh = restore2;
            double systolic = readingRecord.systolic;
            double diaHigh = restore4;
            double diastolic = readingRecord.diastolic;
            if (systolic < sysLow && diastolic < restore3) {
                readingSummary.lowCount += 1.0d;
            } else if (!(systolic >= sysHigh) && !(diastolic >= diaHigh)) {
                readingSummary.inCount += 1.0d;
            } else {
                readingSummary.highCount += 1.0d;
            }
            readingSummary.count += 1.0d;
            diastolicSum += diastolic;
            pulseSum += readingRecord.pulseRate;
            systolicSum += systolic;
        }
        // Count can be 0 when the filter dropped every reading, and the averages are then 0.
        // Example: systolic 121 and 124 give 245 / 2 = 122.5, stored as 123.
        double count = readingSummary.count;
        readingSummary.systolic = count > 0.0d ? roundedQuotient(systolicSum, count) : 0.0d;
        double count2 = readingSummary.count;
        readingSummary.diastolic = count2 > 0.0d ? roundedQuotient(diastolicSum, count2) : 0.0d;
        double count3 = readingSummary.count;
        readingSummary.pulseRate = count3 > 0.0d ? roundedQuotient(pulseSum, count3) : 0.0d;
        return readingSummary;
    }

    /**
     * A null date leaves that bound open. The start is the cleared start of its day and the end is
     * 23:59:59.999 of its day, both inclusive, as millisecond strings. Rows come newest first.
     */
    public ArrayList queryRecords(Date date, Date date2, boolean demo) {
        String endTime = "";
        String startTime;
        if (date == null) {
            startTime = "";
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            DateUtils.clearTime(calendar);
            startTime = String.valueOf(calendar.getTimeInMillis());
        }
        if (date2 != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date2);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            endTime = String.valueOf(calendar.getTimeInMillis());
        }
        // Type is fixed at "2", so every query filters on m_type.
        String type = String.valueOf(2);
        BaseDao dao = (MedicalRecordDao) payload;
        ArrayList args = new ArrayList<>();
        String columns = BaseDao.joinColumns(MedicalRecordDao.getColumns());
        StringBuilder builder = new StringBuilder();
        builder.append(" SELECT " + columns);
        // "1 = 1" lets every optional filter start with AND.
        builder.append(" FROM medical_record WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(type)) {
            builder.append(" AND m_type = ? ");
            args.add(type);
        }
        if (!TextUtils.isEmpty(startTime)) {
            builder.append(" AND m_datetime >= ? ");
            args.add(startTime);
        }
        if (!TextUtils.isEmpty(endTime)) {
            builder.append(" AND m_datetime <= ? ");
            args.add(endTime);
        }
        if (!TextUtils.isEmpty(type) && type.equals(String.valueOf(1))) {
            builder.append(" AND value_4 != 3 ");
        }
        // The demo flag is bound last, so args stay in placeholder order: type, start, end, demo.
        builder.append(" AND isdemo = ?  ORDER BY m_datetime DESC ");
        args.add(demo ? "1" : "0");
        ArrayList measurements = MedicalRecordDao.readRecords(dao.rawQuery(builder.toString(), args));
        ArrayList records = new ArrayList<>();
        for (Measurement measurement : (ArrayList<Measurement>) measurements) {
            ReadingRecord readingRecord = new ReadingRecord();
            readingRecord.id = measurement.id;
            readingRecord.startDate = new Date(measurement.dateTime);
            readingRecord.systolic = measurement.systolic;
            readingRecord.diastolic = measurement.diastolic;
            readingRecord.pulseRate = measurement.pulse;
            readingRecord.state = measurement.state;
            readingRecord.status = measurement.status;
            // Empty text becomes 0. Text that does not parse as a number throws
            // NumberFormatException.
            readingRecord.level = Integer.valueOf(TextUtils.isEmpty(measurement.levelText) ? "0" : measurement.levelText);
            readingRecord.firstAmount = Double.valueOf(TextUtils.isEmpty(measurement.firstAmountText) ? "0" : measurement.firstAmountText);
            readingRecord.secondAmount = Double.valueOf(TextUtils.isEmpty(measurement.secondAmountText) ? "0" : measurement.secondAmountText);
            String firstItemsText = measurement.firstItemsText;
            // Empty text leaves firstItems unassigned. The same holds for each list below.
            if (!TextUtils.isEmpty(firstItemsText)) {
                ArrayList items = new ArrayList<>();
                String[] parts = firstItemsText.split(",");
                int length = parts.length;
                for (int i = 0; i < length; i = ConvertUtils.addAndAdvance(parts[i], items, i, 1)) {}
                readingRecord.firstItems = items;
            }
            String secondItemsText = measurement.secondItemsText;
            if (!TextUtils.isEmpty(secondItemsText)) {
                ArrayList items = new ArrayList<>();
                String[] parts = secondItemsText.split(",");
                int length = parts.length;
                for (int i = 0; i < length; i = ConvertUtils.addAndAdvance(parts[i], items, i, 1)) {}
                readingRecord.secondItems = items;
            }
            String thirdItemsText = measurement.thirdItemsText;
            if (!TextUtils.isEmpty(thirdItemsText)) {
                ArrayList items = new ArrayList<>();
                String[] parts = thirdItemsText.split(",");
                int length = parts.length;
                for (int i = 0; i < length; i = ConvertUtils.addAndAdvance(parts[i], items, i, 1)) {}
                readingRecord.thirdItems = items;
            }
            String fourthItemsText = measurement.fourthItemsText;
            if (!TextUtils.isEmpty(fourthItemsText)) {
                ArrayList items = new ArrayList<>();
                String[] parts = fourthItemsText.split(",");
                int length = parts.length;
                for (int i = 0; i < length; i = ConvertUtils.addAndAdvance(parts[i], items, i, 1)) {}
                readingRecord.fourthItems = items;
            }
            String fifthItemsText = measurement.fifthItemsText;
            if (!TextUtils.isEmpty(fifthItemsText)) {
                ArrayList items = new ArrayList<>();
                String[] parts = fifthItemsText.split(",");
                int length = parts.length;
                for (int i = 0; i < length; i = ConvertUtils.addAndAdvance(parts[i], items, i, 1)) {}
                readingRecord.fifthItems = items;
            }
            String sixthItemsText = measurement.sixthItemsText;
            if (!TextUtils.isEmpty(sixthItemsText)) {
                ArrayList items = new ArrayList<>();
                String[] parts = sixthItemsText.split(",");
                int length = parts.length;
                for (int i = 0; i < length; i = ConvertUtils.addAndAdvance(parts[i], items, i, 1)) {}
                readingRecord.sixthItems = items;
            }
            // The remaining lists are parsed but not kept.
            String seventhItemsText = measurement.seventhItemsText;
            if (!TextUtils.isEmpty(seventhItemsText)) {
                ArrayList items = new ArrayList<>();
                String[] parts = seventhItemsText.split(",");
                int length = parts.length;
                for (int i = 0; i < length; i = ConvertUtils.addAndAdvance(parts[i], items, i, 1)) {}
            }
            String eighthItemsText = measurement.eighthItemsText;
            if (!TextUtils.isEmpty(eighthItemsText)) {
                ArrayList items = new ArrayList<>();
                String[] parts = eighthItemsText.split(",");
                int length = parts.length;
                for (int i = 0; i < length; i = ConvertUtils.addAndAdvance(parts[i], items, i, 1)) {}
            }
            String ninthItemsText = measurement.ninthItemsText;
            if (!TextUtils.isEmpty(ninthItemsText)) {
                ArrayList items = new ArrayList<>();
                String[] parts = ninthItemsText.split(",");
                int length = parts.length;
                for (int i = 0; i < length; i = ConvertUtils.addAndAdvance(parts[i], items, i, 1)) {}
            }
            readingRecord.period = measurement.period;
            records.add(readingRecord);
        }
        return records;
    }

    public void refresh() {
        ((androidx.fragment.app.e_2.a_2) payload).d.X();
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
