/*
 * Runs the main screen: a tab bar whose five tabs each keep one fragment in a shared container,
 * swapped by TabManager as the tab changes. On create it starts and binds the meter monitor
 * service, sets up demo data, builds the tabs and, on a fresh start, shows the EULA and splash
 * dialogs. The public static flags are state shared with the service and other screens, and the
 * three import entry points all funnel into startImport, which launches ImportActivity. Intents
 * that come back from imports or measurements rebuild the data tabs through refreshTab and then
 * switch to the right tab.
 */
package com.cyrobex.tdlink.bp;

import app.callbacks.MessageListener;
import app.data.SettingNavTarget;
import app.date.DatabaseHelper;
import app.date.PrefsStore;
import app.date.ServiceUtils;
import app.demo.ConvertUtils;
import app.demo.DemoModeManager;
import app.medical.DataAccess;
import app.medical.SettingsRepository;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyrobex.tdlink.bp.fragment.AnalysisStackFragment;
import com.cyrobex.tdlink.bp.fragment.AnalysisTrendFragment;
import com.cyrobex.tdlink.bp.fragment.AnalysisViewPagerFragment;
import com.cyrobex.tdlink.bp.fragment.EulaDialogFragment;
import com.cyrobex.tdlink.bp.fragment.FAQStackFragment;
import com.cyrobex.tdlink.bp.fragment.HomeFragment;
import com.cyrobex.tdlink.bp.fragment.NoDataFragment;
import com.cyrobex.tdlink.bp.fragment.RecordListFragment;
import com.cyrobex.tdlink.bp.fragment.RecordStackFragment;
import com.cyrobex.tdlink.bp.fragment.SettingFragment;
import com.cyrobex.tdlink.bp.fragment.SettingStackFragment;
import com.cyrobex.tdlink.bp.fragment.StartDialogFragment;

import java.util.HashMap;

/**
 * The main screen: five tabs (Home, Data, Analysis, FAQ, Setting), the splash and EULA dialogs,
 * and the bound meter monitor service.
 */
public class TDLinkActivity extends FragmentActivity implements MessageListener {

    /** True while the activity exists; the monitor service only listens while it is set. */
    public static boolean isActive;
    /** The splash while it shows; the monitor service defers opening screens until it clears. */
    public static Object splashDialog;
    public static boolean skipMeterConnection;
    public static boolean waitingForConnection;
    /** The automatic import for the connected meter has started or is done. */
    public static boolean autoConnectDone;
    /** An import started by this screen is running. */
    public static boolean manualConnectActive;
    /** The screen is in the foreground, so a connected meter may be imported automatically. */
    public static boolean autoConnectEnabled;
    public static boolean showSwipeTip = true;
    public static boolean isFirstDrawer = true;
    public static boolean bluetoothDisabled;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; openMeterScreen
     * reads it, so it may only be called while the service is bound.
     */
    public MonitorMeterConnectionService connectionService;
    public TabHost tabHost;
    public TabManager tabManager;
    public final Controller controller = new Controller();
    /** 0 = not checked, 1 = asked for, 2 = granted. */
    public int permissionState;
    /** Set once the splash has closed. */
    public boolean settingsReady;
    /**
     * Must be set before onTabFragmentStart runs, because that method may start a DemoDataThread
     * on it.
     */
    public DemoModeManager demoManager;

