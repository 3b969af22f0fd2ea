/*
 * Each instance, when constructed, adds itself to the static byAddress map and to the shadow
 * adapter's bonded devices. Both ways of connecting end in serve, which connects the shadow socket
 * and starts a thread that polls the phone's bytes, skips anything before a 0x51 start byte,
 * collects eight-byte requests and hands those with a good checksum to answer; answer builds the
 * reply data, and send writes it out as a frame. link and toPhone are guarded by the instance lock
 * and shared by the reader thread, measure's thread and turnOff, which clears them so that later
 * sends are dropped and a running measurement stops at its next frame.
 */
package com.cyrobex.tdlink.bp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN, not part of the app: the Bluetooth BP meter, a device, for runs in Robolectric. It is
 * bonded with the phone and in range (ShadowBluetoothAdapter / ShadowBluetoothDevice, the phone's
 * Bluetooth on) and speaks the meter protocol over classic SPP: as in
 * listen mode, it connects to the phone's RFCOMM server socket (connect) and answers each request
 * frame 51 CMD d2 d3 d4 d5 A3 CS with 51 CMD r2 r3 r4 r5 A5 CS, computed from what it holds:
 * <ul>
 * <li>22 wake-up (d2 = 2: the project code in r4 r5); 24 its model's project code in r2 r3 (3140
 * unless its maker chose another), revision A, one user; 27 / 28 the two halves of its serial
 * number (the project code and its address digits);</li>
 * <li>23 / 33 read / set its clock; 21 / 31 read / write its four settings bytes;</li>
 * <li>2B the number of readings (and the slot of the newest); 25 / 26 reading N, newest first: date
 * and time (the hour byte's top bits: its user and whether it is an average), then systolic, MAP,
 * diastolic, pulse; 52 clears the memory;</li>
 * <li>50 turns it off: the link drops (ACL_DISCONNECTED). Nothing else is
 * answered, as a request with a wrong checksum.</li>
 * </ul>
 * A measurement (measure, its start key) sends on its own the frames of MeasurementService's class
 * comment: the seconds it counts down, the cuff pressure rising, pulse wave samples while it
 * falls, then the result. turnOff is its power key.
 * The app's connect mode (ConnectThread) is served too: the shadow ConnectMode (robolectric.properties)
 * hands the socket the app creates for a stand-in's address to that stand-in, which answers on it in
 * the same way. advertise sends one LE advertisement to the phone's running LE scans; it offers
 * no GATT service.
 */
public class MeterStandIn {
    // pause between the frames of a measurement
    private static final long FRAME_MILLIS = 50;
    // the stand-ins by address, for the sockets the app opens to them
    private static final Map<String, MeterStandIn> byAddress = new ConcurrentHashMap<>();

    private final int projectCode;
    private final BluetoothDevice device;
    private final String serialNumber;

    private final ArrayList<Reading> readings = new ArrayList<>();
    private final int[] settings = new int[4];
    private volatile long clockOffset;
    private BluetoothSocket link;
    private OutputStream toPhone;

    private static final class Reading {
        final Date date;
        final int systolic, diastolic, pulse;
        // bits 5-6 the user (0 for User1), bit 7 an average reading
        final int userBits;

        Reading(Date date, int systolic, int diastolic, int pulse, int userBits) {
            this.date = date;
            this.systolic = systolic;
            this.diastolic = diastolic;
            this.pulse = pulse;
            this.userBits = userBits;
        }
    }

    /** The meter, model 3140, bonded with the phone and in range. */
    public MeterStandIn(String address, String name) {
        this(address, name, 0x3140);
    }

    /** The meter of the model that projectCode names (such as 0x3128), bonded and in range. */
    public MeterStandIn(String address, String name, int projectCode) {
        this.projectCode = projectCode;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter phone = shadowOf(adapter);
        phone.setEnabled(true);
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice self = shadowOf(device);
        self.setName(name);
        self.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        self.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        bonded.add(device);
        phone.setBondedDevices(bonded);
        serialNumber = String.format("%04x", projectCode) + address.replace(":", "").toLowerCase();
        byAddress.put(address, this);
    }

    /**
     * Robolectric shadow of BluetoothDevice, set in robolectric.properties: the RFCOMM socket that
     * the app creates to connect to a stand-in's address reaches that stand-in.
     */
    @Implements(BluetoothDevice.class)
    public static class ConnectMode extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice remote;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            MeterStandIn meter = byAddress.get(remote.getAddress());
            if (meter != null) {
                meter.serve(socket);
            }
            return socket;
        }
    }

    /** One LE advertisement: the phone's running LE scans (ShadowBluetoothLeScanner) report it. */
    public void advertise() {
        ScanResult result = new ScanResult(device, null, -60, 0);
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** A reading in the meter's memory (its time to the minute). */
    public synchronized void addReading(Date date, int systolic, int diastolic, int pulse) {
        addReading(date, systolic, diastolic, pulse, 1, false);
    }

    /** A reading of user (1 to 4), or the average of that user's readings, in the meter's memory. */
    public synchronized void addReading(Date date, int systolic, int diastolic, int pulse, int user, boolean average) {
        int i = 0;
        while (i < readings.size() && !readings.get(i).date.before(date)) {
            i++;
        }
        readings.add(i, new Reading(date, systolic, diastolic, pulse, ((user - 1) << 5) | (average ? 0x80 : 0)));
    }

    /**
     * Connects to the phone's SPP server socket (the app's BluetoothConnection.acceptThread
     * .serverSocket, which a device would find by its service record) and serves the link until
     * the phone closes it or the meter is turned off.
     */
    public void connect(BluetoothServerSocket phone) throws IOException {
        serve(shadowOf(phone).deviceConnected(device));
    }

    // Answers the requests that come on socket
    private void serve(final BluetoothSocket socket) throws IOException {
        // connected, so that the phone closing it ends the link (the shadow starts it unconnected)
        socket.connect();
        final InputStream fromPhone = shadowOf(socket).getOutputStreamSink();
        synchronized (this) {
            link = socket;
            toPhone = shadowOf(socket).getInputStreamFeeder();
        }
        new Thread("MeterStandIn") {
            @Override
            public void run() {
                ArrayList<Integer> request = new ArrayList<>();
                try {
                    while (socket.isConnected()) {
                        if (fromPhone.available() == 0) {
                            pause(10);
                            continue;
                        }
                        int b = fromPhone.read();
                        if (request.isEmpty() && b != 0x51) {
                            continue;
                        }
                        request.add(b);
                        if (request.size() == 8) {
                            int[] frame = new int[8];
                            for (int i = 0; i < 8; i++) {
                                frame[i] = request.get(i);
                            }
                            request.clear();
                            if (checksum(frame, 7) == frame[7]) {
                                answer(frame);
                            }
                        }
                    }
                } catch (IOException e) {
                    // the link is gone
                }
            }
        }.start();
    }

    private void answer(int[] q) {
        int[] r = null;
        switch (q[1]) {
            case 0x22:
                r = q[2] == 2 ? new int[]{0, 0, projectCode & 0xFF, projectCode >> 8} : new int[4];
                break;
            case 0x23:
                r = dateBytes(clock());
                break;
            case 0x24:
                r = new int[]{projectCode & 0xFF, projectCode >> 8, 1, 0};
                break;
            case 0x27:
            case 0x28: {
                // 0x28 carries the first eight digits, 0x27 the last eight; r5 holds the first two
                int start = q[1] == 0x28 ? 0 : 8;
                r = new int[4];
                for (int i = 0; i < 4; i++) {
                    r[3 - i] = Integer.parseInt(serialNumber.substring(start + 2 * i, start + 2 * i + 2), 16);
                }
                break;
            }
            case 0x21:
                synchronized (this) {
                    r = settings.clone();
                }
                break;
            case 0x31:
                r = new int[]{q[2], q[3], q[4], q[5]};
                synchronized (this) {
                    System.arraycopy(r, 0, settings, 0, 4);
                }
                break;
            case 0x33: {
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(2000 + (q[3] >> 1), (q[2] >> 5) + ((q[3] & 1) << 3) - 1, q[2] & 0x1F, q[5], q[4]);
                clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
                r = new int[]{q[2], q[3], q[4], q[5]};
                break;
            }
            case 0x2B:
                synchronized (this) {
                    int count = readings.size();
                    int newest = Math.max(count - 1, 0);
                    r = new int[]{count & 0xFF, count >> 8, newest & 0xFF, newest >> 8};
                }
                break;
            case 0x25:
            case 0x26:
                synchronized (this) {
                    int index = q[2] | (q[3] << 8);
                    if (index >= readings.size()) {
                        return;
                    }
                    Reading reading = readings.get(index);
                    if (q[1] == 0x25) {
                        r = dateBytes(reading.date);
                        // bit 7 of the minute byte: a blood pressure reading
                        r[2] |= 0x80;
                        r[3] |= reading.userBits;
                    } else {
                        int map = reading.diastolic + (reading.systolic - reading.diastolic) / 3;
                        r = new int[]{reading.systolic, map, reading.diastolic, reading.pulse};
                    }
                }
                break;
            case 0x52:
                synchronized (this) {
                    readings.clear();
                }
                r = new int[]{q[2], q[3], q[4], q[5]};
                break;
            case 0x50:
                turnOff();
                return;
            default:
                return;
        }
        send(frame(q[1], r));
    }

    /** Off: the link drops, as the phone's system reports it. */
    public void turnOff() {
        BluetoothSocket socket;
        synchronized (this) {
            socket = link;
            link = null;
            toPhone = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
    }

    /**
     * Measures on the open link: counts down, inflates the cuff 30 mmHg past the systolic pressure,
     * samples the pulse wave every 4 mmHg as it deflates (largest at the mean pressure, a peak on
     * every fourth sample) until 20 below the diastolic, then sends the result with its flags (bit 0
     * irregular heartbeat, bit 1 AF). Ends when the link does.
     */
    public void measure(final int systolic, final int diastolic, final int pulse, final int flags) {
        final BluetoothSocket on;
        synchronized (this) {
            on = link;
        }
        new Thread("MeterStandIn measurement") {
            // one frame, then the pause; false once the link it began on is gone
            boolean sendPaced(int[] frame) {
                synchronized (MeterStandIn.this) {
                    if (link != on || toPhone == null) {
                        return false;
                    }
                }
                send(frame);
                pause(FRAME_MILLIS);
                return true;
            }

            @Override
            public void run() {
                for (int second = 3; second > 0; second--) {
                    if (!sendPaced(frame(0x47, new int[]{second, 0, 0, 0}))) return;
                }
                int top = systolic + 30;
                for (int p = 0; p < top; p += 20) {
                    if (!sendPaced(frame(0x48, new int[]{p & 0xFF, p >> 8, 0, 0}))) return;
                }
                int map = diastolic + (systolic - diastolic) / 3;
                int n = 0;
                for (int p = top; p > diastolic - 20; p -= 4, n++) {
                    int point = Math.max(0, 3000 - 30 * Math.abs(p - map));
                    if (!sendPaced(frame(0x48, new int[]{p >> 8, p & 0xFF, n & 0xFF, n % 4 == 0 ? 1 : 0, 0, 0,
                            point & 0xFF, point >> 8, (point / 2) & 0xFF, point / 2 >> 8, 0, 0}))) return;
                }
                sendPaced(frame(0x47, new int[]{systolic >> 8, systolic & 0xFF, diastolic, pulse, flags, 0, 0, 0, 0, 0, 0, 0}));
            }
        }.start();
    }

    private Date clock() {
        return new Date(System.currentTimeMillis() + clockOffset);
    }

    // Date bytes of frames 23 and 25: day and month, year and month, minute, hour
    private static int[] dateBytes(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int month = c.get(Calendar.MONTH) + 1;
        return new int[]{((month & 7) << 5) | c.get(Calendar.DAY_OF_MONTH),
                ((c.get(Calendar.YEAR) - 2000) << 1) | (month >> 3), c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY)};
    }

    // 51 CMD data A5 CS
    private static int[] frame(int command, int[] data) {
        int[] f = new int[data.length + 4];
        f[0] = 0x51;
        f[1] = command;
        System.arraycopy(data, 0, f, 2, data.length);
        f[f.length - 2] = 0xA5;
        f[f.length - 1] = checksum(f, f.length - 1);
        return f;
    }

    // sum of the first n bytes
    private static int checksum(int[] f, int n) {
        int sum = 0;
        for (int i = 0; i < n; i++) {
            sum += f[i];
        }
        return sum & 0xFF;
    }

    private synchronized void send(int[] frame) {
        if (toPhone == null) {
            return;
        }
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            bytes[i] = (byte) frame[i];
        }
        try {
            toPhone.write(bytes);
            toPhone.flush();
        } catch (IOException e) {
            // the phone closed the link
            toPhone = null;
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
