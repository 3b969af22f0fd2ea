/*
 * Sends each pending reading as its own form POST, marks the reading uploaded on an empty reply,
 * and reports progress to a UI handler. upload drives the run, append builds each body, and post
 * sends it and turns bad replies into exceptions, which isValidResponse decides. database must be
 * set before upload, because the constructor sets nothing. upload does network I/O, so it must run
 * off the main thread, where Android rejects it.
 */
package app.medical;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;

import app.data.UploadParams;
import app.database.MedicalRecordDao;

import meter.error.CodedException;
import meter.error.MessageException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Uploads the blood-pressure readings not yet uploaded to the telehealth gateway (TELEHEALTH_URL).
 *
 * Request, one per reading: HTTP POST to TELEHEALTH_URL, Content-Type
 * application/x-www-form-urlencoded; charset=UTF-8, with the fields
 * GATEWAY_ID, GATEWAY_TYPE and the row of MedicalRecordDao.queryRecordsWithProfile:
 * ID, M_TYPE, M_DATETIME (ms since 1970), VALUE_1 .. VALUE_5 (systolic, diastolic, pulse, heart-beat
 * code, warning flag), MEASURE_SLOT, DEVICE_TYPE, DEVICE_ID, REC_STATUS, DATA_SYS_ID.
 * Reply: HTTP 200 with an empty body = stored; the row gets rec_status 1. HTTP 200 with a body of
 * 1-4 characters = an error code (e.g. "2002" wrong data format): CodedException(200, code).
 * HTTP 200 with a longer body = the gateway does not take readings of this device; the body is its
 * message, DEVICE_ID goes to rejectedDeviceIds and the row stays to upload. Any other status:
 * CodedException(status, "").
 * Progress goes to the handler: 1 start, 2 after each reading (UPLOAD_RECORDS done,
 * UPLOAD_RECORD_SIZE total), 3 all done, 5 nothing to upload.
 */
public final class GatewayUploader {

    public MedicalRecordDao database;
    public MedicalRecordDao noteStore;
    public MedicalRecordDao backupStore;
    public ArrayList<String> rejectedDeviceIds;

    /**
     * The order matches the row columns of queryRecordsWithProfile: row[i] is sent as FIELDS[i],
     * so row[0] is ID and row[10] is DEVICE_ID.
     */
    public static final String[] FIELDS = {"ID", "M_TYPE", "M_DATETIME", "VALUE_1", "VALUE_2", "VALUE_3",
            "VALUE_4", "VALUE_5", "MEASURE_SLOT", "DEVICE_TYPE", "DEVICE_ID", "REC_STATUS", "DATA_SYS_ID"};

    public GatewayUploader() {
    }

