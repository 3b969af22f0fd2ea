package app.sync;

import app.data.GatewayConfig;
import app.demo.ConvertUtils;
import app.date.PrefsStore;
import app.date.ViewUtils;
import app.medical.DataAccess;
import app.medical.GatewayUploader;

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

    public final DataAccess listener;
    public String result;
    public final String endpointUrl, command, operation, interchangeKey, requestBody;

    public DataInterchangeTask(Context context, String command, String requestBody, DataAccess listener, boolean flag)
    {
        String url = PrefsStore.restore(context, "TEMP_TELEHEALTH_URL", "").toString();
        if(url.contains("/DeliverData"))
            url = url.substring(0, url.indexOf("/DeliverData"));
        interchangeKey = "ID_DATA_INTER_CHANGE";
        this.command = command;
        this.requestBody = requestBody;
        operation = "DataInterchange";
        if(flag)
        {
            String s = "/WebService/WS_DataInterchangeService.asmx";
            endpointUrl = ConvertUtils.concat(url, s);
        } else
        {
            String s1 = "/WebService/WS_DataInterchangeService.asmx";
            endpointUrl = ConvertUtils.concat(url, s1);
        }
        this.listener = listener;
    }

    @Override
    public final Object doInBackground(Object aobj[])
    {
        String s;
        s = "";
        int responseCode;
        String encoding = "POST";
        String contentType = "text/xml;charset=utf-8";
        String responseText = "";
        String responseVar = responseText;
        String wrapped = responseText;

        try {
            HttpURLConnection conn = (HttpURLConnection)(new URL((new StringBuilder()).append(endpointUrl).append("?op=").append(operation).toString())).openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestMethod(encoding);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setConnectTimeout(0x1d4c0);
            conn.setReadTimeout(10000);
            DataOutputStream stream = new DataOutputStream(conn.getOutputStream());
            stream.write(requestBody.getBytes("UTF-8"));
            stream.flush();
            stream.close();

            conn.getResponseCode();
            InputStream is = new BufferedInputStream(conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream());
            BufferedReader child = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            while(true)
            {
                String concat = child.readLine();
                if(concat == null)
                    break;

                sb.append(concat).append("\r\n");
            }
            child.close();
            responseVar = sb.toString();

            is.close();
            responseCode = conn.getResponseCode();

            conn.disconnect();

            // A body of at most four characters is kept as the error detail
            String line = responseVar.trim();
            int index = line.length();
            if(index > 0)
            {
                index = line.length();
                if(index <= 4)
                    line = responseVar;
                else
                    line = "";
            }
            wrapped = line;
        }
        catch(Exception exception)
        {
            result = "Error:ERROR_CONNECTION_TIMEOUT";
            return result;
        }

        if(GatewayUploader.isValidResponse(wrapped, true, responseCode))
        {
            try {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                InputSource source = new InputSource();
                source.setCharacterStream(new StringReader(responseVar));
                String nodeValue = builder.parse(source).getElementsByTagName("DataInterchangeResult").item(0).getChildNodes().item(0).getNodeValue();
                // The result text is itself an XML document; the first builder parses it again
                DocumentBuilderFactory.newInstance().newDocumentBuilder();
                InputSource innerSource = new InputSource();
                innerSource.setCharacterStream(new StringReader(nodeValue));
                Document document = builder.parse(innerSource);
                document.getElementsByTagName("AddNewResult");
                for(int i = 0; i < document.getElementsByTagName("AddNewResult").item(0).getChildNodes().getLength(); i++)
                {
                    String pair = document.getElementsByTagName("AddNewResult").item(0).getChildNodes().item(i).getNodeName() + "=" + document.getElementsByTagName("AddNewResult").item(0).getChildNodes().item(i).getChildNodes().item(0).getNodeValue() + ";";
                    s = s + pair;
                }
                if(s.endsWith(";"))
                {
                    s = s.substring(0, s.length() - 1);
                    result = s;
                }
            }
            catch(Exception exception)
            {
                s = "Error:ERROR_XML_PARSE";
                result = "Error:ERROR_XML_PARSE";
            }
        } else
        {
            s = wrapped.length() > 0 ? ("Error:ERROR_RESPONSE_CODE:" + responseCode + ":").concat(wrapped) : "Error:ERROR_RESPONSE_CODE:" + responseCode;
            result = s;
        }
        return s;
    }

    @Override
    public final void onPostExecute(Object aobj)
    {
        AccountDialogHelper dialog = null;
        if(listener == null || result == null)
            return;
        dialog = (AccountDialogHelper)listener.callback;
        if(!result.toString().startsWith("Error:")) {
            if(!interchangeKey.equals("ID_DATA_INTER_CHANGE") || dialog == null)
                return;
            String ac1[] = result.toString().split(";");
            String ac[] = new String[4];
            ac[0] = "";
            ac[1] = "";
            ac[2] = "";
            ac[3] = "";
            int i = 0;
            while (true) {
                if(i >= ac1.length) {
                    String s1 = command;
                    boolean flag = s1.equals("A0001");
                    SettingFragment settingFragment;
                    String s2;
                    String s3;
                    if(flag) {
                        settingFragment = dialog.settingFragment;
                        s2 = ac[0];
                        s3 = ac[1];
                        if(s2.equals("00")) {
                            RegisterFragment registerFragment = settingFragment.registerFragment;
                            String s4 = PrefsStore.restore(registerFragment.getActivity(), "TEMP_TELEHEALTH_URL", "").toString();
                            if(!TextUtils.isEmpty(s4)) {
                                String s5;
                                String s6;
                                String soapRequest = null;
                                boolean flag2 = false;
                                if(s4.equalsIgnoreCase(GatewayConfig.siteNames[3])) {
                                    s5 = "YOUR_ACCOUNT_HK";
                                    s6 = "YOUR_PASSWORD_HK";
                                    flag2 = true;
                                } else {
                                    flag2 = false;
                                    s5 = "YOUR_ACCOUNT_TW";
                                    s6 = "YOUR_PASSWORD_TW";
                                }
                                String s9 = PrefsStore.restore(registerFragment.getActivity(), "TEMP_USERNAME", "").toString();
                                // The user name is placed inside XML markup
                                if(s9 != null)
                                    s9 = TextUtils.htmlEncode(s9);
                                String s10 = (new StringBuilder("iAPP")).append(s9).toString();
                                String s11 = (new StringBuilder("iAPP")).append(s9).toString();
                                String s12 = (new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><AddNewData><Account>")).append(s5).append("</Account><Password>").append(s6).append("</Password><ACase><MappingData MappingType = \"P\" MappingDataClientID = \"").append(s10).append("\"><UMapping>Caregiver01</UMapping><LMapping>").append(s11).append("</LMapping></MappingData></ACase></AddNewData>").toString();
                                StringBuilder sb = new StringBuilder();
                                String s13 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\nxmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n<soap12:Header>\n<sValidationSoapHeader xmlns=\"%s\">\n<Username>%s</Username>\n<Password>%s</Password>\n</sValidationSoapHeader>\n</soap12:Header>\n<soap12:Body>\n<DataInterchange xmlns=\"%s\">\n<iCMDType>%s</iCMDType>\n<iData><![CDATA[%s]]></iData>\n</DataInterchange>\n</soap12:Body>\n</soap12:Envelope>";
                                StringBuilder sb2 = sb.append(s13);
                                Object ac4[] = new Object[6];
                                ac4[0] = "http://www.vendor.example/";
                                ac4[1] = "YOUR_SOAP_USERNAME";
                                String s14 = "YOUR_SOAP_PASSWORD";
                                ac4[2] = s14;
                                String s15 = "http://www.vendor.example/";
                                ac4[3] = s15;
                                String s16 = "A0005";
                                ac4[4] = s16;
                                ac4[5] = s12;
                                String s17 = String.format(sb2.toString(), ac4);
                                String s18 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\nxmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n<soap12:Header>\n<sValidationSoapHeader xmlns=\"http://www.vendor.example/\">\n<Username>YOUR_SOAP_USERNAME</Username>\n<Password>YOUR_SOAP_PASSWORD</Password>\n</sValidationSoapHeader>\n</soap12:Header>\n<soap12:Body>\n<DataInterchange xmlns=\"http://www.vendor.example/\">\n<iCMDType>A0005</iCMDType>\n<iData><![CDATA[";
                                String s19 = (new StringBuilder(s18)).append(s12).append("]]></iData>\n</DataInterchange>\n</soap12:Body>\n</soap12:Envelope>").toString();
                                if(flag2) {
                                    soapRequest = s17;
                                } else {
                                    soapRequest = s19;
                                }
                                DataAccess dataAccess = registerFragment.m_iNewAccountCallback;
                                FragmentActivity activity = (FragmentActivity)dataAccess.activity;
                                String s23 = "A0005";
                                DataInterchangeTask task = new DataInterchangeTask(activity, s23, soapRequest, dataAccess, flag2);
                                String s24[] = new String[0];
                                task.execute(s24);
                            }
                        } else {
                            Context context = settingFragment.getActivity();
                            String s28 = settingFragment.getString(0x7f0e00cd);
                            StringBuilder sb8 = (new StringBuilder(s28)).append("\n");
                            String message = sb8.append(s3).toString();
                            ViewUtils.showConfirmDialogWithMessage(context, message, null);
                        }
                    } else {
                        String s29;
                        if(s1.equals("A0005")) {
                            settingFragment = dialog.settingFragment;
                            s2 = ac[0];
                            s3 = ac[1];
                            if(s2.equals("00")) {
                                Context context = settingFragment.getActivity();
                                com.cyrobex.tdlink.bp.fragment.RegisterConfirmListener registerConfirmListener = new com.cyrobex.tdlink.bp.fragment.RegisterConfirmListener(dialog);
                                ViewUtils.showConfirmDialog(context, 0x7f0e00d8, registerConfirmListener);
                            } else {
                                Context context = settingFragment.getActivity();
                                String s32 = settingFragment.getString(0x7f0e00d0);
                                StringBuilder sb12 = (new StringBuilder(s32)).append("\n");
                                s29 = sb12.append(s3).toString();
                                ViewUtils.showConfirmDialogWithMessage(context, s29, null);
                            }
                        } else if(s1.equals("A0002")) {
                            settingFragment = dialog.settingFragment;
                            s2 = ac[0];
                            s3 = ac[1];
                            if(s2.equals("00")) {
                                Context context = settingFragment.getActivity();
                                ViewUtils.showConfirmDialog(context, 0x7f0e00d1, null);
                            } else {
                                Context context = settingFragment.getActivity();
                                String s25 = settingFragment.getString(0x7f0e00d3);
                                StringBuilder sb4 = (new StringBuilder(s25)).append("\n");
                                s29 = sb4.append(s3).toString();
                                ViewUtils.showConfirmDialogWithMessage(context, s29, null);
                            }
                        }
                    }
                    break;
                }
                aobj = ac1[i];
                String s26 = "ReCode";
                if(((String) (aobj)).contains(s26)) {
                    String s27 = ac1[i];
                    char c = '=';
                    int j = s27.indexOf(c);
                    String s30 = s27.substring(j + '\001');
                    ac[0] = s30;
                } else {
                    String s31 = "ReMsg";
                    if(((String) (aobj)).contains(s31)) {
                        String s33 = ac1[i];
                        char c1 = '=';
                        int j1 = s33.indexOf(c1);
                        String s34 = s33.substring(j1 + '\001');
                        ac[1] = s34;
                    } else {
                        String s35 = "Caregiver";
                        if(((String) (aobj)).contains(s35)) {
                            String s36 = ac1[i];
                            char c2 = '=';
                            int j2 = s36.indexOf(c2);
                            String s37 = s36.substring(j2 + '\001');
                            ac[2] = s37;
                        } else {
                            String s38 = "CName";
                            if(((String) (aobj)).contains(s38)) {
                                String s39 = ac1[i];
                                char c3 = '=';
                                int j3 = s39.indexOf(c3);
                                String s40 = s39.substring(j3 + '\001');
                                ac[3] = s40;
                            }
                        }
                    }
                }
                i++;
            }
        } else {
            String s41 = result.toString();
            String s42 = "Error:";
            if(s41.startsWith(s42)) {
                String s43 = result.toString();
                String s44 = ":";
                String s45[] = s43.split(s44);
                String errorCode = s45[1];
                ((FragmentActivity)listener.activity).getString(0x7f0e004f);

                boolean flag1 = errorCode.equals("ERROR_CONNECTION_TIMEOUT");
                if(flag1) {
                    AccountDialogHelper accountDialogHelper = dialog;
                    accountDialogHelper.showAccountDialog();
                } else {
                    boolean flag3 = errorCode.equals("ERROR_XML_PARSE");
                    AccountDialogHelper accountDialogHelper1 = dialog;
                    if(flag3) {
                        accountDialogHelper1.getClass();
                    } else {
                        boolean flag4 = errorCode.equals("ERROR_RESPONSE_CODE");
                        if(flag4) {
                            // The status code is parsed but not used further
                            Integer.valueOf(s45[2]);
                        }
                        accountDialogHelper1.showAccountDialog();
                    }
                }
            }
        }
    }

    @Override
    public final void onProgressUpdate(Object[] values)
    {
    }
}
