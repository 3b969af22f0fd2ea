/*
 * Drives the Setting tab of TDLinkActivity under Robolectric against the TelehealthGateway of a
 * StandInServer, then checks what the gateway and PrefsStore hold. setUp builds the activity with
 * the meter service bound, finds SettingFragment and picks the site in the picker dialog. Each
 * test then clicks through the register screens, and confirm waits for every dialog that a server
 * exchange brings up, checks it and dismisses it. The gateway's collections are the shared state
 * that the assertions read. tearDown clears the static singletons so the next test builds them
 * again.
 */
package com.cyrobex.tdlink.bp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.NumberPicker;

import app.date.DatabaseHelper;
import app.date.PrefsStore;
import app.demo.ConvertUtils;
import app.medical.DataAccess;
import app.medical.SettingsRepository;
import app.records.MeasurementRecord;

import com.cyrobex.tdlink.bp.MonitorMeterConnectionService;
import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.TDLinkActivity;
import com.cyrobex.tdlink.bp.UploadActivity;
import com.cyrobex.tdlink.bp.UploadRecordService;
import com.cyrobex.tdlink.bp.stubs.StandInServer;
import com.cyrobex.tdlink.bp.stubs.TelehealthGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The Setting tab with the site "Acme Taiwan" picked, against the gateway stand-in at that site's
 * own address (stubs/hosts): a new account (A0001, then the caregiver mapping A0005), its meter
 * registered (A0002), and readings sent by upload-now.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRegistrationTest {

    /**
     * Owns the HTTP server whose contexts a test may swap; tearDown stops it.
     */
    private StandInServer standIns;
    /**
     * Its accounts, caregivers, meters and readings record what the app sent, and the assertions
     * read them.
     */
    private TelehealthGateway gateway;
    private TDLinkActivity activity;
    /**
     * Found in setUp once the setting tab is showing; every test starts from its buttons.
     */
    private SettingFragment settings;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        standIns = new StandInServer();
        gateway = standIns.gateway;
        // Stored before the activity is built, so the run starts with the EULA already accepted.
        PrefsStore.save(context, "EULA_ACCEPTED", true);
        // the meter service the activity binds
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MonitorMeterConnectionService.class),
                Robolectric.setupService(MonitorMeterConnectionService.class).onBind(null));
        // setup() takes the activity through create, start and resume; its service bind gets the
        // binder registered just above.
        activity = Robolectric.buildActivity(TDLinkActivity.class).setup().get();
        // The tab switch only posts its fragment work; idling the main looper runs it before the
        // lookup below.
        activity.tabHost.setCurrentTabByTag("TAB_SETTING");
        shadowOf(Looper.getMainLooper()).idle();
        // SettingFragment lives in the child fragment manager of the setting stack fragment, not
        // in the activity's own manager.
        settings = (SettingFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FRAGMENT_SETTING_STACK").getChildFragmentManager()
                .findFragmentByTag("FRAGMENT_SETTING");
        // the site picker: "Acme Taiwan"
        settings.urlPickerButton.performClick();
        // The picker button shows a dialog; getLatestAlertDialog returns the one shown most
        // recently.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the NumberPicker itself, so no search through its children
        // is needed.
        NumberPicker wheel = (NumberPicker) shadowOf(picker).getView();
        // The wheel's value is a position in its displayed names, so the site is chosen by the
        // index of its name in that list.
        wheel.setValue(Arrays.asList(wheel.getDisplayedValues()).indexOf("Acme Taiwan"));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Forgets the picker dialog, so that confirm later sees only the dialogs shown after
        // setUp.
        ShadowAlertDialog.reset();
    }

    @After
    public void tearDown() {
        standIns.stop();
        // These singletons are static and outlive a single Robolectric test, so they are closed
        // and cleared here; left set, the next test would reuse a helper opened on this test's
        // application.
        DatabaseHelper.instance.close();
        DatabaseHelper.instance = null;
        SettingsRepository.instance = null;
    }

    /** Setting > Register > New account, filled in for username. */
    private NewAccountFragment newAccount(String username) {
        // Pressing Register while the chosen site is unsaved brings up the save question that the
        // next line accepts.
        settings.registerButton.performClick();
        confirm(R.string.settings_changed_save); // the site picked is saved first
        // The new-account link opens NewAccountFragment inside the register fragment; idling
        // commits it before its fields are read.
        settings.registerFragment.m_textViewNewAccount.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NewAccountFragment account = settings.registerFragment.newAccountFragment;
        account.usernameEdit.setText(username);
        account.passwordEdit.setText("secret");
        account.emailEdit.setText("alice@mail.example");
        return account;
    }

    @Test
    public void newAccountIsCreatedThenItsMeterRegistered() {
        // Submitting starts the exchange with the gateway; confirm polls until the answer appears
        // as the account_created dialog.
        newAccount("alice").submitButton.performClick();
        confirm(R.string.account_created);
        RegisterFragment register = settings.registerFragment;

        // Account creation sends two requests: the account, whose e-mail the gateway keeps under
        // PEMail, and the caregiver mapping, keyed by the username with an iAPP prefix.
        assertEquals("alice@mail.example", gateway.accounts.get("alice").get("PEMail"));
        assertEquals("Caregiver01", gateway.caregivers.get("iAPPalice"));
        // After creation the username is saved in prefs and copied into the register form, which
        // the meter save below reuses.
        assertEquals("alice", PrefsStore.restore(activity, "USERNAME", ""));
        assertEquals("alice", register.m_editTextUsername.getText().toString());

        // Saving a meter number sends its registration for the username already in the form;
        // account_check_ok is the dialog for success.
        register.m_editTextMeter.setText("4748000000000123");
        register.m_buttonSave.performClick();
        confirm(R.string.account_check_ok);

        // Exactly one meter entry must exist, carrying the username as PID along with the number
        // and type.
        assertEquals(1, gateway.meters.size());
        assertEquals("alice", gateway.meters.get(0).get("PID"));
        assertEquals("4748000000000123", gateway.meters.get(0).get("MeterID"));
        assertEquals("TD4748", gateway.meters.get(0).get("MeterType"));
    }

    @Test
    public void nonLatinUsernameReachesTheSite() {
        // A Cyrillic username must reach the gateway unchanged; any lossy encoding on the way
        // would change the key and make the lookup below return null.
        newAccount("Алиса").submitButton.performClick();
        confirm(R.string.account_created);
        assertEquals("Caregiver01", gateway.caregivers.get("iAPPАлиса"));
    }

    @Test
    public void shortRefusalShowsTheServerDialog() {
        // a site that refuses with a short code instead of a SOAP reply
        standIns.server.removeContext(TelehealthGateway.ACCOUNT_PATH);
        standIns.server.createContext(TelehealthGateway.ACCOUNT_PATH, exchange -> {
            // The request is read to its end before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            // Length 4 is the byte count of the body written next.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("Busy".getBytes());
            exchange.close();
        });
        newAccount("alice").submitButton.performClick();
        // A reply that is not SOAP must end in the unreachable-server dialog.
        confirm(R.string.account_server_unreachable);
    }

    @Test
    public void uploadNowSendsTheReadingsToTheSite() throws Exception {
        // a reading imported from the meter
        DataAccess importer = new DataAccess(DatabaseHelper.getInstance(context).getWritableDatabase(), false);
        importer.addProfile("00:11:22:33:44:55", 1, "3140", "TD31400000000042");
        ArrayList<MeasurementRecord> records = new ArrayList<>(List.of(new MeasurementRecord(
                ConvertUtils.listOf(new int[]{0x51, 0x26, 128, 0, 84, 70, 0xA5, 0}), new Date(), 128, 84, 70, false, 1)));
        // getProfiles(-1, address) fetches the profile just added; no value is given for the
        // remaining arguments.
        importer.saveRecords(context, records, importer.getProfiles(-1, "00:11:22:33:44:55").get(0),
                new HashMap(), false, null, null, null, null, null, null, null, null, null, 0, 0, 0.0, 0, 0.0, 0.0);

        // Upload-now only records an intent for UploadActivity; Robolectric does not launch it, so
        // the test builds it below from that intent.
        settings.syncNowButton.performClick();
        // the host runs the upload screen that was started, and the service it binds
        UploadRecordService service = Robolectric.buildService(UploadRecordService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, UploadRecordService.class), service.onBind(null));
        ActivityController<UploadActivity> upload =
                Robolectric.buildActivity(UploadActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // Waits at most 20 seconds for the upload to finish; join returns at the limit even if the
        // thread is still running, and the count check below then fails.
        service.uploadThread.join(20000);
        // Runs whatever the upload posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        upload.pause().stop(); // the upload screen leaves the foreground

        // One reading reaches the gateway, with the systolic value 128 saved above in its VALUE_1
        // field.
        assertEquals(1, gateway.readings.size());
        assertEquals("128", gateway.readings.get(0).get("VALUE_1"));
    }

    @Test
    public void meterUserSavedForAMeterNotYetImportedIsKept() {
        // a registration saved with user 2 of a TD-3261 that has no profile yet
        PrefsStore.save(context, "METER", "3261000000000123");
        PrefsStore.save(context, "REGISTER_EXTENSION", 2);
        settings.registerButton.performClick();
        confirm(R.string.settings_changed_save);
        // The wheel shows the saved user, and the saved value is still 2, although no profile for
        // this meter exists.
        assertEquals("User 2", settings.registerFragment.m_extensionWheelButton.getText().toString());
        assertEquals(2, PrefsStore.restore(context, "REGISTER_EXTENSION", 0));
    }

    /** Waits for the exchange to answer, checks the dialog's text and presses its first button. */
    private void confirm(int message) {
        // Polls for up to 10 seconds, because the dialog only appears after a server exchange has
        // posted its result back to the main thread.
        long end = System.currentTimeMillis() + 10000;
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each pass idles the main looper so that posted results run, then yields so that the
        // networking thread can go on.
        while ((dialog == null || !dialog.isShowing()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            Thread.yield();
        }
        // Fails with "no answer" if no dialog was showing by the deadline.
        assertTrue("no answer", dialog != null && dialog.isShowing());
        // The message must equal the expected string resource exactly.
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Resetting keeps the next confirm from finding this dialog again.
        ShadowAlertDialog.reset();
    }
}
