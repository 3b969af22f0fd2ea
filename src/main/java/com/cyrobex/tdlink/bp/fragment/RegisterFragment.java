/*
 * Settings screen where the user enters a username, password and 16-character meter ID and picks
 * an extension, then saves them to preferences and, when a telehealth site URL is stored, sends
 * them in a SOAP request. onCreateView fills the fields from preferences and the first stored
 * profile, and the text watcher and wheel listener keep m_inputParameters in step with every edit.
 * saveParametersForLater snapshots that map, and the save button compares map and snapshot to
 * decide whether preferences need writing. The host must set m_iMainFragmentCallback before back,
 * save or offline prompts run, and the parent fragment's child manager hosts both this screen and
 * the new-account screen.
 */
package com.cyrobex.tdlink.bp.fragment;

import app.callbacks.TextWatcherSpan;
import app.data.GatewayConfig;
import app.date.DatabaseHelper;
import app.date.PrefsStore;
import app.date.ViewUtils;
import app.demo.ConvertUtils;
import app.medical.DataAccess;
import app.meter.MeterUtil;
import app.storage.ProfileRecord;
import app.sync.DataInterchangeTask;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.cyrobex.tdlink.bp.ImportActivity;
import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.widget.actionsheet.ExtensionWheelButton;
import com.cyrobex.tdlink.bp.widget.edittext.AEditText;

import java.util.ArrayList;
import java.util.HashMap;

public class RegisterFragment extends Fragment {
    public AEditText m_editTextUsername;
    public AEditText m_editTextPassword;
    public AEditText m_editTextMeter;
    public Button m_buttonSave;
    public ImageButton m_imageButtonBack;
    public TextView m_textViewNewAccount;
    public DataAccess m_databaseAdapter;
    /**
     * Created in the constructor and handed to each NewAccountFragment, so that screen can pop
     * itself and, when offline, this one too.
     */
    public final ReturnHandler m_returnHandler;
    /**
     * Holds the most recently shown NewAccountFragment; null until showNewAccountLayout runs.
     */
    public NewAccountFragment newAccountFragment;
    /**
     * Passed to NewAccountFragment as its dataAccess; nothing in this class assigns it, so it
     * stays null unless the host sets it.
     */
    public DataAccess m_iNewAccountCallback;
    /**
     * Live form values keyed USERNAME, PASSWORD, METER and REGISTER_EXTENSION, all strings; the
     * extension is its index into register_extension_menu written as text, e.g. "2".
     */
    public HashMap<String, String> m_inputParameters;
    /**
     * Snapshot of m_inputParameters taken by saveParametersForLater; the save button treats any
     * difference from it as new data to persist.
     */
    public HashMap<String, String> m_inputParametersForCompare;
    public ExtensionWheelButton m_extensionWheelButton;
    /**
     * Not assigned in this class; the back, save, offline and return paths call popBackStack on it
     * and save reads settingFragment from it, so it must be set before any of them run.
     */
    public BackStackPopper m_iMainFragmentCallback;

    public RegisterFragment() {
        newAccountFragment = null;
        m_inputParameters = null;
        m_inputParametersForCompare = null;
        m_returnHandler = new ReturnHandler(this);
    }

    /**
     * Keeps the wheel and the form in sync: onShow positions the wheel on the label currently
     * displayed, and onValueChanged records the picked index and shows its label.
     */
    public final ExtensionWheelButton.ValueChangeListener extensionOnResultListener = new ExtensionWheelButton.ValueChangeListener() {
        @Override
        public void onShow(ExtensionWheelButton wheel) {
            String tmpValue;
            int i;
            //If the show value is empty, don't do next action.
            String value = m_extensionWheelButton.getText().toString();
            // Labels are matched by exact string; if the displayed text matches none of them, the
            // wheel keeps whatever selection it already had.
            String[] array = getResources().getStringArray(R.array.register_extension_menu);
            if (!TextUtils.isEmpty(value)) {
                //Then check the current value is true...
                tmpValue = value;
                for (i = 0; i < array.length; i++) {
                    if (array[i].equals(tmpValue)) {
                        wheel.setCurrentValues(i);
                        break;
                    }
                }
            }
        }

        @Override
        public void onValueChanged(ExtensionWheelButton wheel, int value) {
            String tmpValue;
            if (wheel != null) {
                // -1 means no selection, so the stored extension and the label are left unchanged.
                if (value != -1) {
                    //to keep the current selection
                    m_inputParameters.put("REGISTER_EXTENSION", String.valueOf(value));

                    String[] array = getResources().getStringArray(R.array.register_extension_menu);
                    // value is used directly as an array index, so the wheel's indices must follow
                    // the order of register_extension_menu; e.g. picking 1 stores "1" and shows
                    // array[1].
                    tmpValue = array[value];
                    m_extensionWheelButton.setText(tmpValue);
                }
            }
        }
    };

