/*
 * Runs the gateway upload end to end against a local HTTP server. setUp starts a server that
 * records each request's method and body and answers with replyStatus and replyBody, which a test
 * may change before uploading. Readings are saved through DataAccess, and a GatewayUploader wired
 * to three MedicalRecordDao views of the same database then posts them. The progress codes the
 * uploader sends to the main-looper handler are collected in order. tearDown stops the server and
 * closes and clears the DatabaseHelper singleton.
 */
package app.medical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.data.UploadParams;
import app.database.MedicalRecordDao;
import app.date.DatabaseHelper;
import app.demo.ConvertUtils;
import app.records.MeasurementRecord;
import app.storage.ProfileRecord;

import com.sun.net.httpserver.HttpServer;

import meter.error.CodedException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The upload to the telehealth gateway: a JDK HttpServer on 127.0.0.1 answers as the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayUploaderTest {

    private Context context;
    private SQLiteDatabase db;
    private HttpServer server;
    /**
     * Filled on the server's own thread, hence the synchronized add; each entry is the method, a
     * space and the body.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * The reply status and body the server sends; a test changes them before uploading.
     */
    private int replyStatus = 200;
    private String replyBody = "";
    private final List<Integer> progress = new ArrayList<>();
    /**
     * Records each message code. Messages arrive only when the main looper is idled, which the
     * tests do before checking progress.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            progress.add(msg.what);
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/DeliverData/GatewayAPI.aspx", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + body.toString("UTF-8"));
            }
            byte[] reply = replyBody.getBytes("UTF-8");
            // HttpServer treats a length of -1 as no body, so an empty replyBody sends none.
            exchange.sendResponseHeaders(replyStatus, reply.length == 0 ? -1 : reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            // Closing the response stream completes the exchange.
            out.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        DatabaseHelper.instance.close();
        // Clearing the singleton makes the next getInstance build a new helper.
        DatabaseHelper.instance = null;
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/DeliverData/GatewayAPI.aspx";
    }

    // Two readings stored the way the meter import stores them
    private void importTwoReadings() {
        DataAccess importer = new DataAccess(db, false);
        // The device id given here is the DEVICE_ID expected in each request.
        importer.addProfile("00:11:22:33:44:55", 1, "3140", "TD31400000000042");
        ProfileRecord profile = importer.getProfiles(-1, "00:11:22:33:44:55").get(0);
        ArrayList<MeasurementRecord> records = new ArrayList<>();
        // Two readings an hour (3600000 ms) apart; the first one's millisecond time and values
        // reappear in the request body.
        records.add(new MeasurementRecord(ConvertUtils.listOf(new int[]{0x51, 0x26, 128, 0, 84, 70, 0xA5, 0}),
                new Date(1700000000000L), 128, 84, 70, false, 1));
        records.add(new MeasurementRecord(ConvertUtils.listOf(new int[]{0x51, 0x26, 141, 0, 92, 77, 0xA5, 0}),
                new Date(1700003600000L), 141, 92, 77, false, 1));
        importer.saveRecords(context, records, profile, new HashMap(), false,
                null, null, null, null, null, null, null, null, null, 0, 0, 0.0, 0, 0.0, 0.0);
    }

    private GatewayUploader uploader() {
        GatewayUploader uploader = new GatewayUploader();
        // All three stores share the database, so the uploader sees what importTwoReadings saved.
        uploader.database = new MedicalRecordDao(db, 0);
        uploader.noteStore = new MedicalRecordDao(db, 1);
        uploader.backupStore = new MedicalRecordDao(db, 3);
        return uploader;
    }

    private HashMap params(String url) {
        HashMap params = new HashMap();
        params.put("TELEHEALTH_URL", url);
        params.put("GATEWAY_ID", "1000000000000042");
        params.put("GATEWAY_TYPE", "TDLink");
        return params;
    }

    private int toUpload() {
        // Readings still waiting for upload: 2 after the import, 0 once both have gone through.
        return new MedicalRecordDao(db, 0).queryRecordsWithProfile("2", false).size();
    }

    @Test
    public void uploadPostsEachReadingAndMarksItUploaded() {
        importTwoReadings();
        uploader().upload(params(url()), handler, false, context);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, requests.size());
        String first = requests.get(0);
        // The body is form encoded and starts with the gateway id and type from params.
        assertTrue(first, first.startsWith("POST GATEWAY_ID=1000000000000042&GATEWAY_TYPE=TDLink&"));
        assertTrue(first, first.contains("&M_DATETIME=1700000000000&VALUE_1=128&VALUE_2=84&VALUE_3=70&"));
        assertTrue(first, first.contains("&DEVICE_ID=TD31400000000042&"));
        // 1 at the start, 2 for each of the two readings, 3 at the end.
        assertEquals(List.of(1, 2, 2, 3), progress);
        assertEquals(0, toUpload());

        // nothing left: code 5 and no request
        progress.clear();
        uploader().upload(params(url()), handler, false, context);
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing pending, only code 5 arrives and the request count stays at 2.
        assertEquals(List.of(5), progress);
        assertEquals(2, requests.size());
    }

    @Test
    public void longReplyRejectsTheDevice() {
        importTwoReadings();
        // A reply longer than the accepted forms counts as a refusal of the device.
        replyBody = "Device TD31400000000042 is not registered";
        GatewayUploader uploader = uploader();
        try {
            uploader.upload(params(url()), handler, false, context);
            fail();
        } catch (CodedException e) {
            // The reply text becomes the exception message.
            assertEquals("Device TD31400000000042 is not registered", e.getMessage());
        }
        // The device is listed as rejected, and both readings stay pending.
        assertEquals(List.of("TD31400000000042"), uploader.rejectedDeviceIds);
        assertEquals(2, toUpload());
    }

    @Test
    public void paramsAndReplyRules() {
        assertEquals(UploadParams.NoError, GatewayUploader.validateParams(params(url())));
        // An empty URL is UnknownURL; text that is not a URL is InvalidURL.
        assertEquals(UploadParams.UnknownURL, GatewayUploader.validateParams(params("")));
        assertEquals(UploadParams.InvalidURL, GatewayUploader.validateParams(params("not a url")));
        // Empty and AddNewResult replies pass with status 200. The reply 2002 fails, and so does
        // status 404 even with an empty body.
        assertTrue(GatewayUploader.isValidResponse("", true, 200));
        assertTrue(GatewayUploader.isValidResponse("<AddNewResult/>", true, 200));
        assertTrue(!GatewayUploader.isValidResponse("2002", true, 200));
        assertTrue(!GatewayUploader.isValidResponse("", true, 404));
    }
}