    /**
     * The same object is passed to bindService in onCreate and to unbindService in onDestroy,
     * which Android needs in order to match the unbind to the bind.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            connectionService = ((MonitorMeterConnectionService.LocalBinder) binder).getService();
            // a service that runs already gets no new start command: it listens again from here
            connectionService.setupBluetoothConnection();
            connectionService.connectMeter();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the bound service is lost unexpectedly, not on
            // unbindService.
            connectionService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tdlink);

        isActive = true;
        // The service is started as well as bound, so it keeps running after onDestroy unbinds it.
        ServiceUtils.startMonitorService(this);
        // BIND_AUTO_CREATE creates the service if needed; the connection arrives later, so
        // connectionService stays null for the rest of onCreate.
        bindService(new Intent(this, MonitorMeterConnectionService.class), serviceConnection, BIND_AUTO_CREATE);

        demoManager = new DemoModeManager();
        demoManager.repository = SettingsRepository.getInstance(DatabaseHelper.getInstance(this).getWritableDatabase(),
                ConvertUtils.getDemoFlag(this, "DEMO_MODE", false));
        demoManager.demoHandler = new DemoModeManager.DemoHandler();
        demoManager.demoHandler.activity = this;
        // Runs before the tabs exist, so demo readings are already being prepared when the data
        // tabs count records.
        onTabFragmentStart();

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost found by findViewById must be set up before any tab is added.
        tabHost.setup();
        // The constructor resets the static currentTab to null, so the first onTabChanged below
        // always commits a fragment.
        tabManager = new TabManager(this);
        tabManager.addTab("TAB_HOME", R.string.tab_home);
        tabManager.addTab("TAB_DATA", R.string.tab_data);
        tabManager.addTab("TAB_ANALYSIS", R.string.tab_analysis);
        tabManager.addTab("TAB_FAQ", R.string.tab_faq);
        tabManager.addTab("TAB_SETTING", R.string.tab_setting);
        tabHost.setOnTabChangedListener(tabManager);
        // The listener was set only after the tabs were added, so the first tab's fragment is
        // built by this explicit call.
        tabManager.onTabChanged(tabHost.getCurrentTabTag());

        // One holder is shared by both dialogs; it is not saved with them, which is why the
        // restore branch hands it out again.
        ActivityHolder holder = new ActivityHolder(this);
        FragmentManager fm = getSupportFragmentManager();
        // Only on a fresh start; after a restore the FragmentManager re-creates any dialogs that
        // were showing.
        if (savedInstanceState == null) {
            // The stored value goes through toString and Boolean.valueOf, so anything other than
            // the text "true" (any case) counts as not accepted and shows the EULA.
            if (!Boolean.valueOf(PrefsStore.restore(this, "EULA_ACCEPTED", false).toString())) {
                EulaDialogFragment eula = new EulaDialogFragment();
                eula.activityHolder = holder;
                eula.show(fm, "FRAGMENT_EULA");
            }
            // The splash is shown on every fresh start, whether or not the EULA is shown too.
            StartDialogFragment splash = new StartDialogFragment();
            splash.activityHolder = holder;
            splashDialog = splash;
            splash.show(fm, "FRAGMENT_START");
        } else {
            // restored dialogs get the holder again
            Fragment eula = fm.findFragmentByTag("FRAGMENT_EULA");
            if (eula != null) ((EulaDialogFragment) eula).activityHolder = holder;
            Fragment splash = fm.findFragmentByTag("FRAGMENT_START");
            if (splash != null) ((StartDialogFragment) splash).activityHolder = holder;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it rather than the one that created
        // the activity.
        setIntent(intent);
        if (intent.getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false)
                || intent.getIntExtra("MEASUREMENT_STATE", 0) == 8) {
            // an import, or a measurement that finished (FINISH_MEASUREMENT): the record pager
            // opens at the newest reading; it does so once
            tabManager.refreshTab("TAB_DATA", false);
            tabManager.refreshTab("TAB_ANALYSIS", false);
            tabHost.setCurrentTabByTag("TAB_DATA");
            PrefsStore.save(this, "LASTED_IMPORT_HAPPENED", 0);
        } else if (intent.getBooleanExtra("BACK_FROM_UPLOAD_ACTIVITY", false)) {
            tabHost.setCurrentTabByTag("TAB_SETTING");
        } else if (intent.getBooleanExtra("BACK_FROM_MEASUREMENT_ACTIVITY", false)) {
            tabHost.setCurrentTabByTag("TAB_HOME");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Together with onPause this keeps autoConnectEnabled true only while the screen is in the
        // foreground.
        autoConnectEnabled = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        autoConnectEnabled = false;
    }

    @Override
    protected void onDestroy() {
        // Cleared before unbinding, so the service stops listening for this screen before the
        // connection goes away.
        isActive = false;
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /** In landscape the data tab shows the record list and the analysis tab the trend chart. */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Portrait does nothing here; a dialog opened in landscape is not closed by this method.
        if (config.orientation != Configuration.ORIENTATION_LANDSCAPE) return;
        String tag = tabHost.getCurrentTabTag();
        // A tab that shows NoDataFragment has no readings, so no landscape dialog opens.
        if ("TAB_DATA".equals(tag) && !(tabManager.tabs.get(tag).fragment instanceof NoDataFragment)) {
            new RecordListFragment().show(getSupportFragmentManager(), "FRAGMENT_RECORD_LIST");
        } else if ("TAB_ANALYSIS".equals(tag) && !(tabManager.tabs.get(tag).fragment instanceof NoDataFragment)) {
            // the trend of the page shown: 1 morning, 2 total
            AnalysisTrendFragment trend = new AnalysisTrendFragment();
            // If several pager pages are found the last one sets the position; if none is found
            // the trend gets no arguments.
            for (Fragment page : tabManager.tabs.get(tag).fragment.getChildFragmentManager().getFragments()) {
                if (page instanceof AnalysisViewPagerFragment) {
                    Bundle args = new Bundle();
                    args.putInt("RECORD_POSITION", ((AnalysisViewPagerFragment) page).getCurrentPosition());
                    trend.setArguments(args);
                }
            }
            trend.show(getSupportFragmentManager(), "FRAGMENT_ANALYSIS_TREND");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // Starts false for an empty result array (a cancelled request) and turns false on any
            // denied entry; for example {GRANTED, DENIED, GRANTED} gives state 1.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            permissionState = granted ? 2 : 1;
        }
    }

    public boolean hasBluetoothPermissions() {
        // Below API 31 these Bluetooth runtime permissions do not exist, so the check passes
        // without asking.
        return Build.VERSION.SDK_INT < 31
                || (checkSelfPermission("android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED);
    }

    /** Asks for location (meter scan) and storage (export); the answer comes with code 1. */
    public void requestAppPermissions() {
        // Request code 1 is the code onRequestPermissionsResult checks.
        requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
    }

    /** Imports from the meter connected over BLE. */
    public void openMeterScreen() {
        manualConnectActive = true;
        // Reads the connected address from the bound service, so connectionService and its
        // meterConnection must be set.
        startImport(connectionService.meterConnection.connectedAddress, false, true);
    }

    /** Imports from the classic Bluetooth meter at address, over the link it opened to the phone. */
    public void startMeterSession(String address) {
        manualConnectActive = true;
        // The three entry points differ only in the two mode flags: listen mode here, BLE in
        // openMeterScreen, neither in onMessage.
        startImport(address, true, false);
    }

    /** The meter picked in the settings' meter picker: the import connects to it and reads it. */
    @Override
    public void onMessage(String address) {
        manualConnectActive = true;
        startImport(address, false, false);
    }

    void startImport(String address, boolean listenMode, boolean bleMode) {
        Intent intent = new Intent(this, ImportActivity.class);
        intent.putExtra("METER_MAC_ADDRESS", address);
        intent.putExtra("START_IMPORT_BY_LISTEN_MODE", listenMode);
        intent.putExtra("BLE_MODE", bleMode);
        // Imports started from this screen always report no Bluetooth stack failure.
        intent.putExtra("BLUETOOTH_STACK_FAIL", false);
        startActivity(intent);
    }

    public void onLastRecordShown() {
    }

    /** At start, and when a data tab without readings shows: in demo mode the demo readings are brought up to date. */
    public void onTabFragmentStart() {
        if (ConvertUtils.getDemoFlag(this, "DEMO_MODE", false)) {
            // contains tells a missing key apart from a stored one, so the start date is written
            // once and later calls keep it.
            if (!getSharedPreferences("com.cyrobex.tdlink.bp._preferences", MODE_PRIVATE).contains("DEMO_CREATE_DATE")) {
                // the demo days start 30 days back, the first day of the demo table
                PrefsStore.save(this, "DEMO_CREATE_DATE", System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);
            }
            // Each call starts a new thread, tied through the inner-class syntax to this
            // demoManager.
            demoManager.new DemoDataThread(this).start();
        }
    }

    public void setTabBarVisibility(int visibility) {
        // Takes a View visibility constant such as View.VISIBLE or View.GONE and applies it to the
        // whole tab bar.
        tabHost.getTabWidget().setVisibility(visibility);
    }

    /** Hands the activity to the splash and EULA dialogs. */
    public static final class ActivityHolder {
        public final TDLinkActivity activity;

        public ActivityHolder(TDLinkActivity activity) {
            this.activity = activity;
        }

        public TDLinkActivity getActivity() {
            return activity;
        }

        public void updateEulaPrefs(EulaDialogFragment dialog, boolean accepted) {
            // Stores the answer, true or false; onCreate reads it again on the next fresh start to
            // decide whether the EULA shows.
            PrefsStore.save(activity, "EULA_ACCEPTED", accepted);
            dialog.dismiss();
        }
    }

    /** What the settings screen reloads after a logout or a demo reset. */
    public final class Controller {
        public final DataStore dataStore = new DataStore();
    }

    public final class DataStore {
        /** Deletes the readings of the current mode and shows the data tabs again. */
        public void reload(Context context) {
            // After the clearing, refreshTab rebuilds the tabs through newFragment, whose record
            // count is then zero, so both show NoDataFragment.
            demoManager.clearDemoData(TDLinkActivity.this);
            tabManager.refreshTab("TAB_DATA", false);
            tabManager.refreshTab("TAB_ANALYSIS", false);
        }
    }

    /** Keeps one fragment per tab in the main container and swaps them as the tabs change. */
    public static final class TabManager implements TabHost.OnTabChangeListener {
        /**
         * Static, so it outlives the TabManager instance; the constructor resets it, which keeps a
         * new activity from comparing against a fragment from an older one.
         */
        public static TabInfo currentTab;
        public final TDLinkActivity activity;
        public final HashMap<String, TabInfo> tabs = new HashMap<>();
        /** The DEMO_MODE the data tabs were made in. */
        public boolean demoMode;

        public static final class TabInfo {
            public final String tag;
            public Fragment fragment;

            TabInfo(String tag) {
                this.tag = tag;
            }
        }

        public TabManager(TDLinkActivity activity) {
            this.activity = activity;
            currentTab = null;
            demoMode = ConvertUtils.getDemoFlag(activity, "DEMO_MODE", false);
        }

        public void addTab(String tag, int label) {
            TabInfo info = new TabInfo(tag);
            // a restored activity finds its tab fragment again
            info.fragment = activity.getSupportFragmentManager().findFragmentByTag(fragmentTag(tag));
            tabs.put(tag, info);
            // Each tab's own content is an empty placeholder View; what the user sees is the
            // fragment in R.id.tab_container.
            activity.tabHost.addTab(activity.tabHost.newTabSpec(tag).setIndicator(activity.getString(label))
                    .setContent(t -> new View(activity)));
        }

        static String fragmentTag(String tag) {
            // For example "TAB_HOME" gives "FRAGMENT_TAB_HOME", and the setting tab gives
            // "FRAGMENT_SETTING_STACK".
            return "TAB_SETTING".equals(tag) ? "FRAGMENT_SETTING_STACK" : "FRAGMENT_" + tag;
        }

        @Override
        public void onTabChanged(String tag) {
            // leaving the settings with unsaved changes asks first
            if (currentTab != null && "TAB_SETTING".equals(currentTab.tag) && !"TAB_SETTING".equals(tag)
                    && currentTab.fragment != null && currentTab.fragment.isAdded()) {
                SettingFragment setting = (SettingFragment) currentTab.fragment.getChildFragmentManager()
                        .findFragmentByTag("FRAGMENT_SETTING");
                // The prompt is skipped when tabSwitching is set, and the switch then goes ahead.
                if (setting != null && setting.hasUnsavedChanges() && !setting.tabSwitching) {
                    // The tab bar has already moved, so it is set back; the nested
                    // onTabChanged("TAB_SETTING") finds that next equals currentTab and returns
                    // without a transaction.
                    activity.tabHost.setCurrentTabByTag("TAB_SETTING");
                    // The requested tag is passed along so the setting fragment can move to it
                    // after the confirmation.
                    setting.confirmThenNavigate(SettingNavTarget.values()[1], tag);
                    return;
                }
            }
            TabInfo next = tabs.get(tag);
            if (next == currentTab) return;
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            if (currentTab != null && currentTab.fragment != null) {
                // Detach destroys the view but keeps the fragment and its state in the manager, so
                // a later attach shows the tab as it was left.
                ft.detach(currentTab.fragment);
            }
            // after a change of demo mode the data tabs are made anew for the readings of the new mode
            if (demoMode != ConvertUtils.getDemoFlag(activity, "DEMO_MODE", false)) {
                // Flips the stored mode to match the flag just read, so the data tabs are rebuilt
                // only once per mode change.
                demoMode = !demoMode;
                for (TabInfo info : new TabInfo[]{tabs.get("TAB_DATA"), tabs.get("TAB_ANALYSIS")}) {
                    // Removed fragments are set to null so they are built anew, in the new mode,
                    // when their tab is next shown.
                    if (info.fragment != null) ft.remove(info.fragment);
                    info.fragment = null;
                }
            }
            if (next.fragment == null) {
                next.fragment = newFragment(tag);
                ft.add(R.id.tab_container, next.fragment, fragmentTag(tag));
            } else {
                ft.attach(next.fragment);
            }
            // Back pops the pages pushed inside the tab first
            ft.setPrimaryNavigationFragment(next.fragment);
            currentTab = next;
            // commit is asynchronous; the fragment change runs after this method returns.
            ft.commit();
        }

        Fragment newFragment(String tag) {
            switch (tag) {
                case "TAB_HOME":
                    return new HomeFragment();
                case "TAB_DATA":
                case "TAB_ANALYSIS":
                    boolean demo = ConvertUtils.getDemoFlag(activity, "DEMO_MODE", false);
                    // Counts only the records of the current mode; with none, both data tabs show
                    // NoDataFragment instead of their stacks.
                    if (DataAccess.create(DatabaseHelper.getInstance(activity).getWritableDatabase()).countRecords(demo) == 0) {
                        return new NoDataFragment();
                    }
                    return "TAB_DATA".equals(tag) ? new RecordStackFragment() : new AnalysisStackFragment();
                case "TAB_FAQ":
                    return new FAQStackFragment();
                default:
                    // The default also covers TAB_SETTING and any tag not listed above.
                    return new SettingStackFragment();
            }
        }

        /** Makes the fragment of a tab anew, so it shows the current readings. */
        public void refreshTab(String tag, boolean unused) {
            TabInfo info = tabs.get(tag);
            // A tab that was never built has nothing to refresh; it is built with current data
            // when it is first shown.
            if (info.fragment == null) return;
            // Built only to compare against the old fragment; if the comparison stops the refresh,
            // it is never added.
            Fragment fresh = newFragment(tag);
            // still no readings: the tab stays as it is
            if (info.fragment instanceof NoDataFragment && fresh instanceof NoDataFragment) return;
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.remove(info.fragment);
            info.fragment = null;
            // A tab that is not shown is only removed; onTabChanged builds it again when it is
            // selected, so it never shows stale readings.
            if (info == currentTab) {
                info.fragment = fresh;
                ft.add(R.id.tab_container, fresh, fragmentTag(tag));
                ft.setPrimaryNavigationFragment(fresh);
            }
            ft.commit();
        }
    }
}
