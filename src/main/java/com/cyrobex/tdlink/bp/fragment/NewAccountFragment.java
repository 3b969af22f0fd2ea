/*
 * Collects a new account's username, password, email, gender and birthday and, on submit, sends
 * them as a data interchange request. Edits flow into the shared tempData map from a text watcher,
 * the gender radio group and a date picker dialog, while savedData holds the last snapshot so
 * submit can tell whether anything changed. Submit checks the network and fields, writes changed
 * values to PrefsStore and the gender to SettingsRepository, then reads everything back from
 * PrefsStore to build an AddNewData XML body inside a SOAP 1.2 envelope run by
 * DataInterchangeTask. onCreate must run before onCreateView, because the view setup and the
 * listeners use the locale and handler it creates.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyrobex.tdlink.bp.ImportActivity;
import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.widget.edittext.AEditText;

import app.callbacks.TextWatcherSpan;
import app.data.GatewayConfig;
import app.date.DatabaseHelper;
import app.date.DateUtils;
import app.date.PrefsStore;
import app.date.ViewUtils;
import app.demo.ConvertUtils;
import app.medical.DataAccess;
import app.medical.SettingsRepository;
import app.meter.MeterUtil;
import app.sync.DataInterchangeTask;
import sync.InterchangeRequest;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class NewAccountFragment extends Fragment {
    /**
     * Built in onCreate over the writable database; the submit path stores only the gender entry
     * in it.
     */
    public SettingsRepository settingsRepository;
    public RadioGroup genderGroup;
    public AEditText usernameEdit;
    public AEditText passwordEdit;
    public AEditText birthdayEdit;
    public AEditText emailEdit;
    public ImageButton backButton;
    public Button submitButton;
    /**
     * Taken from the resource configuration in onCreate and used for every birthday text written
     * into birthdayEdit.
     */
    public Locale locale;
    /**
     * Created in onCreate and handed to each DatePickerFragment, so a picked date comes back as a
     * message on the thread that ran onCreate.
     */
    public FragmentHandler handler;
    /**
     * Live form values keyed by the TEMP_* names, all kept as strings: gender is "0" or "1", and
     * the month is zero-based, as in Calendar and DatePicker. The text watcher, the gender
     * listener and the date picker all write into this same map instance.
     */
    public HashMap<String, String> tempData;
    /**
     * Copy of tempData made by snapshotTempData; submit compares each key against it before
     * writing anything to PrefsStore.
     */
    public HashMap<String, String> savedData;
    /**
     * Called directly by the back button and by the no-network dialog, so it must be non-null
     * before either can be used.
     */
    public ReturnHandler returnHandler;
    /**
     * Supplies both the context of the DataInterchangeTask, through its activity field, and an
     * argument to that task; submit reads it only after every check has passed.
     */
    public DataAccess dataAccess;

    public final BackClickListener backListener = new BackClickListener(this);
    /**
     * Any edit field that holds focus loses it first, so the keyboard is not left on a field while
     * the radio selection changes.
     */
    public final RadioGroup.OnCheckedChangeListener genderListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            NewAccountFragment fragment = NewAccountFragment.this;
            if (fragment.usernameEdit.isFocused()) {
                fragment.usernameEdit.clearFocus();
            }
            if (fragment.passwordEdit.isFocused()) {
                fragment.passwordEdit.clearFocus();
            }
            if (fragment.birthdayEdit.isFocused()) {
                fragment.birthdayEdit.clearFocus();
            }
            if (fragment.emailEdit.isFocused()) {
                fragment.emailEdit.clearFocus();
            }
            // Only the male button yields "0". The female button, any other id, and -1 for a
            // cleared group all store "1".
            boolean maleChecked = false;
            if (checkedId != R.id.female_radio_button && checkedId == R.id.male_radio_button) {
                maleChecked = true;
            }
            fragment.tempData.put("TEMP_GENDER_TYPE", maleChecked ? "0" : "1");
        }
    };
    /**
     * Opens a DatePickerFragment that shares this fragment's tempData map and handler. The picker
     * reads its start date from that map, so the three TEMP_BIRTHDAY_* entries must already be
     * there; onCreateView puts them in.
     */
    public final View.OnClickListener birthdayListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            NewAccountFragment fragment = NewAccountFragment.this;
            if (fragment.usernameEdit.isFocused()) {
                fragment.usernameEdit.clearFocus();
            }
            if (fragment.passwordEdit.isFocused()) {
                fragment.passwordEdit.clearFocus();
            }
            if (fragment.birthdayEdit.isFocused()) {
                fragment.birthdayEdit.clearFocus();
            }
            if (fragment.emailEdit.isFocused()) {
                fragment.emailEdit.clearFocus();
            }
            FragmentHandler fragmentHandler = fragment.handler;
            HashMap<String, String> data = fragment.tempData;
            DatePickerFragment pickerFragment = new DatePickerFragment();
            pickerFragment.callbackHandler = fragmentHandler;
            pickerFragment.dateData = data;
            // onStop dismisses the dialog by this tag, so the two strings must stay the same.
            pickerFragment.show(fragment.getChildFragmentManager(), "FRAGMENT_DATE_PICKER_DIALOG");
        }
    };
    public final ImeBackListener imeBackListener = new ImeBackListener();
    /**
     * One watcher serves three fields and routes by view id. Each change overwrites the matching
     * tempData entry with the field's whole current text. birthdayEdit is not watched, so the
     * birthday reaches tempData only through the picker.
     */
    public final TextWatcherSpan textWatcher = new TextWatcherSpan() {
        @Override
        public final void onEditableChanged(View view, Editable editable) {
            int id = view.getId();
            NewAccountFragment fragment = NewAccountFragment.this;
            switch (id) {
                case R.id.email_edit_text: {
                    fragment.tempData.put("TEMP_EMAIL", editable.toString());
                    break;
                }
                case R.id.password_edit_text: {
                    fragment.tempData.put("TEMP_PASSWORD", editable.toString());
                    break;
                }
                case R.id.user_edit_text: {
                    fragment.tempData.put("TEMP_USERNAME", editable.toString());
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Checks run in a fixed order: network, then a non-empty username and password, then the email
     * pattern. Each failing check shows a dialog and returns. Only after all of them pass is the
     * request built.
     */
    public final View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            NewAccountFragment fragment = NewAccountFragment.this;
            // This check comes before the button is disabled, so returning here leaves the button
            // usable. Confirming the dialog leaves the screen through returnHandler.
            if (!MeterUtil.isNetworkConnected(fragment.getActivity())) {
                ViewUtils.showConfirmDialog(fragment.getActivity(), R.string.no_network_connection, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        NewAccountFragment.this.returnHandler.onReturn();
                    }
                });
                return;
            }
            // Disabled so the form cannot be submitted again while this click is handled; each
            // validation dialog below turns it back on when its button is pressed.
            fragment.submitButton.setEnabled(false);
            if (fragment.usernameEdit.isFocused()) {
                fragment.usernameEdit.clearFocus();
            }
            if (fragment.passwordEdit.isFocused()) {
                fragment.passwordEdit.clearFocus();
            }
            if (fragment.birthdayEdit.isFocused()) {
                fragment.birthdayEdit.clearFocus();
            }
            if (fragment.emailEdit.isFocused()) {
                fragment.emailEdit.clearFocus();
            }
            // When either required field is empty, the message still depends on the email. A
            // well-formed email gives the email_profile_edit_hint text, while a blank or malformed
            // one gives forget_password_email_tip.
            if (fragment.usernameEdit.getText().length() == 0 || fragment.passwordEdit.getText().length() == 0) {
                Editable text = fragment.emailEdit.getText();
                String message = (TextUtils.isEmpty(text) || !Patterns.EMAIL_ADDRESS.matcher(text).matches()) ? fragment.getString(R.string.forget_password_email_tip) : fragment.getString(R.string.email_profile_edit_hint);
                ViewUtils.showConfirmDialogWithMessage(fragment.getActivity(), message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        NewAccountFragment.this.submitButton.setEnabled(true);
                    }
                });
                return;
            }
            Editable emailText = fragment.emailEdit.getText();
            // This check is reached only with both required fields filled. Text with no domain
            // part, or an empty field, fails Patterns.EMAIL_ADDRESS and stops the submit.
            if (TextUtils.isEmpty(emailText) || !Patterns.EMAIL_ADDRESS.matcher(emailText).matches()) {
                String message = fragment.getString(R.string.forget_password_email_tip);
                ViewUtils.showConfirmDialogWithMessage(fragment.getActivity(), message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        NewAccountFragment.this.submitButton.setEnabled(true);
                    }
                });
                return;
            }
            // Persist the entered values only when they differ from the last snapshot
            if (fragment.tempData != null
                    ? !fragment.savedData.get("TEMP_GENDER_TYPE").equals(fragment.tempData.get("TEMP_GENDER_TYPE"))
                    || !fragment.savedData.get("TEMP_BIRTHDAY_YEAR").equals(fragment.tempData.get("TEMP_BIRTHDAY_YEAR"))
                    || !fragment.savedData.get("TEMP_BIRTHDAY_MONTH").equals(fragment.tempData.get("TEMP_BIRTHDAY_MONTH"))
                    || !fragment.savedData.get("TEMP_BIRTHDAY_DAY").equals(fragment.tempData.get("TEMP_BIRTHDAY_DAY"))
                    || !fragment.savedData.get("TEMP_USERNAME").equals(fragment.tempData.get("TEMP_USERNAME"))
                    || !fragment.savedData.get("TEMP_PASSWORD").equals(fragment.tempData.get("TEMP_PASSWORD"))
                    || !fragment.savedData.get("TEMP_EMAIL").equals(fragment.tempData.get("TEMP_EMAIL"))
                    : fragment.savedData != null) {
                // Runs only when some key differs from savedData. Each value is written from
                // tempData. The birthday parts are converted to Integer because they are read back
                // below with Integer defaults and cast to Integer, and a String stored there would
                // make those casts fail.
                PrefsStore.save(fragment.getActivity(), "TEMP_GENDER_TYPE", fragment.tempData.get("TEMP_GENDER_TYPE"));
                PrefsStore.save(fragment.getActivity(), "TEMP_BIRTHDAY_YEAR", Integer.valueOf(fragment.tempData.get("TEMP_BIRTHDAY_YEAR")));
                PrefsStore.save(fragment.getActivity(), "TEMP_BIRTHDAY_MONTH", Integer.valueOf(fragment.tempData.get("TEMP_BIRTHDAY_MONTH")));
                PrefsStore.save(fragment.getActivity(), "TEMP_BIRTHDAY_DAY", Integer.valueOf(fragment.tempData.get("TEMP_BIRTHDAY_DAY")));
                PrefsStore.save(fragment.getActivity(), "TEMP_USERNAME", fragment.tempData.get("TEMP_USERNAME"));
                PrefsStore.save(fragment.getActivity(), "TEMP_PASSWORD", fragment.tempData.get("TEMP_PASSWORD"));
                PrefsStore.save(fragment.getActivity(), "TEMP_EMAIL", fragment.tempData.get("TEMP_EMAIL"));
                // Refreshing the snapshot here means that a second submit with unchanged input
                // skips this whole block.
                fragment.snapshotTempData();
                // Only the gender goes to the settings repository; the other values are kept only
                // in PrefsStore.
                HashMap genderSetting = new HashMap();
                genderSetting.put("TEMP_GENDER_TYPE", fragment.tempData.get("TEMP_GENDER_TYPE"));
                fragment.settingsRepository.saveSettings(genderSetting);
                fragment.snapshotTempData();
            }
            // The request is built from PrefsStore, not from tempData. Whenever the block above
            // ran, the two hold the same values.
            String username = PrefsStore.restore(fragment.getActivity(), "TEMP_USERNAME", "").toString();
            String password = PrefsStore.restore(fragment.getActivity(), "TEMP_PASSWORD", "").toString();
            String email = PrefsStore.restore(fragment.getActivity(), "TEMP_EMAIL", "").toString();
            // The defaults 1971, 0 and 1 match those in onCreateView. A birthday that was never
            // picked is therefore sent as 1971/01/01 by the yyyy/MM/dd format below, since month 0
            // is January and prints as 01.
            int year = (Integer) PrefsStore.restore(fragment.getActivity(), "TEMP_BIRTHDAY_YEAR", 1971);
            int month = (Integer) PrefsStore.restore(fragment.getActivity(), "TEMP_BIRTHDAY_MONTH", 0);
            int day = (Integer) PrefsStore.restore(fragment.getActivity(), "TEMP_BIRTHDAY_DAY", 1);
            Calendar calendar = Calendar.getInstance();
            // A stored year of zero or less leaves the calendar at the current date and time, so
            // today's date is sent.
            if (year > 0) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
            }
            // Gender is rebuilt from the stored string, and any value other than "0" reaches the
            // request as "1".
            boolean maleSelected = PrefsStore.restore(fragment.getActivity(), "TEMP_GENDER_TYPE", "0").toString().equals("0");
            String birthday = new SimpleDateFormat("yyyy/MM/dd").format(calendar.getTime());
            FragmentActivity activity = fragment.getActivity();
            // Daily routine times come from PrefsStore with fixed defaults, such as 07:00 for
            // getting up, and become the PT* elements of the request.
            HashMap schedule = new HashMap<>();
            schedule.put("GET_UP_TIME", String.valueOf(PrefsStore.restore(activity, "GET_UP_TIME", "07:00")));
            schedule.put("BREAKFAST_TIME", String.valueOf(PrefsStore.restore(activity, "BREAKFAST_TIME", "08:00")));
            schedule.put("LUNCH_TIME", String.valueOf(PrefsStore.restore(activity, "LUNCH_TIME", "12:00")));
            schedule.put("DINNER_TIME", String.valueOf(PrefsStore.restore(activity, "DINNER_TIME", "18:00")));
            schedule.put("SLEEP_TIME", String.valueOf(PrefsStore.restore(activity, "SLEEP_TIME", "23:00")));
            // With no stored telehealth URL, no request is built and the click ends here.
            String telehealthUrl = PrefsStore.restore(fragment.getActivity(), "TEMP_TELEHEALTH_URL", "").toString();
            if (!TextUtils.isEmpty(telehealthUrl)) {
                String account;
                String accountPassword;
                boolean isAHKOrTestFlag;
                // A case-insensitive match with siteNames[3] selects the first account pair and
                // sets isAHKOrTestFlag; every other URL uses the second pair. The flag then
                // decides the PSAID value, the PRaceNo content and which envelope branch is used.
                if (telehealthUrl.equalsIgnoreCase(GatewayConfig.siteNames[3])) {
                    account = "SITE_ACCOUNT_1";
                    accountPassword = "SITE_PASSWORD_1";
                    isAHKOrTestFlag = true;
                } else {
                    account = "SITE_ACCOUNT_2";
                    accountPassword = "SITE_PASSWORD_2";
                    isAHKOrTestFlag = false;
                }
                String gender = maleSelected ? "0" : "1";
                String getUpTime = (String) schedule.get("GET_UP_TIME");
                String breakfastTime = (String) schedule.get("BREAKFAST_TIME");
                String lunchTime = (String) schedule.get("LUNCH_TIME");
                String dinnerTime = (String) schedule.get("DINNER_TIME");
                String sleepTime = (String) schedule.get("SLEEP_TIME");
                // The template is built in pieces so that the flag-dependent elements sit in the
                // right places. Its %s slots are filled in order by the String.format call below:
                // account, password, PID, PAcct, PPwd, birthday, sex, email, then the five times.
                StringBuilder xmlBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><AddNewData><Account>%s</Account><Password>%s</Password><ACase><Case><PID>%s</PID><PAcct>%s</PAcct><PPwd>%s</PPwd>");
                if (isAHKOrTestFlag) {
                    xmlBuilder.append("<PSAID>E26</PSAID>");
                } else {
                    xmlBuilder.append("<PSAID>E23</PSAID>");
                }
                xmlBuilder.append("<PTZ></PTZ><PName></PName><PBirthday>%s</PBirthday><PSex>%s</PSex><PHeight></PHeight><PWeight></PWeight><PTel1></PTel1><PTel2></PTel2><PEMail>%s</PEMail><PTGetUp>%s</PTGetUp><PTBreakfast>%s</PTBreakfast><PTLunch>%s</PTLunch><PTDinner>%s</PTDinner><PTSleep>%s</PTSleep><PAddr></PAddr>");
                if (isAHKOrTestFlag) {
                    xmlBuilder.append("<PRaceNo RaceNote=\"\"></PRaceNo>");
                } else {
                    xmlBuilder.append("<PRaceNo RaceNote=\"\">0</PRaceNo>");
                }
                // User input is escaped so it cannot alter the request markup
                String safeUsername = TextUtils.htmlEncode(username);
                // There are thirteen slots and thirteen arguments, and the username fills both PID
                // and PAcct. Adding an element with %s to the template means inserting its
                // argument at the same position here. Password and email are escaped the same way
                // as the username.
                String requestXml = String.format(xmlBuilder.append("</Case></ACase></AddNewData>").toString(), account,
                        accountPassword, safeUsername, safeUsername, TextUtils.htmlEncode(password), birthday, gender,
                        TextUtils.htmlEncode(email), getUpTime, breakfastTime, lunchTime, dinnerTime, sleepTime);
                // The request object carries the command code, the XML body and the flag; the
                // envelope step reads them back as command, requestBody and hkSite.
                InterchangeRequest dataInterchangeRequest = new InterchangeRequest("A0001", requestXml, isAHKOrTestFlag);
                // Both envelopes have the same header and body text. When hkSite is true the
                // envelope is made with String.format over this template; otherwise the
                // concatenated string below is used.
                StringBuilder envelopeTemplate = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\nxmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n<soap12:Header>\n<sValidationSoapHeader xmlns=\"%s\">\n<Username>%s</Username>\n<Password>%s</Password>\n</sValidationSoapHeader>\n</soap12:Header>\n<soap12:Body>\n<DataInterchange xmlns=\"%s\">\n<iCMDType>%s</iCMDType>\n<iData><![CDATA[%s]]></iData>\n</DataInterchange>\n</soap12:Body>\n</soap12:Envelope>");
                String defaultEnvelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\nxmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n<soap12:Header>\n<sValidationSoapHeader xmlns=\"http://www.soap-service.example/\">\n<Username>SOAP_USER</Username>\n<Password>SOAP_PASSWORD</Password>\n</sValidationSoapHeader>\n</soap12:Header>\n<soap12:Body>\n<DataInterchange xmlns=\"http://www.soap-service.example/\">\n<iCMDType>"
                        + dataInterchangeRequest.command + "</iCMDType>\n<iData><![CDATA[" + dataInterchangeRequest.requestBody
                        + "]]></iData>\n</DataInterchange>\n</soap12:Body>\n</soap12:Envelope>";
                String envelope = dataInterchangeRequest.hkSite
                        ? String.format(envelopeTemplate.toString(), "http://www.soap-service.example/", "SOAP_USER", "SOAP_PASSWORD",
                        "http://www.soap-service.example/", dataInterchangeRequest.command, dataInterchangeRequest.requestBody) : defaultEnvelope;
                DataAccess dataAccess = fragment.dataAccess;
                // The cast requires the activity held by dataAccess to be a FragmentActivity.
                FragmentActivity taskActivity = (FragmentActivity) dataAccess.activity;
                // The task receives the command code and the finished envelope; the request object
                // itself is not passed on. The button is re-enabled as soon as execute returns.
                new DataInterchangeTask(taskActivity, "A0001", envelope, dataAccess, isAHKOrTestFlag).execute(new String[0]);
                fragment.submitButton.setEnabled(true);
            }
        }
    };

    /**
     * Holds the fragment only through a weak reference, so a message still queued after the
     * fragment is gone does not keep it in memory; such a message is then dropped.
     */
    public static final class FragmentHandler extends Handler {
        public final WeakReference<NewAccountFragment> fragmentRef;

        public FragmentHandler(NewAccountFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        // Message 1 is sent after a date was picked; shows the new birthday
        @Override
        public final void handleMessage(Message message) {
            // Messages other than 1 are ignored. The birthday is read from tempData, which
            // onDateSet has already updated. For example, stored parts "1980", "2" and "5" give a
            // Calendar date of 5 March 1980, because month 2 is March.
            NewAccountFragment fragment = this.fragmentRef.get();
            if (fragment != null && message.what == 1) {
                int year = Integer.valueOf(fragment.tempData.get("TEMP_BIRTHDAY_YEAR"));
                int month = Integer.valueOf(fragment.tempData.get("TEMP_BIRTHDAY_MONTH"));
                int day = Integer.valueOf(fragment.tempData.get("TEMP_BIRTHDAY_DAY"));
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                fragment.birthdayEdit.setText(DateUtils.formatDate(fragment.getActivity(), fragment.locale, calendar.getTime(), false));
            }
        }
    }

    /**
     * birthdayListener sets both fields before calling show. onCreateDialog reads dateData at
     * once, and onDateSet posts to callbackHandler.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        public Handler callbackHandler;
        public HashMap<String, String> dateData;

        @Override
        public final Dialog onCreateDialog(Bundle bundle) {
            // The month is zero-based in both the map and DatePickerDialog, so it is passed
            // through unchanged.
            int year = Integer.valueOf(this.dateData.get("TEMP_BIRTHDAY_YEAR"));
            int month = Integer.valueOf(this.dateData.get("TEMP_BIRTHDAY_MONTH"));
            int day = Integer.valueOf(this.dateData.get("TEMP_BIRTHDAY_DAY"));
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public final void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // dateData is the fragment's own tempData, so these writes update the form state
            // directly; the message only refreshes the visible text.
            this.dateData.put("TEMP_BIRTHDAY_YEAR", String.valueOf(year));
            this.dateData.put("TEMP_BIRTHDAY_MONTH", String.valueOf(month));
            this.dateData.put("TEMP_BIRTHDAY_DAY", String.valueOf(day));
            this.callbackHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Listeners are attached before any values are loaded, so the genderGroup.check call below
        // already reaches genderListener.
        View view = layoutInflater.inflate(R.layout.register_account_layout, viewGroup, false);
        this.backButton = (ImageButton) view.findViewById(R.id.cancel_button);
        this.genderGroup = (RadioGroup) view.findViewById(R.id.gender_radio_group);
        this.usernameEdit = (AEditText) view.findViewById(R.id.user_edit_text);
        this.passwordEdit = (AEditText) view.findViewById(R.id.password_edit_text);
        this.birthdayEdit = (AEditText) view.findViewById(R.id.birthday_edit_text);
        this.emailEdit = (AEditText) view.findViewById(R.id.email_edit_text);
        this.submitButton = (Button) view.findViewById(R.id.next_button);
        this.backButton.setOnClickListener(this.backListener);
        this.genderGroup.setOnCheckedChangeListener(this.genderListener);
        this.birthdayEdit.setOnClickListener(this.birthdayListener);
        this.usernameEdit.setOnEditTextImeBackListener(this.imeBackListener);
        this.passwordEdit.setOnEditTextImeBackListener(this.imeBackListener);
        this.emailEdit.setOnEditTextImeBackListener(this.imeBackListener);
        this.usernameEdit.setTextWatcherExtendedListener(this.textWatcher);
        this.passwordEdit.setTextWatcherExtendedListener(this.textWatcher);
        this.emailEdit.setTextWatcherExtendedListener(this.textWatcher);
        this.submitButton.setOnClickListener(this.submitListener);
        // Created before genderGroup.check below, because a change of selection there calls
        // genderListener, which writes into this map.
        this.tempData = new HashMap<>();
        String username = PrefsStore.restore(getActivity(), "TEMP_USERNAME", "").toString();
        String password = PrefsStore.restore(getActivity(), "TEMP_PASSWORD", "").toString();
        String email = PrefsStore.restore(getActivity(), "TEMP_EMAIL", "").toString();
        this.tempData.put("TEMP_USERNAME", username);
        this.tempData.put("TEMP_PASSWORD", password);
        this.tempData.put("TEMP_EMAIL", email);
        boolean maleSelected = PrefsStore.restore(getActivity(), "TEMP_GENDER_TYPE", "0").toString().equals("0");
        if (maleSelected) {
            this.genderGroup.check(R.id.male_radio_button);
        } else {
            this.genderGroup.check(R.id.female_radio_button);
        }
        // Written here as well, so the gender is set even when check does not change the selection
        // and the listener is never called.
        this.tempData.put("TEMP_GENDER_TYPE", !maleSelected ? "1" : "0");
        // Submit stores these parts as Integer, so they are cast back here. The date 1971, 0, 1 is
        // the default that stands for no date chosen.
        int year = (Integer) PrefsStore.restore(getActivity(), "TEMP_BIRTHDAY_YEAR", 1971);
        int month = (Integer) PrefsStore.restore(getActivity(), "TEMP_BIRTHDAY_MONTH", 0);
        int day = (Integer) PrefsStore.restore(getActivity(), "TEMP_BIRTHDAY_DAY", 1);
        Calendar calendar = Calendar.getInstance();
        if (year > 0) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
        }
        // The default date is left out of the field until the user picks one
        if (!(year == 1971 && month == 0 && day == 1)) {
            this.birthdayEdit.setText(DateUtils.formatDate(getActivity(), this.locale, calendar.getTime(), false));
        }
        // tempData always receives a full date: the stored one, or today's when the stored year is
        // zero or less.
        this.tempData.put("TEMP_BIRTHDAY_YEAR", String.valueOf(calendar.get(Calendar.YEAR)));
        this.tempData.put("TEMP_BIRTHDAY_MONTH", String.valueOf(calendar.get(Calendar.MONTH)));
        this.tempData.put("TEMP_BIRTHDAY_DAY", String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        // savedData starts equal to the loaded values, so the first submit writes to PrefsStore
        // only if something was edited.
        snapshotTempData();
        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Closes any open picker, found by the tag used in birthdayListener, when the fragment
        // stops.
        ViewUtils.dismissDialogFragment(this.getChildFragmentManager(), "FRAGMENT_DATE_PICKER_DIALOG");
        boolean importing = ImportActivity.importing;
    }

    // Copies the current values so later edits can be detected
    public final void snapshotTempData() {
        // When there is no tempData, savedData is set to null instead of copied.
        if (this.tempData != null) {
            this.savedData = new HashMap<>();
            this.savedData.put("TEMP_GENDER_TYPE", this.tempData.get("TEMP_GENDER_TYPE"));
            this.savedData.put("TEMP_BIRTHDAY_YEAR", this.tempData.get("TEMP_BIRTHDAY_YEAR"));
            this.savedData.put("TEMP_BIRTHDAY_MONTH", this.tempData.get("TEMP_BIRTHDAY_MONTH"));
            this.savedData.put("TEMP_BIRTHDAY_DAY", this.tempData.get("TEMP_BIRTHDAY_DAY"));
            this.savedData.put("TEMP_USERNAME", this.tempData.get("TEMP_USERNAME"));
            this.savedData.put("TEMP_PASSWORD", this.tempData.get("TEMP_PASSWORD"));
            this.savedData.put("TEMP_EMAIL", this.tempData.get("TEMP_EMAIL"));
            return;
        }
        this.savedData = null;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The DEMO_MODE flag, false by default, is passed to the repository together with the
        // shared helper's writable database.
        boolean demoFlag = ConvertUtils.getDemoFlag(getActivity(), "DEMO_MODE", Boolean.FALSE);
        SQLiteDatabase writableDatabase = DatabaseHelper.getInstance(getActivity()).getWritableDatabase();
        this.settingsRepository = new SettingsRepository(writableDatabase, demoFlag);
        this.locale = getResources().getConfiguration().locale;
        // Created here, before onCreateView, so birthdayListener always has a handler to pass to
        // the picker.
        this.handler = new FragmentHandler(this);
    }
}
