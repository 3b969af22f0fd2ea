/*
 * Handles the confirm button of a registration dialog by copying the pending TEMP_ registration
 * values in PrefsStore to their permanent keys. It then triggers the back listener of the new
 * account page. On a later turn of the message loop it fills the register form and its two
 * parameter maps with the username and password. Every preference call goes through the activity
 * of accountDialogHelper.settingFragment, so that fragment must be attached when the button is
 * clicked.
 */
package com.cyrobex.tdlink.bp.fragment;

import app.date.PrefsStore;

import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import java.util.Calendar;

public final class RegisterConfirmListener implements DialogInterface.OnClickListener
{
    /**
     * Gives access to settingFragment, whose activity backs every PrefsStore call and whose
     * registerFragment is filled later.
     */
    public final AccountDialogHelper accountDialogHelper;

    public RegisterConfirmListener(AccountDialogHelper accountDialogHelper)
    {
        this.accountDialogHelper = accountDialogHelper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AccountDialogHelper helper = accountDialogHelper;

        // read the pending registration values
        String username = PrefsStore.restore(helper.settingFragment
                .getActivity(), "TEMP_USERNAME", "").toString();
        String password = PrefsStore.restore(helper.settingFragment
                .getActivity(), "TEMP_PASSWORD", "").toString();
        String email = PrefsStore.restore(helper.settingFragment
                .getActivity(), "TEMP_EMAIL", "").toString();

        // The cast assumes the stored value is an Integer; unset keys fall back to year 1971,
        // month 0 and day 1.
        Integer birthdayYear = (Integer) PrefsStore.restore(
                helper.settingFragment
                        .getActivity(),
                "TEMP_BIRTHDAY_YEAR",
                1971
        );
        Integer birthdayMonth = (Integer) PrefsStore.restore(
                helper.settingFragment
                        .getActivity(),
                "TEMP_BIRTHDAY_MONTH",
                0
        );
        Integer birthdayDay = (Integer) PrefsStore.restore(
                helper.settingFragment
                        .getActivity(),
                "TEMP_BIRTHDAY_DAY",
                1
        );

        Calendar calendar = Calendar.getInstance();

        // Calendar.MONTH counts from 0, so the defaults 1971, 0 and 1 give 1 January 1971; a year
        // of 0 or less leaves the current date in place.
        if (birthdayYear > 0) {
            calendar.set(Calendar.YEAR, birthdayYear);
            calendar.set(Calendar.MONTH, birthdayMonth);
            calendar.set(Calendar.DAY_OF_MONTH, birthdayDay);
        }

        // True when TEMP_GENDER_TYPE is "0" or unset; any other stored text, such as "1" or "2",
        // counts as not male.
        boolean isMale = PrefsStore.restore(helper.settingFragment
                .getActivity(), "TEMP_GENDER_TYPE", "0")
                .toString()
                .equals("0");

        // save to caches
        PrefsStore.save(helper.settingFragment.getActivity(), "USERNAME", username);
        PrefsStore.save(helper.settingFragment.getActivity(), "PASSWORD", password);
        PrefsStore.save(helper.settingFragment.getActivity(), "EMAIL", email);

        PrefsStore.save(helper.settingFragment.getActivity(), "BIRTHDAY_YEAR", birthdayYear);
        PrefsStore.save(helper.settingFragment.getActivity(), "BIRTHDAY_MONTH", birthdayMonth);
        PrefsStore.save(helper.settingFragment.getActivity(), "BIRTHDAY_DAY", birthdayDay);

        // Turns the flag back into text: "0" for male and "1" otherwise, so a stored "2" is saved
        // as "1".
        String genderType = "0";
        if (!isMale) {
            genderType = "1";
        }
        PrefsStore.save(helper.settingFragment.getActivity(), "GENDER_TYPE", genderType);

        // simulate a click on the back button of the new account page
        helper.settingFragment.registerFragment.newAccountFragment.backListener
                .onClick(helper.settingFragment.registerFragment.newAccountFragment.backButton);

        // fill the register form with the saved credentials on the next loop
        // The posted task runs after the current message, so the back navigation is handled before
        // the form is written. new Handler() needs a thread with a Looper.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Read inside run(), so the form that gets filled is the register fragment in
                // place when the task runs.
                RegisterFragment registerFragment = accountDialogHelper.settingFragment.registerFragment;
                // Empty values leave the edit texts as they are, but the maps below still receive
                // them.
                if (!TextUtils.isEmpty(username)) {
                    registerFragment.m_editTextUsername.setText(username);
                }
                if (!TextUtils.isEmpty(password)) {
                    registerFragment.m_editTextPassword.setText(password);
                }
                registerFragment.m_inputParameters.put("USERNAME", username);
                registerFragment.m_inputParameters.put("PASSWORD", password);
                // Writing the same values to both maps makes the form's current input equal to its
                // comparison copy.
                registerFragment.m_inputParametersForCompare.put("USERNAME", username);
                registerFragment.m_inputParametersForCompare.put("PASSWORD", password);
            }
        });
    }
}
