/*
 * Registers two handlers on the shared server and keeps every stored account, caregiver mapping,
 * meter and reading in synchronized collections that tests can read directly. Uploads are decoded
 * from the form body and checked by wellFormed: gateway and device must be non-blank, the time
 * numeric and the first three values positive. A passing upload is appended unless a reading with
 * the same device and time exists. Account calls parse the SOAP envelope, take iCMDType and the
 * nested iData document, run one command under the gateway's lock and wrap the ReCode/ReMsg map in
 * a CDATA result. Lookups match elements by local name in any namespace, falling back to plain tag
 * names.
 */
package com.cyrobex.tdlink.bp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * STAND-IN, not part of the app: the telehealth gateway with its SOAP account service, on
 * StandInServer's HTTPS server. The app reaches it at the sites it offers (GatewayConfig), whose
 * host names stubs/hosts points at this machine.
 * <ul>
 * <li>POST /DeliverData/GatewayAPI.aspx (GatewayUploader): one reading per form
 * (GATEWAY_ID, DEVICE_ID, M_DATETIME, VALUE_1..5 ...). A well-formed reading is stored (once per
 * device and time) and answered with an empty body; a malformed one with "2002" (wrong data
 * format).</li>
 * <li>POST /WebService/WS_DataInterchangeService.asmx?op=DataInterchange (DataInterchangeTask): a
 * SOAP 1.2 DataInterchange with iCMDType and the XML of iData. A0001 creates a patient account
 * (refused when the PID is taken), A0005 maps the patient "iAPP"+PID to a caregiver, A0002
 * registers a meter for a patient (both refused for an unknown patient). The reply's
 * DataInterchangeResult holds Result/AddNewResult with ReCode ("00" = done) and ReMsg.</li>
 * </ul>
 */
public final class TelehealthGateway {

    public static final String UPLOAD_PATH = "/DeliverData/GatewayAPI.aspx";
    public static final String ACCOUNT_PATH = "/WebService/WS_DataInterchangeService.asmx";

    /** Patient accounts by PID: the fields of their A0001 Case (PAcct, PPwd, PBirthday, PSex, PEMail...). */
    public final Map<String, Map<String, String>> accounts = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Caregiver by client id ("iAPP" + PID). */
    public final Map<String, String> caregivers = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Meters registered by A0002: PID, MeterType, MeterExID, MeterID, GatewayID. */
    public final List<Map<String, String>> meters = Collections.synchronizedList(new ArrayList<>());
    /** Readings stored from uploads, with every form field. */
    public final List<Map<String, String>> readings = Collections.synchronizedList(new ArrayList<>());

    public TelehealthGateway(HttpServer server) {
        server.createContext(UPLOAD_PATH, this::upload);
        server.createContext(ACCOUNT_PATH, this::dataInterchange);
    }

    // ---- readings