    public static UploadParams validateParams(HashMap params) {
        // The null check comes first because String.valueOf(null) gives the text "null", which
        // would otherwise be tested as a URL.
        String url = String.valueOf(params.get("TELEHEALTH_URL"));
        if (params.get("TELEHEALTH_URL") == null || url.length() == 0) {
            return UploadParams.UnknownURL;
        }
        // matches() requires the whole text to fit the pattern, not only a part of it.
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            return UploadParams.InvalidURL;
        }
        return UploadParams.NoError;
    }

    /**
     * A reply is good when the status is 200 and the body (trimmed when asked) is empty or longer
     * than 4 characters; a body of 1-4 characters is an error code.
     */
    public static boolean isValidResponse(String body, boolean trim, int httpStatus) {
        String text = body == null ? "" : (trim ? body.trim() : body);
        // For example, status 200 with "" gives true, with "2002" false, and with a 20-character
        // message true. Status 500 gives false whatever the body.
        return httpStatus == 200 && (text.length() == 0 || text.length() > 4);
    }

    public void upload(HashMap params, Handler uiHandler, boolean demo, Context context) {
        // Reset on every run, so a device turned down in an earlier run is tried again.
        rejectedDeviceIds = new ArrayList<>();
        ArrayList<Object[]> rows = database.queryRecordsWithProfile("2", demo);
        if (rows.isEmpty()) {
            // With no rows, 5 is the only message sent; neither 1 nor 3 is sent.
            uiHandler.sendEmptyMessage(5);
            return;
        }
        uiHandler.sendEmptyMessage(1);
        StringBuilder rejections = new StringBuilder();
        int done = 0;
        for (Object[] row : rows) {
            StringBuilder body = new StringBuilder();
            append(body, "GATEWAY_ID", params.get("GATEWAY_ID"));
            append(body, "GATEWAY_TYPE", params.get("GATEWAY_TYPE"));
            for (int i = 0; i < FIELDS.length; i++) {
                append(body, FIELDS[i], row[i]);
            }
            // post throws for an error code, a non-200 status or a network failure. The exception
            // leaves the loop, rows already stored keep rec_status 1, and message 3 is not sent.
            String reply = post(String.valueOf(params.get("TELEHEALTH_URL")), body.toString());
            if (reply.length() == 0) {
                HashMap<String, Object> fields = new HashMap<>();
                fields.put("rec_status", 1);
                HashMap<String, String> where = new HashMap<>();
                where.put("_id", String.valueOf(row[0]));
                database.updateByFields(fields, where);
            } else {
                // a longer reply: the gateway turned this device down
                if (!rejectedDeviceIds.contains(String.valueOf(row[10]))) {
                    rejectedDeviceIds.add(String.valueOf(row[10]));
                    rejections.append(rejections.length() == 0 ? "" : "\n").append(reply);
                }
            }
            // done counts stored and turned-down rows alike; for example, 3 rows send message 2
            // three times, with 1/3, 2/3 and 3/3.
            done++;
            Message message = uiHandler.obtainMessage(2);
            Bundle data = new Bundle();
            data.putInt("UPLOAD_RECORDS", done);
            data.putInt("UPLOAD_RECORD_SIZE", rows.size());
            message.setData(data);
            uiHandler.sendMessage(message);
        }
        // Thrown only after every row has been tried, with one message line per turned-down
        // device; message 3 is then not sent.
        if (!rejectedDeviceIds.isEmpty()) {
            CodedException e = new CodedException(rejections.toString());
            e.errorCode = 200;
            e.errorMessage = "";
            throw e;
        }
        uiHandler.sendEmptyMessage(3);
    }

    public static void append(StringBuilder body, String name, Object value) {
        try {
            // Fields after the first are preceded by "&", and values are URL-encoded, so "12:30"
            // becomes "12%3A30". A null value sends an empty field.
            body.append(body.length() == 0 ? "" : "&").append(name).append('=')
                    .append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Posts one form and returns the trimmed reply body of a good reply. A URL that cannot be
     * reached throws IllegalArgumentException, an unknown host MessageException (no network).
     */
    public static String post(String url, String form) {
        int status;
        String reply;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Allows 15 s to connect and 30 s per read. A timeout is an IOException and leaves as
            // IllegalArgumentException.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] bytes = form.getBytes("UTF-8");
            // Opening the output stream connects, and the body is written before the status is
            // read.
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            status = conn.getResponseCode();
            // For statuses of 400 and above, getInputStream would throw, so the error stream is
            // read instead. That stream may be null, which leaves the reply empty.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (in != null) {
                byte[] chunk = new byte[1024];
                // Reads 1 KB chunks until read returns -1 at the end of the body.
                for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
                    buffer.write(chunk, 0, n);
                }
                in.close();
            }
            conn.disconnect();
            reply = buffer.toString("UTF-8").trim();
        } catch (UnknownHostException e) {
            throw new MessageException("No Internet Exception");
        } catch (IOException e) {
            throw new IllegalArgumentException("connect web site fail", e);
        }
        if (!isValidResponse(reply, true, status)) {
            CodedException e = new CodedException("upload response " + status + " " + reply);
            e.errorCode = status;
            // A 200 reply keeps its code text, such as "2002". Any other status gives an empty
            // errorMessage and only the status as errorCode.
            e.errorMessage = status == 200 ? reply : "";
            throw e;
        }
        return reply;
    }
}