    public final View.OnClickListener clickListener_button = new View.OnClickListener() {
        public void onClick(View v) {
            // Leaves the register screen through the host's back stack without saving anything.
            m_iMainFragmentCallback.popBackStack();
        }
    };

    public final ImeBackListener onImeBackListener = new ImeBackListener();
    /**
     * One watcher serves all three fields and routes each edit by view id into m_inputParameters,
     * so the map always reflects what is typed.
     */
    public final TextWatcherSpan textWatcher = new TextWatcherSpan() {
        @Override
        public void onEditableChanged(View v, Editable s) {
            switch (v.getId()) {
                case R.id.editTextMeter:
                    m_inputParameters.put("METER", s.toString());
                    String newMeter = s.toString();
                    // The extension choice only applies to meter IDs starting with 3261; any other
                    // prefix disables the wheel.
                    if (newMeter.startsWith("3261")) {
                        //enable the extension functions
                        m_extensionWheelButton.setEnabled(true);
                    } else {
                        m_extensionWheelButton.setEnabled(false);
                        String[] array = getResources().getStringArray(R.array.register_extension_menu);
                        //reset the extension to default, if its not "default"
                        if (!m_extensionWheelButton.getText().equals(array[0])) {
                            m_extensionWheelButton.setText(array[0]);
                            //reset the stored extension as well
                            m_inputParameters.put("REGISTER_EXTENSION", "0");
                        }
                    }
                    break;
                case R.id.editTextUsername:
                    m_inputParameters.put("USERNAME", s.toString());
                    break;
                case R.id.editTextPassword:
                    m_inputParameters.put("PASSWORD", s.toString());
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The demo flag is read once per creation and fixes whether DataAccess runs in demo mode
        // for this fragment's lifetime.
        boolean demo = ConvertUtils.getDemoFlag(getActivity(), "DEMO_MODE", false);
        DatabaseHelper db_helper = DatabaseHelper.getInstance(getActivity());
        // The writable database from the helper backs the profile queries made in onCreateView and
        // on save.
        SQLiteDatabase db = db_helper.getWritableDatabase();
        m_databaseAdapter =  new DataAccess(db, demo);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.setting_register, container, false);

        m_textViewNewAccount = (TextView) v.findViewById(R.id.textViewNewAccount);
        m_imageButtonBack = (ImageButton) v.findViewById(R.id.imageButtonBack);
        m_editTextUsername = (AEditText) v.findViewById(R.id.editTextUsername);
        m_editTextPassword = (AEditText) v.findViewById(R.id.editTextPassword);
        m_editTextMeter = (AEditText) v.findViewById(R.id.editTextMeter);
        m_buttonSave = (Button) v.findViewById(R.id.buttonSave);
        m_extensionWheelButton = (ExtensionWheelButton) v.findViewById(R.id.extensionWheelButton);

        // All listeners are attached before any text is set, so the stored values filled in below
        // pass through the same watcher as user edits.
        m_imageButtonBack.setOnClickListener(clickListener_button);

        m_editTextUsername.setOnEditTextImeBackListener(onImeBackListener);
        m_editTextPassword.setOnEditTextImeBackListener(onImeBackListener);
        m_editTextMeter.setOnEditTextImeBackListener(onImeBackListener);

        //	Add text changed watcher
        m_editTextUsername.setTextWatcherExtendedListener(textWatcher);
        m_editTextPassword.setTextWatcherExtendedListener(textWatcher);
        m_editTextMeter.setTextWatcherExtendedListener(textWatcher);
        m_extensionWheelButton.setOnResultListener(extensionOnResultListener);

        m_buttonSave.setOnClickListener(clickListener_saveButton);
        m_textViewNewAccount.setOnClickListener(clickListener_textAction);

        // Created after the watchers are attached but before setText runs below, so any watcher
        // callback triggered by filling the fields has a map to write into.
        m_inputParameters = new HashMap<String, String>();

        //prepare the input values
        String username = "";
        String password = "";
        String meter = "";
        int extension = 0;

        // Only the first returned profile is used; an empty list leaves the meter empty.
        ArrayList<ProfileRecord> profiles = m_databaseAdapter.profileDao.queryProfiles("", "");
        ProfileRecord profile = null;
        if (profiles.size() > 0)
            profile = profiles.get(0);

        if (profile != null)
            meter = profile.deviceId;
        // A saved METER preference wins over the profile's deviceId; the profile value is only
        // kept when the preference is empty.
        String tmp = PrefsStore.restore(getActivity(), "METER", "").toString();
        if (!TextUtils.isEmpty(tmp)) {
            meter = tmp;
        }

        // Stored extension index, default 0; the restored value is turned into a string and
        // parsed, so it must hold an integer.
        Integer extenVal = Integer.valueOf(PrefsStore.restore(getActivity(), "REGISTER_EXTENSION", 0).toString());

        //If meter 3261, enable the function and set default value to userdefault
        //If meter not 3261, disable it and re-set the setting to default.
        if (meter.startsWith("3261")) {
            m_extensionWheelButton.setEnabled(true);
            extension = extenVal;
        } else {
            m_extensionWheelButton.setEnabled(false);
            //re-set as default
            if (extenVal > 0) {
                extension = 0;
                PrefsStore.save(getActivity(), "REGISTER_EXTENSION", extension);
            } else
                extension = extenVal;
        }

        username = PrefsStore.restore(getActivity(), "USERNAME", "").toString();
        password = PrefsStore.restore(getActivity(), "PASSWORD", "").toString();

        // Empty stored values leave the fields untouched.
        if (!TextUtils.isEmpty(username)) {
            m_editTextUsername.setText(username);
        }
        if (!TextUtils.isEmpty(password)) {
            m_editTextPassword.setText(password);
        }
        if (!TextUtils.isEmpty(meter)) {
            m_editTextMeter.setText(meter);
        }


        String[] array = getResources().getStringArray(R.array.register_extension_menu);

        // The extension indexes register_extension_menu directly, so the stored index must lie
        // within that array.
        String tmpValue = array[extension];
        m_extensionWheelButton.setText(tmpValue);

        // These puts overwrite whatever the watcher recorded while the fields were filled, so the
        // map and the snapshot start from the same loaded values, including empty strings for
        // missing ones.
        m_inputParameters.put("USERNAME", username);
        m_inputParameters.put("PASSWORD", password);
        m_inputParameters.put("METER", meter);
        m_inputParameters.put("REGISTER_EXTENSION", String.valueOf(extension));
        // The snapshot taken here is the baseline the save button compares against.
        saveParametersForLater();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any date picker left open under the parent's child manager when this screen
        // stops.
        ViewUtils.dismissDialogFragment(this.getParentFragment().getChildFragmentManager(), "FRAGMENT_DATE_PICKER_DIALOG");
        boolean importing = ImportActivity.importing;
    }

    /**
     * Copies the four form keys into a new map rather than sharing m_inputParameters, so later
     * edits don't move the baseline; a null form map leaves the snapshot null.
     */
    public final void saveParametersForLater() {
        if (m_inputParameters != null) {
            m_inputParametersForCompare = new HashMap<String, String>();
            m_inputParametersForCompare.put("USERNAME", m_inputParameters.get("USERNAME"));
            m_inputParametersForCompare.put("PASSWORD", m_inputParameters.get("PASSWORD"));
            m_inputParametersForCompare.put("METER", m_inputParameters.get("METER"));
            m_inputParametersForCompare.put("REGISTER_EXTENSION", m_inputParameters.get("REGISTER_EXTENSION"));
        } else {
            m_inputParametersForCompare = null;
        }
    }

    /**
     * Save flow: stop when offline, validate the fields, persist changed values, then build and
     * send the registration request if a telehealth site URL is stored.
     */
    public final View.OnClickListener clickListener_saveButton = new View.OnClickListener() {
        public void onClick(View v) {
            //Offline mode
            if (!MeterUtil.isNetworkConnected(getActivity())) {
                // Offline: confirming the dialog leaves this screen and nothing is saved.
                ViewUtils.showConfirmDialog(getActivity(), R.string.offline_warning,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                m_iMainFragmentCallback.popBackStack();
                            }
                        });
                return;
            }
            //clear focus of the input fields
            if (m_editTextUsername.isFocused())
                m_editTextUsername.clearFocus();
            if (m_editTextPassword.isFocused())
                m_editTextPassword.clearFocus();
            if (m_editTextMeter.isFocused())
                m_editTextMeter.clearFocus();
            //check the username and password and meter are filled or not

            CharSequence meterVal = m_editTextMeter.getText();
            // validMeter is -1 for a missing or wrong-length meter, 0 for any 16-character value
            // and -2 for sixteen zeros; e.g. 15 characters gives -1 and the generic error, all
            // zeros gives -2 and its own message.
            int validMeter = -1;
            if (!TextUtils.isEmpty(meterVal) && meterVal.length() == 16) {
                validMeter = 0;
                if (meterVal.toString().equals("0000000000000000")) {
                    validMeter = -2;
                }
            }

            boolean isEmpty = true;
            int usernameLength = m_editTextUsername.getText().length();
            int passwordLength = m_editTextPassword.getText().length();


            // The lengths are read from the fields themselves, not from m_inputParameters; all
            // three checks must pass before anything is saved or sent.
            if (usernameLength != 0 && passwordLength != 0 && validMeter >= 0) {
                isEmpty = false;
            }
            if (isEmpty) {
                if(validMeter ==-2){
                    ViewUtils.showConfirmDialog(getActivity(),R.string.register_no_optimal_meterid,null);
                }else {
                    //need to fill value
                    ViewUtils.showConfirmDialog(getActivity(), R.string.textview_error_1, null);
                }
                return;
            }
            //check whether any input value changed since the last save
            boolean newData;
            // Any of the four values differing from the snapshot counts as new data.
            if (m_inputParameters != null) {
                String originalUsername = m_inputParametersForCompare.get("USERNAME");
                String originalPassword = m_inputParametersForCompare.get("PASSWORD");
                String originalMeter = m_inputParametersForCompare.get("METER");
                String originalExtension = m_inputParametersForCompare.get("REGISTER_EXTENSION");
                String latestUsername = m_inputParameters.get("USERNAME");
                String latestPassword = m_inputParameters.get("PASSWORD");
                String latestMeter = m_inputParameters.get("METER");
                String latestExtension = m_inputParameters.get("REGISTER_EXTENSION");

                newData = !originalUsername.equals(latestUsername) || !originalPassword.equals(latestPassword)
                        || !originalMeter.equals(latestMeter) || !originalExtension.equals(latestExtension);
            } else {
                newData = m_inputParametersForCompare != null;
            }

            if(newData) {
                PrefsStore.save(getActivity(), "USERNAME", m_inputParameters.get("USERNAME"));
                PrefsStore.save(getActivity(), "PASSWORD", m_inputParameters.get("PASSWORD"));
                PrefsStore.save(getActivity(), "METER", m_inputParameters.get("METER"));

                // The extension is saved as an Integer, matching the integer default used when it
                // is restored.
                Integer extension = Integer.valueOf(m_inputParameters.get("REGISTER_EXTENSION"));
                PrefsStore.save(getActivity(), "REGISTER_EXTENSION", extension);

                // Refreshing the baseline means a second save with no further edits skips these
                // writes.
                saveParametersForLater();
                saveParametersForLater();
            }

            // Values are re-read from preferences rather than the form, so when nothing changed
            // the previously saved values are what gets sent.
            String username = PrefsStore.restore(getActivity(), "USERNAME", "").toString();
            String password = PrefsStore.restore(getActivity(), "PASSWORD", "").toString();
            String tdid = PrefsStore.restore(getActivity(), "METER", "").toString();
            int extension = Integer.valueOf(PrefsStore.restore(getActivity(), "REGISTER_EXTENSION", 0).toString());

            // With no saved meter, the first stored profile's deviceId is used; with neither, the
            // ID and type stay empty.
            if (TextUtils.isEmpty(tdid)) {
                ArrayList<ProfileRecord> profiles = m_databaseAdapter.profileDao.queryProfiles("", "");
                ProfileRecord profile = null;
                if (profiles.size() > 0)
                    profile = profiles.get(0);
                if (profile != null) {
                    tdid = profile.deviceId;
                }
            }
            ProfileRecord profileRecord = new ProfileRecord();
            if(!TextUtils.isEmpty(tdid)) {
                profileRecord.deviceId = tdid;
                // The device type is the first four characters of the ID, e.g. "ABCD123456789012"
                // gives "ABCD", which is later sent as MeterType "TDABCD".
                profileRecord.deviceType = tdid.substring(0, 4);
            } else {
                profileRecord.deviceId = "";
                profileRecord.deviceType = "";
            }



            // Site URL and name come from the setting fragment held by the host; the request is
            // only built when the URL is non-empty, so without one saving only updates
            // preferences.
            SettingFragment settingFragment = m_iMainFragmentCallback.settingFragment;
            String strSiteUrl = PrefsStore.restore(settingFragment.getActivity(), "TEMP_TELEHEALTH_URL", "").toString();
            String strSiteName = PrefsStore.restore(settingFragment.getActivity(), "TEMP_TELEHEALTH_SITE_NAME", "").toString();
            boolean is_ahk_site = false;
            if(!TextUtils.isEmpty(strSiteUrl)) {
                String tmpUsername;
                String tmpPwd;
                // The site name, compared ignoring case with GatewayConfig.siteNames[5], selects
                // the account block and the is_ahk_site flag passed to the task.
                if(strSiteName.equalsIgnoreCase(GatewayConfig.siteNames[5])) {
                    is_ahk_site = true;
                    tmpUsername = "studioahk";
                    tmpPwd = "YOUR_AHK_PASSWORD";
                } else {
                    is_ahk_site = false;
                    tmpUsername = "studioatw";
                    tmpPwd = "YOUR_ATW_PASSWORD";
                }
                // Inner payload: an account block, one case keyed by the HTML-encoded username as
                // PID, and one Meter element.
                String data_template = "<?xml version=\"1.0\" encoding=\"utf-8\"?><AddNewData><Account>" +
                        tmpUsername + "</Account><Password>"  + tmpPwd  + "</Password>";
                String caseData = "<ACase><CaseMeterData PID=\"" + TextUtils.htmlEncode(username) + "\">";
                // MeterExID is the stored index plus one, e.g. index 0 is sent as 1; the
                // user-supplied type and ID are HTML-encoded before insertion.
                String meterTemp = String.format("<Meter><MeterType>TD%s</MeterType><MeterExID>%d</MeterExID>" +
                                "<MeterID>%s</MeterID><GatewayID>1122334455667788</GatewayID></Meter>",
                        TextUtils.htmlEncode(profileRecord.deviceType), extension+1, TextUtils.htmlEncode(profileRecord.deviceId));
                caseData += meterTemp;
                caseData += "</CaseMeterData></ACase>";
                caseData += "</AddNewData>";

                // template1 and template2 wrap the payload as a CDATA section inside a SOAP 1.2
                // DataInterchange body with command type A0002.
                String template1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                        "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n" +
                        "xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n" +
                        "<soap12:Header>\n" +
                        "<sValidationSoapHeader xmlns=\"http://www.medsvc.example/\">\n" +
                        "<Username>soapuser</Username>\n" +
                        "<Password>YOUR_SOAP_PASSWORD</Password>\n" +
                        "</sValidationSoapHeader>\n" +
                        "</soap12:Header>\n" +
                        "<soap12:Body>\n" +
                        "<DataInterchange xmlns=\"http://www.medsvc.example/\">\n" +
                        "<iCMDType>A0002</iCMDType>\n" +
                        "<iData><![CDATA[";
                String template2 = "]]></iData>\n" +
                        "</DataInterchange>\n" +
                        "</soap12:Body>\n" +
                        "</soap12:Envelope>";
                String caseDataFinal = ConvertUtils.concat3(template1, data_template + caseData, template2);

                String strCaseDataFinal = caseDataFinal;
                if(is_ahk_site)
                    strCaseDataFinal = ConvertUtils.concat3(template1, data_template + caseData, template2);

                // The setting fragment's accountExchange is both the task's callback and, through
                // its activity, the host it runs against; the task is started with no arguments.
                DataAccess dataCallback = settingFragment.accountExchange;
                new DataInterchangeTask((FragmentActivity) dataCallback.activity, "A0002",
                        strCaseDataFinal, dataCallback, is_ahk_site).execute(new String[0]);
            }
        }
    };

    /**
     * Opens the new-account screen, with the same offline exit as the save button.
     */
    public final View.OnClickListener clickListener_textAction = new View.OnClickListener() {
        public void onClick(View v) {
            if (!MeterUtil.isNetworkConnected(getActivity())) {
                ViewUtils.showConfirmDialog(getActivity(), R.string.offline_warning,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                m_iMainFragmentCallback.popBackStack();
                            }
                        });
                return;
            }
            //show NewAccount layout
            showNewAccountLayout();
        }
    };

    /**
     * Replaces this screen in the parent's fragment_container and adds the change to the back
     * stack, so ReturnHandler's popBackStack brings this screen back; the handler and data access
     * are set before the commit.
     */
    private void showNewAccountLayout() {
        NewAccountFragment newAccountFragment = new NewAccountFragment();
        newAccountFragment.returnHandler = m_returnHandler;
        newAccountFragment.dataAccess = m_iNewAccountCallback;
        this.newAccountFragment = newAccountFragment;
        FragmentManager fragmentManager = this.getParentFragment().getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, this.newAccountFragment, "NewAccountFragment");
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

}
