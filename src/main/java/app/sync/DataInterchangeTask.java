/*
 * Runs one SOAP 1.2 DataInterchange exchange in the background and turns the reply into account
 * dialogs. doInBackground posts the prepared envelope and reads the reply. It reduces the children
 * of the first AddNewResult element to "Name=value;…" text, or to an "Error:…" code, and stores
 * that in result. onPostExecute then runs on the UI thread and reads that field rather than its
 * own argument. For replies to A0001, A0005 and A0002 it picks the ReCode and ReMsg values out and
 * shows a dialog. A successful A0001 builds a second task with command A0005, so the A0005 outcome
 * arrives in a later onPostExecute.
 */
package app.sync;

import app.data.GatewayConfig;
import app.demo.ConvertUtils;
import app.date.PrefsStore;
import app.date.ViewUtils;
import app.medical.DataAccess;
import app.medical.GatewayUploader;

import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.fragment.RegisterFragment;
import com.cyrobex.tdlink.bp.fragment.SettingFragment;
import com.cyrobex.tdlink.bp.fragment.AccountDialogHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import androidx.fragment.app.FragmentActivity;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

public final class DataInterchangeTask extends AsyncTask {

    /**
     * Supplies the Android activity and the callback object; onPostExecute casts the callback to
     * AccountDialogHelper.
     */
    public final DataAccess listener;
    /**
     * Written only by doInBackground and read only by onPostExecute. It stays null when the reply
     * holds no AddNewResult children, and onPostExecute then does nothing.
     */
    public String result;
    /**
     * All five are fixed in the constructor; interchangeKey is always "ID_DATA_INTER_CHANGE", so
     * the key check in onPostExecute never fails.
     */
    public final String endpointUrl, command, operation, interchangeKey, requestBody;

    public DataInterchangeTask(Context context, String command, String requestBody, DataAccess listener, boolean hkSite)
    {
        // The base URL comes from the stored TEMP_TELEHEALTH_URL preference. Everything from
        // "/DeliverData" on is cut off, so "A/B/DeliverData/x" becomes "A/B".
        String url = PrefsStore.restore(context, "TEMP_TELEHEALTH_URL", "").toString();
        if(url.contains("/DeliverData"))
            url = url.substring(0, url.indexOf("/DeliverData"));
        interchangeKey = "ID_DATA_INTER_CHANGE";
        this.command = command;
        this.requestBody = requestBody;
        operation = "DataInterchange";
        // Both branches append the same service path, so hkSite does not change the endpoint here.
        if(hkSite)
        {
            String servicePath = "/WebService/WS_DataInterchangeService.asmx";
            endpointUrl = ConvertUtils.concat(url, servicePath);
        } else
        {
            String servicePath = "/WebService/WS_DataInterchangeService.asmx";
            endpointUrl = ConvertUtils.concat(url, servicePath);
        }
        this.listener = listener;
    }