    private void upload(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "text/plain", "");
            return;
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : read(exchange).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if (!wellFormed(form)) {
            reply(exchange, 200, "text/plain", "2002");
            return;
        }
        synchronized (readings) {
            boolean known = false;
            for (Map<String, String> r : readings) {
                known |= r.get("DEVICE_ID").equals(form.get("DEVICE_ID"))
                        && r.get("M_DATETIME").equals(form.get("M_DATETIME"));
            }
            if (!known) {
                readings.add(form);
            }
        }
        reply(exchange, 200, "text/plain", "");
    }

    private static boolean wellFormed(Map<String, String> form) {
        if (isBlank(form.get("GATEWAY_ID")) || isBlank(form.get("DEVICE_ID"))) {
            return false;
        }
        try {
            Long.parseLong(form.get("M_DATETIME"));
            for (int i = 1; i <= 3; i++) {
                if (!(Double.parseDouble(form.get("VALUE_" + i)) > 0)) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---- account service

    private void dataInterchange(HttpExchange exchange) throws IOException {
        String command;
        Document data;
        try {
            Document envelope = parse(read(exchange));
            command = text(envelope.getDocumentElement(), "iCMDType");
            data = parse(text(envelope.getDocumentElement(), "iData"));
        } catch (Exception e) {
            reply(exchange, 400, "text/plain", "Bad request");
            return;
        }
        Map<String, String> result = new LinkedHashMap<>();
        synchronized (this) {
            if ("A0001".equals(command)) {
                createAccount(data.getDocumentElement(), result);
            } else if ("A0005".equals(command)) {
                mapCaregiver(data.getDocumentElement(), result);
            } else if ("A0002".equals(command)) {
                registerMeter(data.getDocumentElement(), result);
            } else {
                fail(result, "09", "Unknown command " + command);
            }
        }
        StringBuilder inner = new StringBuilder("<Result><AddNewResult>");
        for (Map.Entry<String, String> e : result.entrySet()) {
            inner.append('<').append(e.getKey()).append('>').append(escape(e.getValue()))
                    .append("</").append(e.getKey()).append('>');
        }
        inner.append("</AddNewResult></Result>");
        reply(exchange, 200, "application/soap+xml; charset=utf-8",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
                        + "<DataInterchangeResponse xmlns=\"http://127.0.0.1/\"><DataInterchangeResult><![CDATA["
                        + inner + "]]></DataInterchangeResult></DataInterchangeResponse></soap:Body></soap:Envelope>");
    }

    private void createAccount(Element data, Map<String, String> result) {
        Element kase = first(data, "Case");
        String pid = kase == null ? "" : text(kase, "PID");
        if (isBlank(pid) || isBlank(text(kase, "PPwd"))) {
            fail(result, "03", "Patient id and password are required");
        } else if (accounts.containsKey(pid)) {
            fail(result, "01", "Patient " + pid + " already exists");
        } else {
            Map<String, String> account = new LinkedHashMap<>();
            NodeList fields = kase.getChildNodes();
            for (int i = 0; i < fields.getLength(); i++) {
                if (fields.item(i) instanceof Element) {
                    account.put(fields.item(i).getNodeName(), fields.item(i).getTextContent());
                }
            }
            accounts.put(pid, account);
            done(result);
        }
    }

    private void mapCaregiver(Element data, Map<String, String> result) {
        Element mapping = first(data, "MappingData");
        String client = mapping == null ? "" : mapping.getAttribute("MappingDataClientID");
        String caregiver = mapping == null ? "" : text(mapping, "UMapping");
        String pid = client.startsWith("iAPP") ? client.substring(4) : "";
        if (!accounts.containsKey(pid) || isBlank(caregiver)) {
            fail(result, "02", "Unknown patient " + client);
        } else {
            caregivers.put(client, caregiver);
            done(result);
            result.put("Caregiver", caregiver);
        }
    }

    private void registerMeter(Element data, Map<String, String> result) {
        Element kase = first(data, "CaseMeterData");
        Element meter = kase == null ? null : first(kase, "Meter");
        String pid = kase == null ? "" : kase.getAttribute("PID");
        if (!accounts.containsKey(pid)) {
            fail(result, "02", "Unknown patient " + pid);
        } else if (meter == null || text(meter, "MeterID").length() != 16) {
            fail(result, "04", "Meter id must have 16 characters");
        } else {
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("PID", pid);
            for (String name : new String[] {"MeterType", "MeterExID", "MeterID", "GatewayID"}) {
                entry.put(name, text(meter, name));
            }
            meters.add(entry);
            done(result);
        }
    }

    private static void done(Map<String, String> result) {
        result.put("ReCode", "00");
        result.put("ReMsg", "OK");
    }

    private static void fail(Map<String, String> result, String code, String message) {
        result.put("ReCode", code);
        result.put("ReMsg", message);
    }

    // ---- helpers

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static Element first(Element parent, String localName) {
        NodeList list = parent.getElementsByTagNameNS("*", localName);
        if (list.getLength() == 0) {
            list = parent.getElementsByTagName(localName);
        }
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static String text(Element parent, String localName) {
        Node node = first(parent, localName);
        return node == null ? "" : node.getTextContent().trim();
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace(";", ",");
    }

    private static String read(HttpExchange exchange) throws IOException {
        // the requests declare charset utf-8
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
