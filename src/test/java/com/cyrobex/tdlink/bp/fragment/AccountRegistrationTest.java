package com.cyrobex.tdlink.bp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;

import app.date.DatabaseHelper;
import app.date.PrefsStore;
import app.medical.SettingsRepository;

import com.cyrobex.tdlink.bp.MonitorMeterConnectionService;
import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.TDLinkActivity;
import com.cyrobex.tdlink.bp.stubs.TelehealthGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The account registration of the Setting tab against the gateway stand-in: a new account
 * (A0001, then the caregiver mapping A0005), then the meter registered for it (A0002).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRegistrationTest {

    private TelehealthGateway gateway;
    private TDLinkActivity activity;

    @Before
    public void setUp() throws Exception {
        gateway = TelehealthGateway.start();
        android.content.Context context = RuntimeEnvironment.getApplication();
        PrefsStore.save(context, "EULA_ACCEPTED", true);
        PrefsStore.save(context, "TELEHEALTH_URL", gateway.url());
        PrefsStore.save(context, "IS_CUSTOM_TELEHEALTH_URL", true);
        // the meter service the activity binds
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MonitorMeterConnectionService.class),
                Robolectric.setupService(MonitorMeterConnectionService.class).onBind(null));
        activity = Robolectric.buildActivity(TDLinkActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        gateway.stop();
        DatabaseHelper.instance.close();
        DatabaseHelper.instance = null;
        SettingsRepository.instance = null;
    }

    @Test
    public void newAccountIsCreatedThenItsMeterRegistered() {
        activity.tabHost.setCurrentTabByTag("TAB_SETTING");
        shadowOf(Looper.getMainLooper()).idle();
        SettingFragment settings = (SettingFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FRAGMENT_SETTING_STACK").getChildFragmentManager()
                .findFragmentByTag("FRAGMENT_SETTING");
        settings.registerButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RegisterFragment register = settings.registerFragment;
        register.m_textViewNewAccount.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        NewAccountFragment account = register.newAccountFragment;
        account.usernameEdit.setText("alice");
        account.passwordEdit.setText("secret");
        account.emailEdit.setText("alice@mail.example");
        account.submitButton.performClick();
        confirm(R.string.account_created);

        assertEquals("alice@mail.example", gateway.accounts.get("alice").get("PEMail"));
        assertEquals("Caregiver01", gateway.caregivers.get("iAPPalice"));
        assertEquals("alice", PrefsStore.restore(activity, "USERNAME", ""));
        assertEquals("alice", register.m_editTextUsername.getText().toString());

        register.m_editTextMeter.setText("4748000000000123");
        register.m_buttonSave.performClick();
        confirm(R.string.account_check_ok);

        assertEquals(1, gateway.meters.size());
        assertEquals("alice", gateway.meters.get(0).get("PID"));
        assertEquals("4748000000000123", gateway.meters.get(0).get("MeterID"));
        assertEquals("TD4748", gateway.meters.get(0).get("MeterType"));
    }

    /** Waits for the exchange to answer, checks the dialog's text and presses OK. */
    private void confirm(int message) {
        long end = System.currentTimeMillis() + 10000;
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        while ((dialog == null || !dialog.isShowing()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            Thread.yield();
        }
        assertTrue("no answer", dialog != null && dialog.isShowing());
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
    }
}