    @Override
    public final Object doInBackground(Object params[])
    {
        String resultText;
        resultText = "";
        int responseCode;
        String method = "POST";
        String contentType = "text/xml;charset=utf-8";
        String responseText = "";
        String responseBody = responseText;
        String errorDetail = responseText;

        try {
            // The final address is the endpoint plus "?op=DataInterchange".
            HttpURLConnection conn = (HttpURLConnection)(new URL((new StringBuilder()).append(endpointUrl).append("?op=").append(operation).toString())).openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-Type", contentType);
            // 0x1d4c0 is 120000 milliseconds, so connecting may take up to two minutes, while each
            // read gives up after ten seconds.
            conn.setConnectTimeout(0x1d4c0);
            conn.setReadTimeout(10000);
            DataOutputStream stream = new DataOutputStream(conn.getOutputStream());
            // The body is sent as UTF-8 bytes to match the charset declared in Content-Type.
            stream.write(requestBody.getBytes("UTF-8"));
            stream.flush();
            stream.close();

            conn.getResponseCode();
            // For a status of 400 or more the error stream is read instead, so the body of a
            // failed reply is still captured for the error detail.
            InputStream is = new BufferedInputStream(conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            while(true)
            {
                String textLine = reader.readLine();
                if(textLine == null)
                    break;

                // Lines are joined again with "\r\n", so a non-empty body always ends in "\r\n";
                // the trim below removes it before the length test.
                sb.append(textLine).append("\r\n");
            }
            reader.close();
            responseBody = sb.toString();

            is.close();
            responseCode = conn.getResponseCode();

            conn.disconnect();

            // A body of at most four characters is kept as the error detail
            String detail = responseBody.trim();
            // For example, a body of "401\r\n" trims to "401" (3 chars) and is kept whole, while a
            // five-character or longer body gives an empty detail. An empty or blank body keeps
            // the trimmed empty string.
            int length = detail.length();
            if(length > 0)
            {
                length = detail.length();
                if(length <= 4)
                    detail = responseBody;
                else
                    detail = "";
            }
            errorDetail = detail;
        }
        catch(Exception exception)
        {
            // Any exception in the exchange is reported as ERROR_CONNECTION_TIMEOUT, including a
            // bad URL, a write failure or a read failure. The early return is what guarantees that
            // responseCode is assigned below.
            result = "Error:ERROR_CONNECTION_TIMEOUT";
            return result;
        }

        // Whether the reply counts as usable is decided only by GatewayUploader.isValidResponse
        // from the detail and the status code; otherwise the else branch builds an
        // ERROR_RESPONSE_CODE result.
        if(GatewayUploader.isValidResponse(errorDetail, true, responseCode))
        {
            try {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                InputSource source = new InputSource();
                source.setCharacterStream(new StringReader(responseBody));
                // Takes the text of the first child of the first DataInterchangeResult element in
                // the SOAP reply. A missing element or an empty one makes item(...) return null,
                // and the null access is caught as ERROR_XML_PARSE.
                String nodeValue = builder.parse(source).getElementsByTagName("DataInterchangeResult").item(0).getChildNodes().item(0).getNodeValue();
                // The result text is itself an XML document; the first builder parses it again
                DocumentBuilderFactory.newInstance().newDocumentBuilder();
                InputSource innerSource = new InputSource();
                innerSource.setCharacterStream(new StringReader(nodeValue));
                Document document = builder.parse(innerSource);
                document.getElementsByTagName("AddNewResult");
                // Each child of the first AddNewResult becomes "name=value;". For example,
                // <ReCode>00</ReCode><ReMsg>OK</ReMsg> gives "ReCode=00;ReMsg=OK;". A child with
                // no text content throws and ends as ERROR_XML_PARSE.
                for(int i = 0; i < document.getElementsByTagName("AddNewResult").item(0).getChildNodes().getLength(); i++)
                {
                    String pair = document.getElementsByTagName("AddNewResult").item(0).getChildNodes().item(i).getNodeName() + "=" + document.getElementsByTagName("AddNewResult").item(0).getChildNodes().item(i).getChildNodes().item(0).getNodeValue() + ";";
                    resultText = resultText + pair;
                }
                // Only a non-empty result ends in ";", so result is assigned only when at least
                // one child was found; the trailing separator is dropped, giving
                // "ReCode=00;ReMsg=OK".
                if(resultText.endsWith(";"))
                {
                    resultText = resultText.substring(0, resultText.length() - 1);
                    result = resultText;
                }
            }
            catch(Exception exception)
            {
                resultText = "Error:ERROR_XML_PARSE";
                result = "Error:ERROR_XML_PARSE";
            }
        } else
        {
            // Produces "Error:ERROR_RESPONSE_CODE:500", or with a short detail appended,
            // "Error:ERROR_RESPONSE_CODE:401:401\r\n"; onPostExecute splits this on ":" to find
            // the code.
            resultText = errorDetail.length() > 0 ? ("Error:ERROR_RESPONSE_CODE:" + responseCode + ":").concat(errorDetail) : "Error:ERROR_RESPONSE_CODE:" + responseCode;
            result = resultText;
        }
        return resultText;
    }

    @Override
    public final void onPostExecute(Object entry)
    {
        AccountDialogHelper dialog = null;
        // No listener or no stored result means there is nothing to report; the argument entry is
        // not used for the decision.
        if(listener == null || result == null)
            return;
        dialog = (AccountDialogHelper)listener.callback;
        // A result without the "Error:" prefix is the "Name=value" list built in doInBackground; a
        // missing dialog helper ends handling here.
        if(!result.toString().startsWith("Error:")) {
            if(!interchangeKey.equals("ID_DATA_INTER_CHANGE") || dialog == null)
                return;
            String fields[] = result.toString().split(";");
            // The slots are ReCode, ReMsg, Caregiver and CName. They start as "" so that a missing
            // ReCode fails every equals("00") test below.
            String values[] = new String[4];
            values[0] = "";
            values[1] = "";
            values[2] = "";
            values[3] = "";
            int i = 0;
            // Scans all fields first; when the index passes the end, it acts on the collected
            // values for the command and leaves the loop through the break.
            while (true) {
                if(i >= fields.length) {
                    // A0001 success starts the follow-up A0005 request; A0001 failure shows the
                    // failure text followed by ReMsg on a new line.
                    boolean newAccount = command.equals("A0001");
                    SettingFragment settingFragment;
                    String reCode;
                    String reMsg;
                    if(newAccount) {
                        settingFragment = dialog.settingFragment;
                        reCode = values[0];
                        reMsg = values[1];
                        if(reCode.equals("00")) {
                            RegisterFragment registerFragment = settingFragment.registerFragment;
                            String telehealthUrl = PrefsStore.restore(registerFragment.getActivity(), "TEMP_TELEHEALTH_URL", "").toString();
                            // With no stored URL, a successful A0001 does nothing further.
                            if(!TextUtils.isEmpty(telehealthUrl)) {
                                String account;
                                String password;
                                String soapRequest = null;
                                boolean hkSite = false;
                                // The stored URL is compared case-insensitively with the fourth
                                // configured site name; a match selects the first account pair and
                                // sets hkSite, anything else selects the second pair.
                                if(telehealthUrl.equalsIgnoreCase(GatewayConfig.siteNames[3])) {
                                    account = "YOUR_ACCOUNT_HK";
                                    password = "YOUR_PASSWORD_HK";
                                    hkSite = true;
                                } else {
                                    hkSite = false;
                                    account = "YOUR_ACCOUNT_TW";
                                    password = "YOUR_PASSWORD_TW";
                                }
                                String username = PrefsStore.restore(registerFragment.getActivity(), "TEMP_USERNAME", "").toString();
                                // The user name is placed inside XML markup
                                if(username != null)
                                    username = TextUtils.htmlEncode(username);
                                String clientId = (new StringBuilder("iAPP")).append(username).toString();
                                String lowerMapping = (new StringBuilder("iAPP")).append(username).toString();
                                // The mapping document carries the chosen account pair, a "P"
                                // mapping with the client id as both attribute and lower mapping,
                                // and a fixed upper mapping of Caregiver01.
                                String mappingXml = (new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><AddNewData><Account>")).append(account).append("</Account><Password>").append(password).append("</Password><ACase><MappingData MappingType = \"P\" MappingDataClientID = \"").append(clientId).append("\"><UMapping>Caregiver01</UMapping><LMapping>").append(lowerMapping).append("</LMapping></MappingData></ACase></AddNewData>").toString();
                                StringBuilder builder = new StringBuilder();
                                String envelopeTemplate = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\nxmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n<soap12:Header>\n<sValidationSoapHeader xmlns=\"%s\">\n<Username>%s</Username>\n<Password>%s</Password>\n</sValidationSoapHeader>\n</soap12:Header>\n<soap12:Body>\n<DataInterchange xmlns=\"%s\">\n<iCMDType>%s</iCMDType>\n<iData><![CDATA[%s]]></iData>\n</DataInterchange>\n</soap12:Body>\n</soap12:Envelope>";
                                StringBuilder template = builder.append(envelopeTemplate);
                                // The six %s slots in order are the header namespace, SOAP user,
                                // SOAP password, body namespace, command type and the mapping
                                // document that goes inside CDATA.
                                Object formatArgs[] = new Object[6];
                                formatArgs[0] = "http://www.vendor.example/";
                                formatArgs[1] = "YOUR_SOAP_USERNAME";
                                String soapPassword = "YOUR_SOAP_PASSWORD";
                                formatArgs[2] = soapPassword;
                                String namespace = "http://www.vendor.example/";
                                formatArgs[3] = namespace;
                                String mappingCommand = "A0005";
                                formatArgs[4] = mappingCommand;
                                formatArgs[5] = mappingXml;
                                String formattedEnvelope = String.format(template.toString(), formatArgs);
                                String envelopeStart = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\nxmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n<soap12:Header>\n<sValidationSoapHeader xmlns=\"http://www.vendor.example/\">\n<Username>YOUR_SOAP_USERNAME</Username>\n<Password>YOUR_SOAP_PASSWORD</Password>\n</sValidationSoapHeader>\n</soap12:Header>\n<soap12:Body>\n<DataInterchange xmlns=\"http://www.vendor.example/\">\n<iCMDType>A0005</iCMDType>\n<iData><![CDATA[";
                                // Builds the same envelope by concatenation, with the same fixed
                                // values written into the text.
                                String defaultEnvelope = (new StringBuilder(envelopeStart)).append(mappingXml).append("]]></iData>\n</DataInterchange>\n</soap12:Body>\n</soap12:Envelope>").toString();
                                // Both envelopes carry command A0005 and the same mapping
                                // document.
                                if(hkSite) {
                                    soapRequest = formattedEnvelope;
                                } else {
                                    soapRequest = defaultEnvelope;
                                }
                                // The follow-up uses the register fragment's own callback, so its
                                // result is handled with that object's activity and helper, not
                                // this task's listener.
                                DataAccess dataAccess = registerFragment.m_iNewAccountCallback;
                                FragmentActivity activity = (FragmentActivity)dataAccess.activity;
                                String requestCommand = "A0005";
                                DataInterchangeTask task = new DataInterchangeTask(activity, requestCommand, soapRequest, dataAccess, hkSite);
                                // doInBackground ignores its parameters, so an empty array is
                                // enough; a new task object is needed because each task instance
                                // runs once.
                                String noParams[] = new String[0];
                                task.execute(noParams);
                            }
                        } else {
                            Context context = settingFragment.getActivity();
                            String failedText = settingFragment.getString(R.string.account_create_failed);
                            StringBuilder messageBuilder = (new StringBuilder(failedText)).append("\n");
                            String message = messageBuilder.append(reMsg).toString();
                            ViewUtils.showConfirmDialogWithMessage(context, message, null);
                        }
                    } else {
                        String message;
                        // A0005 success opens the confirmation dialog tied to the helper through
                        // RegisterConfirmListener; failure shows the link failure text plus ReMsg.
                        if(command.equals("A0005")) {
                            settingFragment = dialog.settingFragment;
                            reCode = values[0];
                            reMsg = values[1];
                            if(reCode.equals("00")) {
                                Context context = settingFragment.getActivity();
                                com.cyrobex.tdlink.bp.fragment.RegisterConfirmListener registerConfirmListener = new com.cyrobex.tdlink.bp.fragment.RegisterConfirmListener(dialog);
                                ViewUtils.showConfirmDialog(context, R.string.account_created, registerConfirmListener);
                            } else {
                                Context context = settingFragment.getActivity();
                                String failedText = settingFragment.getString(R.string.account_link_failed);
                                StringBuilder messageBuilder = (new StringBuilder(failedText)).append("\n");
                                message = messageBuilder.append(reMsg).toString();
                                ViewUtils.showConfirmDialogWithMessage(context, message, null);
                            }
                        } else if(command.equals("A0002")) {
                            settingFragment = dialog.settingFragment;
                            reCode = values[0];
                            reMsg = values[1];
                            if(reCode.equals("00")) {
                                Context context = settingFragment.getActivity();
                                ViewUtils.showConfirmDialog(context, R.string.account_check_ok, null);
                            } else {
                                Context context = settingFragment.getActivity();
                                String failedText = settingFragment.getString(R.string.account_check_failed);
                                StringBuilder messageBuilder = (new StringBuilder(failedText)).append("\n");
                                message = messageBuilder.append(reMsg).toString();
                                ViewUtils.showConfirmDialogWithMessage(context, message, null);
                            }
                        }
                    }
                    break;
                }
                entry = fields[i];
                String reCodeKey = "ReCode";
                // Keys are matched with contains, tested in the order ReCode, ReMsg, Caregiver,
                // CName, and the first match wins. The value is everything after the first "=", so
                // "ReCode=00" gives "00"; a field without "=" is stored whole, and a later field
                // with the same key overwrites an earlier one.
                if(((String) (entry)).contains(reCodeKey)) {
                    String field = fields[i];
                    char separator = '=';
                    int separatorIndex = field.indexOf(separator);
                    String fieldValue = field.substring(separatorIndex + 1);
                    values[0] = fieldValue;
                } else {
                    String reMsgKey = "ReMsg";
                    if(((String) (entry)).contains(reMsgKey)) {
                        String field = fields[i];
                        char separator = '=';
                        int separatorIndex = field.indexOf(separator);
                        String fieldValue = field.substring(separatorIndex + 1);
                        values[1] = fieldValue;
                    } else {
                        String caregiverKey = "Caregiver";
                        if(((String) (entry)).contains(caregiverKey)) {
                            String field = fields[i];
                            char separator = '=';
                            int separatorIndex = field.indexOf(separator);
                            String fieldValue = field.substring(separatorIndex + 1);
                            values[2] = fieldValue;
                        } else {
                            String cNameKey = "CName";
                            if(((String) (entry)).contains(cNameKey)) {
                                String field = fields[i];
                                char separator = '=';
                                int separatorIndex = field.indexOf(separator);
                                String fieldValue = field.substring(separatorIndex + 1);
                                values[3] = fieldValue;
                            }
                        }
                    }
                }
                i++;
            }
        } else {
            String resultText = result.toString();
            String errorPrefix = "Error:";
            if(resultText.startsWith(errorPrefix)) {
                String errorText = result.toString();
                String separator = ":";
                // For example, "Error:ERROR_CONNECTION_TIMEOUT" splits into ["Error",
                // "ERROR_CONNECTION_TIMEOUT"], so index 1 is always the error code.
                String errorParts[] = errorText.split(separator);
                String errorCode = errorParts[1];
                ((FragmentActivity)listener.activity).getString(R.string.account_request_error);

                boolean timedOut = errorCode.equals("ERROR_CONNECTION_TIMEOUT");
                // A connection failure reopens the account dialog through the helper.
                if(timedOut) {
                    AccountDialogHelper helper = dialog;
                    helper.showAccountDialog();
                } else {
                    boolean parseError = errorCode.equals("ERROR_XML_PARSE");
                    AccountDialogHelper helper = dialog;
                    // An XML parse failure opens no dialog; every other error code, including
                    // ERROR_RESPONSE_CODE, reopens the account dialog below.
                    if(parseError) {
                        helper.getClass();
                    } else {
                        boolean responseError = errorCode.equals("ERROR_RESPONSE_CODE");
                        if(responseError) {
                            // The status code is parsed but not used further
                            Integer.valueOf(errorParts[2]);
                        }
                        helper.showAccountDialog();
                    }
                }
            }
        }
    }

    /**
     * doInBackground never publishes progress, so this override receives no calls from the shown
     * code.
     */
    @Override
    public final void onProgressUpdate(Object[] values)
    {
    }
}
