package app.bluetooth;

import app.ble.ScanController;
import meter.bluetooth.BluetoothDeviceCallback;
import app.error.CommunicationTimeoutException;
import app.error.MessageException;
import app.meter.MeterUtil;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cyrobex.tdlink.bp.MeasurementService;
import com.cyrobex.tdlink.bp.MonitorMeterConnectionService;
import com.cyrobex.tdlink.bp.ServiceRef;
import com.cyrobex.tdlink.bp.TDLinkActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * State values as the code uses them: 0 after disconnect or disconnectLe, 1 listening, 2
 * connecting, 3 connected by an outgoing connect or an LE session, 4 connected through an accepted
 * socket, 5 after the null-pointer recovery paths, and 6 set by the scan callback when a paired
 * meter is seen. Only 3 and 4 count as connected for write() and read().
 */
public final class BluetoothConnection extends Connection {
    /**
     * Set to the connecting instance when a socket connects or when a scanned paired meter is
     * matched; being static, the last instance to do so is the one held.
     */
    public static BluetoothConnection activeInstance;

    /**
     * Service record UUID used for every RFCOMM socket made here, both the outgoing client sockets
     * and the listening server socket.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Service used for every GATT device whose name is not one of the two names that select
     * KNV_SERVICE_UUID.
     */
    public static final UUID METER_SERVICE_UUID = UUID.fromString("00001523-1212-efde-1523-785feabcd123");
    /**
     * Notifications on this characteristic are both buffered for read() and examined by the
     * reporting block at the end of onCharacteristicChanged.
     */
    public static final UUID METER_CHARACTERISTIC_UUID = UUID.fromString("00001524-1212-efde-1523-785feabcd123");

    /**
     * Chosen in onServicesDiscovered when the device name equals one of the two names also checked
     * in connect() and disconnectLe(), ignoring case.
     */
    public static final UUID KNV_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID KNV_CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    public static final UUID TEMPERATURE_MEASUREMENT_UUID;
    public static final UUID BATTERY_LEVEL_UUID;

    /**
     * Guard for ListenV3MeterThread: set before each socket connect attempt, cleared after a
     * failed attempt or by cancel, so only one attempt is in progress at a time.
     */
    public boolean connecting;
    /**
     * True while a scan started by LeAcceptThread.setScanning(true) is running; the 10-second
     * timer or setScanning(false) clears it, and LeAcceptThread only starts a new scan while it is
     * false.
     */
    public boolean scanning;

    /**
     * A non-null gatt is what write() and read() use to choose the LE path over the classic one.
     * It is set by connectGatt or connectGattTransport and cleared by disconnectLe, by the
     * status-133 retry and by the 30-second watchdog.
     */
    public BluetoothGatt gatt;
    /**
     * Picked in onServicesDiscovered; write() sends through it and onMtuChanged turns on its
     * notifications.
     */
    public BluetoothGattCharacteristic characteristic;
    /**
     * The first descriptor of the chosen characteristic, which onMtuChanged writes with
     * ENABLE_NOTIFICATION_VALUE to finish the connection.
     */
    public BluetoothGattDescriptor notificationDescriptor;
    /**
     * Serves only as the marker that the three GATT operation queues have been created, all
     * together, in onMtuChanged.
     */
    public ArrayList buffer;
    /**
     * Each queue keeps the GATT operation in flight at its head. A new entry is issued at once
     * only when it makes the queue one long; the matching completion callback removes the head and
     * issues the next, so the stack never gets two operations of one kind at once.
     */
    public LinkedList descriptorQueue;
    public LinkedList readQueue;
    public LinkedList writeQueue;
    /**
     * Property bitmask of the chosen characteristic; write() only sends over GATT when
     * PROPERTY_WRITE is set in it.
     */
    public int characteristicProperties;
    /**
     * Read by the scan callback under the keys "BLE_PAIRED_METER_ADDR_0" up to pairedMeterCount -
     * 1, whose values are compared against the scanned address; every key in that range must map
     * to a string.
     */
    public HashMap pairedMeterAddresses;
    public int pairedMeterCount;

    /**
     * Kept from the first connect() that registers the bond receiver, so the disconnect callback
     * can unregister it from the same context.
     */
    public Context context;
    /**
     * Non-null while registered. connect() registers it only when it is null, and the disconnect
     * callback unregisters it and nulls it, so the next connect registers it again.
     */
    public BondStateReceiver bondReceiver;
    /**
     * When set, the GATT callbacks and the watchdog report to MonitorMeterConnectionService
     * through it; when null they only change local state.
     */
    public ServiceRef serviceRef;
    public AcceptThread acceptThread;
    public ListenV3MeterThread listenV3Thread;
    public LeAcceptThread leAcceptThread;
    public ConnectThread connectThread;
    public ConnectedThread connectedThread;
    public LeConnectedThread leConnectedThread;
    public String connectedAddress;
    public String connectedName;
    /**
     * Only its first byte is used: two-byte notifications that start with it, or with the first
     * byte of ENABLE_NOTIFICATION_VALUE, go into rxBuffer but are kept from the LE thread.
     */
    public final byte[] ackPayload;
    /**
     * Milliseconds LeAcceptThread waits at the top of its loop; disconnectLe sets 1000 and the
     * thread sets it back to 0 after the wait.
     */
    public long reconnectDelay;
    /**
     * Counts connection callbacks with status 133. Below 3 each one closes the client and connects
     * again; at 3 control passes to the service.
     */
    public int status133Count;
    public final BluetoothAdapter bluetoothAdapter;
    /**
     * Receives message 1 with the new state for every setState, message 5 with a "TOAST" string on
     * failure, and the posted scan start and stop runnables.
     */
    public final Handler handler;
    /**
     * Written under the monitor in setState but read without it by the worker threads and
     * callbacks.
     */
    public int state;
    public final ScanController bleScanner;

    static {
        UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
        TEMPERATURE_MEASUREMENT_UUID = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Sets the timing fields inherited from Connection: 50 ms between polls and between classic
     * bytes, 100 ms around classic writes, a 5000 ms read and write timeout and a retry count of
     * 3. With these values read() polls about every 50 ms and gives up after just over 5 seconds,
     * about 100 polls.
     */
    public BluetoothConnection(Handler handler) {
        super();
        this.readPosition = 0;
        this.writeDelay = 0;
        this.bufferSize = 0;
        this.debugEnabled = true;
        this.ackPayload = new byte[]{3, 0};
        this.reconnectDelay = 0L;

        // Scan results come here. A named device whose address matches one of the paired addresses
        // stops the classic threads and the scan and, when listening or connecting, moves to state
        // 6 and records the device.
        BluetoothDeviceCallback bleCallback = new BluetoothDeviceCallback() {
            @Override
            public void onDeviceFound(BluetoothDevice device) {
                if (device == null) {
                    return;
                }

                String deviceName = device.getName();
                // Devices without a name are skipped before any address comparison, so an unnamed
                // paired meter is never matched.
                if (TextUtils.isEmpty(deviceName)) {
                    return;
                }

                String deviceAddr = device.getAddress();
                // pos always equals i; keys are checked in index order and the first match ends
                // the method.
                for (int i = 0, pos = 0; i < pairedMeterCount; i++) {
                    pos = i;
                    String key = "BLE_PAIRED_METER_ADDR_" + pos;
                    String addr = (String) pairedMeterAddresses.get(key);
                    if (addr.equals(deviceAddr)) {
                        // The match only acts while an LE listen is active; without a
                        // LeAcceptThread a matching device just returns without any change.
                        if (leAcceptThread != null) {
                            // Tears down every classic thread under the monitor so no socket path
                            // can connect while the LE path takes over.
                            synchronized(BluetoothConnection.this) {
                                Log.d("AndroidBluetoothConnection", "tmpDisconnect");

                                if (connectThread != null) {
                                    connectThread.cancel();
                                    connectThread = null;
                                }

                                if (connectedThread != null) {
                                    connectedThread.close();
                                    connectedThread = null;
                                }

                                if (acceptThread != null) {
                                    acceptThread.cancel();
                                    acceptThread = null;
                                }

                                if (debugEnabled && listenV3Thread != null) {
                                    listenV3Thread.cancel(true);
                                    listenV3Thread = null;
                                }
                            }

                            // Stopping the scan here keeps the matched device from being reported
                            // again by the same scan.
                            leAcceptThread.setScanning(false);

                            Log.e("XXX", String.valueOf(state));

                            synchronized(BluetoothConnection.this) {
                                // Only states 1 and 2 move to 6; a match in any other state, such
                                // as an open connection, leaves the state alone. The nested
                                // synchronized on the same object is reentrant and takes no new
                                // lock.
                                if (state == 1 || state == 2) {
                                    synchronized(BluetoothConnection.this) {
                                        connectedAddress = device.getAddress().toUpperCase();
                                        connectedName = device.getName();
                                        activeInstance = BluetoothConnection.this;
                                        setState(6);
                                    }
                                }
                            }
                        }

                        // Returns on the first matching address, so a second key holding the same
                        // address is never reached.
                        return;
                    }
                }

            }

            @Override
            public void onDeviceConnected(BluetoothDevice device) {
            }
        };

        this.status133Count = 0;
        this.sleepMillis = 50;
        this.pollDelayMillis = 100;
        this.timeoutMillis = 5000;
        this.retryCount = 3;
        this.bluetoothAdapter = MeterUtil.getBluetoothAdapter();
        this.handler = handler;
        this.state = 0;
        this.bleScanner = new ScanController(bluetoothAdapter, bleCallback);
        this.bleScanner.initScanner();
    }

    /**
     * Shuts down all classic threads, which sets state 0, then posts message 5 carrying a toast
     * text to the handler.
     */
    public static void connectionLost(BluetoothConnection bleConnection) {
        bleConnection.disconnect();

        if (bleConnection.handler != null) {
            Message msg = bleConnection.handler.obtainMessage(5);
            Bundle bundle = new Bundle();
            bundle.putString("TOAST", "Listen connection was lost");
            msg.setData(bundle);
            bleConnection.handler.sendMessage(msg);
        }

    }

    /**
     * Sets state 1 without stopping any thread and posts message 5 with the toast text;
     * ConnectThread and ListenV3MeterThread call it after a failed socket connect.
     */
    public static void connectionFailed(BluetoothConnection bleConnection) {
        bleConnection.setState(1);

        if (bleConnection.handler != null) {
            Message msg = bleConnection.handler.obtainMessage(5);
            Bundle bundle = new Bundle();
            bundle.putString("TOAST", "Unable to connect device");
            msg.setData(bundle);
            bleConnection.handler.sendMessage(msg);
        }

    }

    @Override
    public void write(int[] bytesCmd) {
        LeConnectedThread leThread = null;
        ConnectedThread classicThread = null;
        synchronized (this) {
            if (isConnectedState()) {
                if (leConnectedThread != null) {
                    leThread = this.leConnectedThread;
                    if (gatt == null) {
                        throw new CommunicationTimeoutException();
                    }
                } else {
                    leThread = null;
                    classicThread = this.connectedThread;
                }
            } else {
                return;
            }
        }

        // The transport is chosen by gatt, read again outside the lock, not by which thread was
        // snapshotted.
        if (gatt != null) {
            try {
                Log.i("AndroidBluetoothConnection", "clean buffer in InputStream before write data.");
                // Discards any unread bytes so the next read() sees only the reply to this
                // command; dataPos -1 means nothing has been consumed.
                if (leThread.dataBuffer == null) {
                    leThread.dataBuffer = Collections.synchronizedList(new ArrayList<>());
                } else {
                    leThread.dataBuffer.clear();
                }

                leThread.dataPos = -1;
                Log.i("AndroidBluetoothConnection", "Start write data to connected OutStream.");
                // Each int is narrowed to its low 8 bits, so 0xA5 becomes the byte -91 and values
                // above 255 lose their high bits.
                byte[] b = new byte[bytesCmd.length];

                for (int i = 0; i < bytesCmd.length; ++i) {
                    b[i] = (byte) bytesCmd[i];
                }

                // Without PROPERTY_WRITE nothing is sent over GATT; the method then only logs and
                // sleeps.
                if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    LeConnectedThread current = leConnectedThread;
                    try {
                        // byteStream holds a copy of the pending bytes until onCharacteristicWrite
                        // resets it when the write queue drains; the wait loop below ends on that.
                        // An empty command resets it at once, so the loop ends after one sleep.
                        if (b.length == 0) {
                            current.byteStream.reset();
                        } else {
                            current.byteStream.write(b);
                        }
                    } catch (IOException e) {
                    }

                    // The same characteristic object is queued each time, so a queued write
                    // carries whatever value was set last when it is finally issued.
                    characteristic.setValue(b);
                    BluetoothGattCharacteristic pending = characteristic;
                    writeQueue.add(pending);
                    // Issued here only when this is the only queued write; otherwise
                    // onCharacteristicWrite issues it after the earlier ones complete.
                    if (writeQueue.size() == 1) {
                        gatt.writeCharacteristic(pending);
                    }

                    // Wait until the write callback has drained the pending bytes, at most timeoutMillis
                    long writeStart = System.currentTimeMillis();
                    // Checks every sleepMillis (50 ms) until byteStream is empty; if gatt is
                    // cleared or more than timeoutMillis (5000 ms) pass first,
                    // CommunicationTimeoutException is thrown.
                    do {
                        Thread.sleep((long) sleepMillis);
                        if (gatt == null || System.currentTimeMillis() - writeStart > timeoutMillis) {
                            throw new CommunicationTimeoutException();
                        }
                    }
                    while (leThread.byteStream != null && leThread.byteStream.size() != 0);
                }

                Log.i("AndroidBluetoothConnection", "Send txCmd: " + MeterUtil.formatPacket(bytesCmd));

                // A settling pause after the send before the caller starts reading the reply.
                Thread.sleep((long) sleepMillis);

            } catch (InterruptedException e) {
                Log.e("AndroidBluetoothConnection", "Exception during thread sleep", e);
            } catch (Exception e) {
            }

        } else {
            // Classic sends wait 500 ms, clear stale input with resetBuffers, wait
            // pollDelayMillis, then write the bytes one at a time with sleepMillis between them.
            // An 8-byte command takes about 500 + 100 + 8 × 50 + 100 = 1100 ms.
            try {
                Log.i("AndroidBluetoothConnection", "clean buffer in InputStream before write data.");
                Thread.sleep(500L);
                classicThread.resetBuffers();
                Thread.sleep((long) this.pollDelayMillis);
                Log.i("AndroidBluetoothConnection", "Start write data to connected OutStream.");

                for (int i = 0; i < bytesCmd.length; ++i) {
                    // OutputStream.write(int) sends only the low 8 bits, so each int goes out as
                    // one byte.
                    classicThread.output.write(bytesCmd[i]);
                    Thread.sleep((long) this.sleepMillis);
                }

                classicThread.output.flush();
                Log.i("AndroidBluetoothConnection", "Send txCmd: " + MeterUtil.formatPacket(bytesCmd));
                Thread.sleep((long) this.pollDelayMillis);
            } catch (IOException e) {
                Log.e("AndroidBluetoothConnection", "Exception during write", e);
            } catch (InterruptedException e) {
                Log.e("AndroidBluetoothConnection", "Exception during thread sleep", e);
            } catch (Exception e) {
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public synchronized void connect(Context context, BluetoothDevice device) {

        if(bondReceiver == null) {
            this.context = context;
            this.bondReceiver = new BondStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
            this.context.registerReceiver(this.bondReceiver, intentFilter);
        }

        // Only logs; reuse actually happens below, where a non-null gatt is reconnected with
        // gatt.connect().
        if(connectedAddress != null && device.getAddress().equals(connectedAddress) && gatt !=null) {
            Log.d("AndroidBluetoothConnection","Trying to use an existing mBluetoothGatt for connection.");
        }

        final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {

                // Example: the first three status-133 callbacks raise status133Count from 0 to 1,
                // 2 and 3 and each retries; the fourth finds 3 and hands control to the service.
                if (status == 133) {

                    Log.d("0901", "status == 133");
                    if (status133Count >= 3) {
                        Log.d("0901", "status == 133 err133Cnt=3");
                        // The service's meterConnection is taken down and put back to listening,
                        // then message 3 is sent; all of it is skipped while sendBlocked is set.
                        if (serviceRef != null && !MonitorMeterConnectionService.sendBlocked) {
                            MonitorMeterConnectionService serviceInstance = serviceRef.getService();
                            serviceInstance.meterConnection.disconnectLe();
                            serviceInstance.meterConnection.listenLe();
                            Handler connectionHandler = serviceInstance.connectionHandler;
                            if (connectionHandler != null) {
                                connectionHandler.sendEmptyMessage(3);
                            }
                        }

                        return;
                    }

                    // Retry the connection with a fresh GATT client
                    status133Count++;
                    // The client is closed and gatt nulled before calling connect, so connect
                    // opens a new client instead of calling gatt.connect() on the failed one.
                    bluetoothGatt.close();
                    gatt = null;
                    connect(context, bluetoothGatt.getDevice());
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Attempts to discover services after successful connection.
                    Log.i("AndroidBluetoothConnection", "Connected to GATT server.");

                    // A GATT connection ends any classic listening so two transports are never
                    // active at once.
                    if (acceptThread != null) {
                        acceptThread.cancel();
                        acceptThread = null;
                    }

                    if (debugEnabled && listenV3Thread != null) {
                        listenV3Thread.cancel(true);
                        listenV3Thread = null;
                    }

                    // Keeps an existing gatt and only takes the callback's client when none is
                    // stored.
                    if (gatt == null) {
                        gatt = bluetoothGatt;
                    }

                    if (rxBuffer == null) {
                        rxBuffer = new ArrayList();
                    } else {
                        rxBuffer.clear();
                    }

                    // Discovery starts only when the device is bonded or not bonding at all; while
                    // bonding is still under way, BondStateReceiver starts discovery once it sees
                    // bond state 12 and gatt is set.
                    if (bluetoothGatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED || bluetoothGatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                        Log.i("AndroidBluetoothConnection", "Attempting to start service discovery:" + BluetoothConnection.this.gatt.discoverServices());
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A dropped link tears down the LE session and unregisters the bond receiver;
                    // the service is then asked, on the main looper, to restart LE listening and
                    // receives message 3, unless sendBlocked is set.
                    BluetoothConnection.this.disconnectLe();
                    if(bondReceiver != null) {
                        BluetoothConnection.this.context.unregisterReceiver(bondReceiver);
                        bondReceiver = null;
                    }

                    if (serviceRef != null) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ServiceRef ref = serviceRef;
                                if (!MonitorMeterConnectionService.sendBlocked) {
                                    MonitorMeterConnectionService serviceInstance = ref.getService();
                                    serviceInstance.meterConnection.disconnectLe();
                                    serviceInstance.meterConnection.listenLe();
                                    Handler connectionHandler = serviceInstance.connectionHandler;
                                    if (connectionHandler != null) {
                                        connectionHandler.sendEmptyMessage(3);
                                    }
                                }
                            }
                        });
                    }
                }

            }

            @Override
            public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
                // On success this picks the service and characteristic by device name, then asks
                // for a 512-byte MTU; the connection continues in onMtuChanged. A failed discovery
                // is only logged and the chain stops.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BluetoothGattService service;
                    if (bluetoothGatt.getDevice().getName().equalsIgnoreCase("knv v125") ||
                            bluetoothGatt.getDevice().getName().equalsIgnoreCase("diamond balance")) {
                        // knv 使用 KNV_SERVICE
                        service = bluetoothGatt.getService(KNV_SERVICE_UUID);
                        characteristic = service.getCharacteristic(KNV_CHARACTERISTIC_UUID);
                        // Takes the first descriptor of the characteristic as the one to write for
                        // notifications.
                        notificationDescriptor = characteristic.getDescriptors().get(0);
                        characteristicProperties = characteristic.getProperties();
                    } else {
                        //其他血压计 使用 METER_SERVICE_UUID
                        service = bluetoothGatt.getService(METER_SERVICE_UUID);
                        characteristic = service.getCharacteristic(METER_CHARACTERISTIC_UUID);
                        notificationDescriptor = characteristic.getDescriptors().get(0);
                        characteristicProperties = characteristic.getProperties();
                    }

                    // onMtuChanged continues the chain whatever mtu and status it receives.
                    bluetoothGatt.requestMtu(512);
                } else {
                    Log.w("AndroidBluetoothConnection", "onServicesDiscovered received: " + status);
                }

            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic gattCharacteristic) {
                super.onCharacteristicChanged(bluetoothGatt, gattCharacteristic);
                //Handling Notifications on the Client Side
                Log.e("aaa111","29:onCharacteristicChanged");
                byte[] bytes = gattCharacteristic.getValue();
                Log.e("aaa111","30:characteristic.getValue()" + Arrays.toString(bytes));

                if (bytes != null) {
                    boolean isA3Cmd = false;
                    boolean is16Byte = false;
                    // Only 7- or 8-byte frames starting 0x51 can be 0xA3 frames. Example: 51 xx xx
                    // xx xx xx A3 xx is dropped here and reaches no buffer.
                    if (bytes.length >= 7 && bytes[0] == 0x51) {
                        if (bytes.length != 7 && bytes.length != 8) {
                            Log.e("aaa111","isA3Cmd = false;");
                            isA3Cmd = false;
                        } else if (bytes[bytes.length-2] == (byte) 0xA3) {
                            Log.e("aaa111","isA3Cmd = true;");
                            isA3Cmd = true;
                        } else {
                            isA3Cmd = false;
                        }

                        Log.e("AndroidBluetoothConnection","onCharacteristicChanged len " + String.valueOf(bytes.length));
                        Log.e("aaa111","31:onCharacteristicChanged len " + String.valueOf(bytes.length));
                        String hexBytes = "";
                        for (int index = 0; index < bytes.length; index++) {
                            hexBytes += String.format("%02X, ", (bytes[index] & 0xFF));
                        }
                        Log.e("AndroidBluetoothConnection","onCharacteristicChanged " + hexBytes);
                        Log.e("aaa111","32:onCharacteristicChanged " + hexBytes);
                        if (isA3Cmd){
                            Log.e("AndroidBluetoothConnection","onCharacteristicChanged isA3Cmd");
                            Log.e("aaa111","33:onCharacteristicChanged " + hexBytes);
                            return;
                        }else{
                            // Example: a 16-byte packet with byte 1 = 0xE0, byte 8 = 0x51 and byte
                            // 14 = 0xA5 has bytes 9 to 15 copied to 1 to 7, so bytes 0 to 7 now
                            // form the second frame (byte 0 is already 0x51); all 16 bytes are
                            // still buffered.
                            if (bytes.length >= 16 && (bytes[1]&0xFF) == 0xE0 && (bytes[8]&0xFF) == 0x51 && (bytes[14]&0xFF) == 0xA5){
                                // Move the embedded second frame to the front
                                try {
                                    bytes[1] = bytes[9];
                                    bytes[2] = bytes[10];
                                    bytes[3] = bytes[11];
                                    bytes[4] = bytes[12];
                                    bytes[5] = bytes[13];
                                    bytes[6] = bytes[14];
                                    bytes[7] = bytes[15];
                                } catch (Exception e) {
                                    Log.e("AndroidBluetoothConnection", "onCharacteristicChanged error:" + e.getMessage());
                                    Log.e("aaa111","34:onCharacteristicChanged " + hexBytes);
                                }
                            }else if (bytes.length >= 16 && (bytes[8]&0xFF) != 0x51 && (bytes[6]&0xFF) != 0xA5 &&(bytes[14]&0xFF) == 0xA5 ){
                                Log.e("aaa111","35:is16Byte ");
                                is16Byte = true;
                            }
                        }
                        if (bytes.length > 1) {
                            Log.e("aaa111","36:bytes[1]" + Arrays.toString(bytes));
                            byte commandByte = bytes[1];
                            // Command 67 sets the three fields straight from bytes 3 to 5. For 71
                            // and 72 with is16Byte false, bytes 2 = 0x10 and 3 = 0x03 give (3 & 1)
                            // × 256 + 16 = 272. With is16Byte and 72, byte2 = 5 and byte3 = 0x20
                            // give (5 % 2) × 256 + 32 = 288; with 71 and byte3 = 0x21 the low bit
                            // is dropped, also giving 288.
                            switch (commandByte) {
                                case 67:
                                    readPosition = bytes[3] & 0xFF;
                                    writeDelay = bytes[4] & 0xFF;
                                    bufferSize = bytes[5] & 0xFF;
                                    break;
                                case 71:
                                case 72:
                                    int command = commandByte & 0xFF;
                                    int byte2 = bytes[2] & 0xFF;
                                    int byte3 = bytes[3] & 0xFF;
                                    if (!is16Byte) {
                                        readPosition = (bytes[3] & 1) * 256 + byte2;
                                    } else if (command == 72) {
                                        readPosition = (byte2 - byte2 / 2 * 2) * 256 + byte3;
                                    } else {
                                        readPosition = byte3 / 2 * 2 + (byte2 - byte2 / 2 * 2) * 256;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                    }

                    // Only the two known characteristics are buffered; a notification from any
                    // other characteristic is not added to either buffer.
                    if (gattCharacteristic.getUuid()
                            .equals(METER_CHARACTERISTIC_UUID)
                            || gattCharacteristic.getUuid().equals(KNV_CHARACTERISTIC_UUID)) {
                        //append rxBuffer
                        for (byte b : bytes) {
                            rxBuffer.add(b);
                        }

                        // Two-byte notifications starting with either ack byte stay in rxBuffer
                        // but never reach the LE thread, so read() never sees them.
                        if (bytes.length == 2 && (bytes[0] == (byte)BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0] || bytes[0] == ackPayload[0])) {
                            return;
                        }
                        Log.e("aaa111", "37:before mLeConnectedThread");
                        if (leConnectedThread != null ) {
                            Log.e("aaa111", "38:  mLeConnectedThread !=null");
                            LeConnectedThread mLeConnectedThread = leConnectedThread;
                            // The input list is emptied only once the LE thread has consumed
                            // everything and at least 512 bytes have passed (inputPos >= 511),
                            // which keeps the list bounded without losing unread bytes.
                            if (mLeConnectedThread.inputBuffer.size() > 0 && mLeConnectedThread.inputPos == mLeConnectedThread.inputBuffer.size() - 1 &&  mLeConnectedThread.inputPos >= 511) {
                                mLeConnectedThread.clearInput();
                            }

                            for (byte b : bytes) {
                                mLeConnectedThread.inputBuffer.add(b);
                            }
                        }else{
                            Log.e("aaa111", "39:  mLeConnectedThread ==null");
                        }
                    }
                }

                // Reporting to the service happens only while MeasurementService is not bound,
                // sendBlocked is false, and the value is at least 7 bytes long.
                if (gattCharacteristic.getUuid()
                        .equals(METER_CHARACTERISTIC_UUID)) {
                    if (serviceRef != null && !MeasurementService.serviceBound) {
                        byte[] data = gattCharacteristic.getValue();
                        boolean deviceNameMatches = false;

                        if (data != null && !MonitorMeterConnectionService.sendBlocked) {
                            if (data.length < 7) {
                                return;
                            }

                            MonitorMeterConnectionService serviceInstance = serviceRef.getService();

                            // The command byte sits just after the offset that findStartByte
                            // returns and is only acted on more than 100 ms after lastConnectDate,
                            // which onDescriptorWrite sets. Commands 71 and 72 set sendBlocked and
                            // report 5, command 84 sets meterConnected and reports 7, and other
                            // commands are ignored. A device whose name fails the match reports 6
                            // instead.
                            if (MonitorMeterConnectionService.findStartByte(data) >= 0) {
                                Calendar calendar = Calendar.getInstance();
                                if (MonitorMeterConnectionService.lastConnectDate != null && calendar.getTimeInMillis() - MonitorMeterConnectionService.lastConnectDate.getTime() >= 100L) {


                                    if (data[MonitorMeterConnectionService.findStartByte(data) + 1] != 71 && data[MonitorMeterConnectionService.findStartByte(data) + 1] != 72) {
                                        if (data[MonitorMeterConnectionService.findStartByte(data) + 1] == 84) {
                                            if (bluetoothGatt.getDevice().getName().toLowerCase(Locale.US).contains("test-n-go bp") ||
                                                    bluetoothGatt.getDevice().getName().toLowerCase(Locale.US).contains("tng bp") ||
                                                    bluetoothGatt.getDevice().getName().toLowerCase(Locale.US).contains(" cuff")) {
                                                deviceNameMatches = true;
                                            }

                                            if (deviceNameMatches) {
                                                MonitorMeterConnectionService.meterConnected = true;
                                                Handler connectionHandler = serviceInstance.connectionHandler;
                                                if (connectionHandler != null) {
                                                    if (TDLinkActivity.splashDialog != null) {
                                                        // While TDLinkActivity.splashDialog is set, the
                                                        // message number is stored in pendingMessage instead
                                                        // of being sent.
                                                        serviceInstance.pendingMessage = 7;
                                                    } else {
                                                        connectionHandler.sendEmptyMessage(7);
                                                    }
                                                }
                                            } else {
                                                serviceInstance.connectionHandler.sendEmptyMessage(6);
                                            }
                                        }
                                    } else {
                                        if (bluetoothGatt.getDevice().getName().toLowerCase(Locale.US).contains("test-n-go bp") ||
                                                bluetoothGatt.getDevice().getName().toLowerCase(Locale.US).contains("tng bp")
                                                || bluetoothGatt.getDevice().getName().toLowerCase(Locale.US).contains(" cuff")) {
                                            deviceNameMatches = true;
                                        }

                                        if (deviceNameMatches) {
                                            MonitorMeterConnectionService.sendBlocked = true;
                                            Handler connectionHandler = serviceInstance.connectionHandler;
                                            if (connectionHandler != null) {
                                                if (TDLinkActivity.splashDialog != null) {
                                                    serviceInstance.pendingMessage = 5;
                                                } else {
                                                    connectionHandler.sendEmptyMessage(5);
                                                }
                                            }
                                        } else {
                                            serviceInstance.connectionHandler.sendEmptyMessage(6);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }


            }

            @Override
            public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic gattCharacteristic, int status) {
                super.onCharacteristicRead(bluetoothGatt, gattCharacteristic, status);

                readQueue.remove();

                if (readQueue.size() > 0) {
                    gatt.readCharacteristic((BluetoothGattCharacteristic) readQueue.element());
                }

            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic gattCharacteristic, int status) {
                super.onCharacteristicWrite(bluetoothGatt, gattCharacteristic, status);

                writeQueue.remove();

                if (writeQueue.size() > 0) {
                    gatt.writeCharacteristic((BluetoothGattCharacteristic) writeQueue.element());
                } else if (writeQueue.size() == 0) {
                    leConnectedThread.byteStream.reset();
                }

            }

            @Override
            public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(bluetoothGatt, descriptor, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d("AndroidBluetoothConnection", "Callback: Wrote GATT Descriptor successfully.");
                } else {
                    Log.d("AndroidBluetoothConnection", "Callback: Error writing GATT Descriptor: " + status);
                }

                descriptorQueue.remove();
                if (descriptorQueue.size() > 0) {
                    BluetoothConnection.this.gatt.writeDescriptor((BluetoothGattDescriptor) BluetoothConnection.this.descriptorQueue.element());
                } else if (descriptorQueue.size() == 0) {
                    setState(3);
                    if (rxBuffer != null && rxBuffer.size() > 0) {
                        rxBuffer.clear();
                    }

                    if (serviceRef != null) {
                        MonitorMeterConnectionService serviceInstance = serviceRef.getService();
                        if (bluetoothGatt != null && bluetoothGatt.getDevice() != null && bluetoothGatt.getDevice().getName() != null) {
                            // startLeSession on the service's meterConnection sets up the
                            // LeConnectedThread that read() and write() use, and sets state 3
                            // again.
                            serviceInstance.meterConnection.startLeSession();
                            TDLinkActivity.waitingForConnection = false;
                            // A name containing one of the three fragments, in lower case with
                            // Locale.US, stamps lastConnectDate (which starts the 100 ms hold-off
                            // in onCharacteristicChanged) and sends 9 then 4, 4 being held back
                            // while the splash dialog is up; any other name clears meterConnected
                            // and sends 6.
                            if (bluetoothGatt.getDevice().getName().toLowerCase(Locale.US).contains("test-n-go bp") ||
                                    bluetoothGatt.getDevice().getName().toLowerCase(Locale.US).contains("tng bp") ||
                                    bluetoothGatt.getDevice().getName().toLowerCase(Locale.US).contains(" cuff")) {
                                if (!MonitorMeterConnectionService.sendBlocked) {
                                    MonitorMeterConnectionService.lastConnectDate = Calendar.getInstance().getTime();
                                    serviceInstance.connectionHandler.sendEmptyMessage(9);
                                    if (TDLinkActivity.splashDialog != null) {
                                        serviceInstance.pendingMessage = 4;
                                    } else {
                                        serviceInstance.connectionHandler.sendEmptyMessage(4);
                                    }
                                }
                            } else {
                                MonitorMeterConnectionService.meterConnected = false;
                                Handler connectionHandler = serviceInstance.connectionHandler;
                                connectionHandler.sendEmptyMessage(6);
                            }
                        } else {
                            Handler connectionHandler = serviceInstance.connectionHandler;
                            connectionHandler.sendEmptyMessage(6);
                        }
                    }
                }

            }

            @Override
            public void onMtuChanged(BluetoothGatt bluetoothGatt, int mtu, int status) {
                super.onMtuChanged(bluetoothGatt, mtu, status);
                BluetoothGattCharacteristic lCharacteristic = characteristic;
                if (bluetoothAdapter == null || gatt == null) {
                    Log.w("AndroidBluetoothConnection", "BluetoothAdapter not initialized");
                    return;
                }
                gatt.setCharacteristicNotification(lCharacteristic, true);
                if (lCharacteristic.getUuid().equals(KNV_CHARACTERISTIC_UUID)) {
                    notificationDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    notificationDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                if (buffer == null) {
                    buffer = new ArrayList();
                    descriptorQueue = new LinkedList();
                    readQueue = new LinkedList();
                    writeQueue = new LinkedList();
                }
                BluetoothGattDescriptor descriptor = notificationDescriptor;
                descriptorQueue.add(descriptor);
                if (descriptorQueue.size() == 1) {
                    gatt.writeDescriptor(descriptor);
                }

            }
        };

        // connectGatt
        if(this.gatt == null) {
            // The two names compared here use the plain connectGatt and move to state 2 whenever a
            // client comes back; every other device goes through connectGattTransport, which asks
            // for the LE transport.
            if(device.getName().equalsIgnoreCase("knv v125") ||
                    device.getName().equalsIgnoreCase("diamond balance")){
                Log.e("aaa111","8255 device.connectGatt ");
                gatt = device.connectGatt(context, false, gattCallback);
                if (gatt != null) {
                    setState(2);
                }
            }else{
                connectGattTransport(context,device,gattCallback);
            }
        } else {
            // An existing client is reconnected instead of a new one being opened.
            gatt.connect();
        }

        // On the main looper: connect is also re-entered from GATT callbacks, on a thread without one
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Give up on a connection that is still pending after 30 seconds
                if (BluetoothConnection.this.state == 2 && serviceRef != null &&  gatt != null) {

                    Log.e("aaa111", "xxx-mBluetoothGatt disconnect auto... ");
                    gatt.disconnect();
                    gatt.close();
                    gatt = null;

                    if (status133Count == 0) {
                        ServiceRef ref = serviceRef;
                        if (!MonitorMeterConnectionService.sendBlocked) {
                            MonitorMeterConnectionService serviceInstance = ref.getService();
                            serviceInstance.meterConnection.disconnectLe();
                            serviceInstance.meterConnection.listenLe();
                            Handler connectionHandler = serviceInstance.connectionHandler;
                            if (connectionHandler != null) {
                                connectionHandler.sendEmptyMessage(3);
                            }
                        }
                    }
                }
            }
        }, 30000L);

    }

    /**
     * Starts a fresh LE session. The old LeConnectedThread is stopped by nulling its buffers,
     * since its loop returns once inputBuffer is null, and LeAcceptThread is stopped by its
     * cancelled flag; then a new reader thread starts and the state becomes 3.
     */
    public synchronized void startLeSession() {
        if (leConnectedThread != null) {
            leConnectedThread.byteStream = null;
            leConnectedThread.inputBuffer = null;
            leConnectedThread.inputPos = -1;
            leConnectedThread.dataBuffer = null;
            leConnectedThread.dataPos = -1;
            leConnectedThread = null;
        }

        if (leAcceptThread != null) {
            leAcceptThread.cancelled = true;
            Log.d("AndroidBluetoothConnection", "cancel " + this.leAcceptThread);
            leAcceptThread = null;
        }

        leConnectedThread = new LeConnectedThread();
        leConnectedThread.start();
        setState(3);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public synchronized void disconnectLe() {
        Log.d("AndroidBluetoothConnection", "LeDisconnect");
        if (gatt != null) {
            if (gatt.getDevice() != null && gatt.getDevice().getName() != null && (gatt.getDevice().getName().toLowerCase().contains("knv v125") || gatt.getDevice().getName().toLowerCase().contains("diamond balance"))) {
                gatt.close();
                gatt = null;
            } else {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
        }

        if (leConnectedThread != null) {
            leConnectedThread.byteStream = null;
            leConnectedThread.inputBuffer = null;
            leConnectedThread.inputPos = -1;
            leConnectedThread.dataBuffer = null;
            leConnectedThread.dataPos = -1;
            leConnectedThread = null;
        }

        if (leAcceptThread != null) {
            leAcceptThread.cancelled = true;
            Log.d("AndroidBluetoothConnection", "cancel " + this.leAcceptThread);
            leAcceptThread = null;
        }

        setState(0);
        reconnectDelay = 1000L;
    }

    /**
     * Moves to LE listening: stops the reader thread, starts a LeAcceptThread only when none
     * exists, and sets state 1.
     */
    public synchronized void listenLe() {
        Log.d("AndroidBluetoothConnection", "LeListen");
        if (leConnectedThread != null) {
            leConnectedThread.byteStream = null;
            leConnectedThread.inputBuffer = null;
            leConnectedThread.inputPos = -1;
            leConnectedThread.dataBuffer = null;
            leConnectedThread.dataPos = -1;

            leConnectedThread = null;
        }

        if (leAcceptThread == null) {
            leAcceptThread = new LeAcceptThread();
            leAcceptThread.start();
        }

        setState(1);
    }

    /**
     * Starts an outgoing classic connection. A ConnectThread still in progress is cancelled only
     * in state 2; connected and listening threads are always closed, then a new ConnectThread
     * starts and the state becomes 2.
     */
    public synchronized void connectSocket(BluetoothDevice device) {
        Log.d("AndroidBluetoothConnection", "connect to: " + device);
        if (this.state == 2 && this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if (this.connectedThread != null) {
            this.connectedThread.close();
            this.connectedThread = null;
        }

        if (this.acceptThread != null) {
            this.acceptThread.cancel();
            this.acceptThread = null;
        }

        if (debugEnabled && this.listenV3Thread != null) {
            listenV3Thread.cancel(true);
            listenV3Thread = null;
        }

        this.connectThread = new ConnectThread(device);
        this.connectThread.start();
        this.setState(2);
    }

    @SuppressLint("NewApi")
    public void connectGattTransport(Context mContext, BluetoothDevice mBluetoothDevice, BluetoothGattCallback mGattCallback) {

        Method connectGatt = null;
        try {
            connectGatt = mBluetoothDevice.getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        try {
            gatt = (BluetoothGatt) connectGatt.invoke(mBluetoothDevice, mContext, false, mGattCallback, mBluetoothDevice.getClass().getDeclaredField("TRANSPORT_LE").getInt(null));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return;
        }
        if (gatt == null) {
            return;
        } else if (gatt.connect()) {
            setState(2);
        } else {
            return;
        }
    }

    /**
     * Every successful classic socket ends here. Other classic threads are stopped, a
     * ConnectedThread starts on the socket, the remote address is stored in upper case, and the
     * state becomes 4 for an accepted socket or 3 for an outgoing one.
     */
    public synchronized void onSocketConnected(BluetoothSocket socket, BluetoothDevice device, boolean fromListen) {
        if (fromListen) {
            Log.d("AndroidBluetoothConnection", "connected by listen mode");
        } else {
            Log.d("AndroidBluetoothConnection", "connected by connect mode");
        }

        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if (this.connectedThread != null) {
            this.connectedThread.close();
            this.connectedThread = null;
        }

        if (this.acceptThread != null) {
            this.acceptThread.cancel();
            this.acceptThread = null;
        }

        if (debugEnabled && this.listenV3Thread != null) {
            // cancel(false) leaves the V3 thread's sockets open, because the socket at its
            // socketIndex is the one being handed over here when that thread made the connection.
            this.listenV3Thread.cancel(false);
            this.listenV3Thread = null;
        }

        this.connectedThread = new ConnectedThread(socket);
        this.connectedThread.start();
        connectedAddress = device.getAddress().toUpperCase();
        connectedName = device.getName();
        activeInstance = this;
        if (fromListen) {
            setState(4);
        } else {
            setState(3);
        }
    }

    /**
     * Stops only the classic threads and sets state 0; gatt and the LE threads are left as they
     * are.
     */
    public synchronized void disconnect() {
        Log.d("AndroidBluetoothConnection", "disconnect");

        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if (this.connectedThread != null) {
            this.connectedThread.close();
            this.connectedThread = null;
        }

        if (this.acceptThread != null) {
            this.acceptThread.cancel();
            this.acceptThread = null;
        }

        if (debugEnabled && this.listenV3Thread != null) {
            this.listenV3Thread.cancel(true);
            this.listenV3Thread = null;
        }

        this.setState(0);
    }

    public synchronized int getState() {
        return this.state;
    }

    /**
     * Not synchronized; write() and read() call it inside their own synchronized blocks.
     */
    public boolean isConnectedState() {
        return this.state == 3 || this.state == 4;
    }

    /**
     * Classic listening: outgoing and connected threads stop, an AcceptThread and, when
     * debugEnabled, a ListenV3MeterThread start only if not already running, and the state becomes
     * 1.
     */
    public synchronized void listen() {
        Log.d("AndroidBluetoothConnection", "listen");
        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if (this.connectedThread != null) {
            this.connectedThread.close();
            this.connectedThread = null;
        }

        if (this.acceptThread == null) {
            this.acceptThread = new AcceptThread();
            this.acceptThread.start();
        }

        if (debugEnabled && this.listenV3Thread == null) {
            this.listenV3Thread = new ListenV3MeterThread();
            this.listenV3Thread.start();
        }

        this.setState(1);
    }

    /**
     * Returns one reply frame as unsigned ints, or null when not connected, on timeout or on a
     * partial frame. Bytes before 0x51 are skipped; a frame is 16 bytes unless after 8 bytes byte
     * 6 is 165 and computeChecksum(6, packet) equals byte 7, in which case those 8 bytes are
     * returned. A 16-byte frame whose byte 14 is not 165 is dropped up to the next 0x51.
     */
    public int[] read() {
        BluetoothGatt currentGatt;
        LeConnectedThread leThread;
        ConnectedThread classicThread;

        synchronized (this) {
            if (!this.isConnectedState()) {
                return null;
            }
            currentGatt = this.gatt;
            if (currentGatt != null) {
                leThread = this.leConnectedThread;
                classicThread = null;
            } else {
                classicThread = this.connectedThread;
                leThread = null;
            }
        }

        // Frames are 16 bytes long unless a valid short 8-byte frame is found
        int rxLen = 16;
        if (currentGatt != null) {
            Log.i("AndroidBluetoothConnection", "Start Receive connected InputStream.");

            try {
                ArrayList data = new ArrayList();
                long wakeTime = System.currentTimeMillis();

                while (true) {
                    // break readFrame jumps straight to the completion check, while continue
                    // restarts the loop with no sleep; polling sleeps only when no byte is
                    // waiting.
                    readFrame:
                    {
                        List dataBuffer = leThread.dataBuffer;
                        if ((dataBuffer == null ? -1 : dataBuffer.size() - leThread.dataPos - 1) > 0) {
                            int b = leThread.readUnsignedByte();
                            if (data.size() == 0 && b != 0x51) {
                                continue;
                            }
                            data.add(b);
                            // rxLen > 8 limits the short-frame test to the first time the eighth
                            // byte arrives.
                            if (rxLen > 8 && data.size() == 8 && (Integer) data.get(6) == 165) {
                                int[] packet = LeConnectedThread.toIntArray(data);
                                if (MeterUtil.computeChecksum(data.size() - 2, packet) == (Integer) data.get(7)) {
                                    rxLen = 8;
                                    break readFrame;
                                }
                            }

                            if (data.size() != rxLen) {
                                continue;
                            }

                            if (rxLen > 7 && (Integer) data.get(rxLen - 2) != 165) {
                                // Drop the broken frame up to the next start byte
                                data.remove(0);

                                // Removing the old start byte first makes the search find the next
                                // 0x51 inside the discarded bytes, which then starts the next
                                // frame attempt.
                                while (data.size() > 0 && (Integer) data.get(0) != 0x51) {
                                    data.remove(0);
                                }
                                continue;
                            }
                        }
                    }

                    long currentTime = System.currentTimeMillis();
                    if (data.size() > 0 && data.size() == rxLen) {
                        return LeConnectedThread.toIntArrayLoop(data);
                    }

                    // The timeout counts from the start of the read and is not extended by
                    // arriving bytes; a partial frame raises MessageException and no bytes raise
                    // CommunicationTimeoutException, and both are caught below so null is
                    // returned.
                    if (currentTime - wakeTime > (long) this.timeoutMillis) {
                        if (data.size() > 0 && data.size() != rxLen) {
                            int[] rxCmd = LeConnectedThread.toIntArrayLoop(data);
                            throw new MessageException("the return command length is not correct, command length: " + data.size() + ", return rxCmd: " + MeterUtil.formatPacket(rxCmd));
                        }

                        throw new CommunicationTimeoutException();
                    }

                    try {
                        Thread.sleep((long) this.sleepMillis);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (CommunicationTimeoutException e) {
                Log.e("AndroidBluetoothConnection", "receive time out, and retry", e);
            } catch (MessageException e) {
                Log.e("AndroidBluetoothConnection", "the return command length error, and retry", e);
            }
            return null;
        } else {
            // The classic branch applies the same frame rules to ConnectedThread.buffer and its
            // readPos.
            Log.i("AndroidBluetoothConnection", "Start Receive connected InputStream(V3).");

            try {
                ArrayList data = new ArrayList();
                long wakeTime = System.currentTimeMillis();

                while (true) {
                    readFrame:
                    {
                        ArrayList buffer = classicThread.buffer;
                        if ((buffer == null ? -1 : buffer.size() - classicThread.readPos - 1) > 0) {
                            int b = classicThread.readUnsignedByte();
                            if (data.size() == 0 && b != 0x51) {
                                continue;
                            }
                            data.add(b);
                            if (rxLen > 8 && data.size() == 8 && (Integer) data.get(6) == 165) {
                                int[] packet = ConnectedThread.toIntArray(data);
                                if (MeterUtil.computeChecksum(data.size() - 2, packet) == (Integer) data.get(7)) {
                                    rxLen = 8;
                                    break readFrame;
                                }
                            }

                            if (data.size() != rxLen) {
                                continue;
                            }

                            if (rxLen > 7 && (Integer) data.get(rxLen - 2) != 165) {
                                // Drop the broken frame up to the next start byte
                                data.remove(0);

                                while (data.size() > 0 && (Integer) data.get(0) != 0x51) {
                                    data.remove(0);
                                }
                                continue;
                            }
                        }
                    }

                    long currentTime = System.currentTimeMillis();
                    if (data.size() > 0 && data.size() == rxLen) {
                        return ConnectedThread.toIntArrayLoop(data);
                    }

                    if (currentTime - wakeTime > (long) this.timeoutMillis) {
                        if (data.size() > 0 && data.size() != rxLen) {
                            int[] rxCmd = ConnectedThread.toIntArrayLoop(data);
                            throw new MessageException("the return command length is not correct, command length: " + data.size() + ", return rxCmd: " + MeterUtil.formatPacket(rxCmd));
                        }

                        throw new CommunicationTimeoutException();
                    }

                    try {
                        Thread.sleep((long) this.sleepMillis);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (CommunicationTimeoutException e) {
                Log.e("AndroidBluetoothConnection", "receive time out, and retry", e);
            } catch (MessageException e) {
                Log.e("AndroidBluetoothConnection", "the return command length error, and retry", e);
            } catch (Exception e) {
            }

            return null;
        }
    }

    /**
     * Message 1 carries the new state as arg1 and -1 as arg2.
     */
    public synchronized void setState(int state) {
        Log.d("AndroidBluetoothConnection", "setState() " + this.state + " -> " + state);
        this.state = state;
        if (this.handler != null) {
            this.handler.obtainMessage(1, state, -1).sendToTarget();
        }
    }

    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    public final class ConnectThread extends Thread {
        /**
         * Both an insecure and a secure RFCOMM socket are created up front; run() tries the
         * insecure one and falls back to the secure one on IOException.
         */
        public final BluetoothDevice device;
        public final BluetoothSocket insecureSocket;
        public final BluetoothSocket secureSocket;

        public ConnectThread(BluetoothDevice device) {
            this.device = device;
            BluetoothSocket insecure = null;

            try {
                insecure = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                // A null insecure socket triggers one Bluetooth off and on cycle, with a
                // one-second pause between, before one more try.
                if (insecure == null) {
                    try {
                        MeterUtil.turnOffBluetooth();
                        Thread.sleep(1000L);
                        MeterUtil.turnOnBluetooth();
                    } catch (InterruptedException e) {
                        Log.e("AndroidBluetoothConnection", "reset bluetooth fail: sleep error", e);
                    }

                    insecure = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                }
            } catch (IOException e) {
                Log.e("AndroidBluetoothConnection", "create() failed", e);
            }

            this.insecureSocket = insecure;
            BluetoothSocket secure = null;

            try {
                secure = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                Log.e("AndroidBluetoothConnection", "create() failed", e);
            }

            this.secureSocket = secure;
        }

        /**
         * Closing the sockets makes a blocking connect() in run() fail, which ends the thread.
         */
        public void cancel() {
            try {
                if (this.insecureSocket != null) {
                    this.insecureSocket.close();
                }
            } catch (IOException e) {
                Log.e("AndroidBluetoothConnection", "close() of connect socket failed", e);
            }

            try {
                if (this.secureSocket != null) {
                    this.secureSocket.close();
                }
            } catch (IOException e) {
                Log.e("AndroidBluetoothConnection", "close() of connect socket failed", e);
            }

        }

        @Override
        public void run() {
            Log.i("AndroidBluetoothConnection", "BEGIN mConnectThread");
            this.setName("ConnectThread");

            // Stops any discovery in progress before the connect attempts.
            BluetoothConnection.this.bluetoothAdapter.cancelDiscovery();

            try {
                this.insecureSocket.connect();
            } catch (IOException e2) {
                // Fall back to the secure socket
                try {
                    this.secureSocket.connect();
                    // connectThread is cleared before onSocketConnected, which would otherwise
                    // cancel this thread and close the socket that just connected.
                    synchronized (BluetoothConnection.this) {
                        BluetoothConnection.this.connectThread = null;
                    }

                    BluetoothConnection.this.onSocketConnected(this.secureSocket, this.device, false);
                } catch (IOException e3) {
                    Log.e("AndroidBluetoothConnection", "Unable to connect device.", e3);
                    // Both connects failed: the state returns to 1 with a toast and the secure
                    // socket is closed.
                    BluetoothConnection.connectionFailed(BluetoothConnection.this);

                    try {
                        this.secureSocket.close();
                    } catch (IOException e4) {
                        Log.e("AndroidBluetoothConnection", "unable to close() socket during connection failure", e4);
                    }
                } catch (NullPointerException e) {
                    Log.e("AndroidBluetoothConnection", "catch NullPointerException, it's the JellyBean Bluetooth stake bug issue, ignore, Please turn off and turn on BT again to fix the issue");
                    BluetoothConnection.this.disconnect();
                    BluetoothConnection.this.setState(5);
                }

                return;
            } catch (NullPointerException e) {
                Log.e("AndroidBluetoothConnection", "catch NullPointerException, it's the JellyBean Bluetooth stake bug issue, ignore, Please turn off and turn on BT again to fix the issue");
                BluetoothConnection.this.disconnect();
                BluetoothConnection.this.setState(5);
                return;
            }

            // Reset the ConnectThread because we're done
            synchronized (BluetoothConnection.this) {
                // Same reason as in the fallback: clearing the field first keeps onSocketConnected
                // from closing the connected insecure socket.
                BluetoothConnection.this.connectThread = null;
            }

            // Start the connected thread
            BluetoothConnection.this.onSocketConnected(this.insecureSocket, this.device, false);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final class LeConnectedThread extends Thread {
        public final BluetoothConnection owner = BluetoothConnection.this;
        // Synchronized lists: GATT notifications fill inputBuffer on a binder thread while this
        // thread moves it into dataBuffer, which reads take from on their own thread
        public List<Byte> inputBuffer;
        /**
         * Index of the last byte copied out of inputBuffer, -1 when none; the unread count is size
         * - inputPos - 1, so a 10-byte list at position 3 has 6 waiting.
         */
        public int inputPos;
        public ByteArrayOutputStream byteStream;
        public List<Byte> dataBuffer;
        /**
         * Index of the last byte read() has consumed from dataBuffer, -1 when none; write() resets
         * it with the buffer.
         */
        public int dataPos;

        public LeConnectedThread() {
            Log.d("AndroidBluetoothConnection", "create LeConnectedThread");
            this.byteStream = new ByteArrayOutputStream();
            clearInput();

            if (dataBuffer == null) {
                dataBuffer = Collections.synchronizedList(new ArrayList<>());
            } else {
                dataBuffer.clear();
            }

            dataPos = -1;
        }

        /**
         * Unboxes the list in order; read() uses it to build the array passed to computeChecksum.
         */
        public static int[] toIntArray(ArrayList<Integer> list) {
            int[] ints = new int[list.size()];
            int i = 0;

            int n;
            for (Iterator iterator = list.iterator(); iterator.hasNext(); ints[i++] = n) {
                n = (Integer) iterator.next();
            }

            return ints;
        }

        /**
         * Same result as toIntArray, using a counted loop; read() returns its output as the
         * finished frame.
         */
        public static int[] toIntArrayLoop(ArrayList<Integer> list) {
            int size = list.size();
            int[] ints = new int[size];
            Iterator iterator = list.iterator();

            for (int i = 0; i < size; i++) {
                ints[i] = (Integer) iterator.next();
            }

            return ints;
        }

        public void clearInput() {
            if (inputBuffer == null) {
                inputBuffer = Collections.synchronizedList(new ArrayList<>());
            } else {
                inputBuffer.clear();
            }

            inputPos = -1;
        }

        /**
         * Returns the next unread byte as 0 to 255 and advances dataPos, or -1 when nothing is
         * waiting or dataBuffer is null. The byte (byte) 0xA5 comes back as 165.
         */
        public int readUnsignedByte() {
            int size = -1;
            if (dataBuffer != null) {
                if (dataBuffer == null) {
                    size = -1;
                } else {
                    size = dataBuffer.size() - dataPos - 1;
                }

                if (size > 0) {
                    return ((Byte) dataBuffer.get(++dataPos)) & 0xFF;
                } else {
                    return -1;
                }
            } else {
                return size;
            }
        }

        @Override
        public void run() {
            Log.i("AndroidBluetoothConnection", "Start Receive connected InputStream.");
            int available = -1;

            while (true) {
                try {
                    while (true) {
                        if (inputBuffer == null) {
                            return;
                        }

                        if (inputBuffer == null) {
                            available = 0;
                        } else {
                            // Same unread-count rule as readUnsignedByte, applied to inputBuffer
                            // and inputPos.
                            available = inputBuffer.size() - inputPos - 1;
                        }

                        // Move the received notification bytes into the read buffer
                        if (available > 0) {
                            byte[] bytes = new byte[available];

                            for (int i = 0, b; i < available; i++) {
                                if (inputBuffer != null && (inputBuffer == null ? 0 : inputBuffer.size() - inputPos - 1) > 0) {
                                    b = (Byte) inputBuffer.get(++inputPos);
                                } else {
                                    b = -1;
                                }

                                bytes[i] = (byte) b;
                            }

                            if (dataBuffer != null) {
                                // Only when dataBuffer has been fully consumed and dataPos is
                                // exactly 511 is inputBuffer emptied; the bytes already copied
                                // into the local array are still appended below.
                                if (dataBuffer.size() > 0 && dataPos == dataBuffer.size() - 1 && dataPos == 511) {
                                    clearInput();
                                }

                                for (byte bb : bytes) {
                                    dataBuffer.add(bb);
                                }
                            }
                        }

                        // Polls every sleepMillis, 50 ms by default.
                        Thread.sleep((long) sleepMillis);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Connects to bonded meters whose names contain one of the two KNV names, trying them in turn,
     * one every second, until a connection gives state 3, the thread is cancelled, or the adapter
     * is turned off. The constructor clears autoRetry, and a successful connect sets it again.
     */
    public final class ListenV3MeterThread extends Thread {
        public boolean cancelled = false;
        public int socketIndex = 0;
        public final ArrayList sockets;
        public final ArrayList devices;

        public ListenV3MeterThread() {
            BluetoothConnection.this.autoRetry = false;
            this.sockets = new ArrayList();
            this.devices = new ArrayList();
            BluetoothSocket socket = null;

            for (BluetoothDevice device : (ArrayList<BluetoothDevice>) MeterUtil.getBondedDevices()) {
                // Devices with no name, or whose name contains neither name in lower case, are
                // skipped.
                if (device.getName() == null || !device.getName().toLowerCase().contains("knv v125") && !device.getName().toLowerCase().contains("diamond balance")) {
                    continue;
                }

                try {
                    socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                } catch (IOException e) {
                    Log.e("AndroidBluetoothConnection", "create() failed", e);
                }

                // sockets and devices are filled in step, so the same index names a socket and its
                // device.
                this.sockets.add(socket);
                this.devices.add(device);
            }

        }

        /**
         * Sets cancelled and clears connecting. With reset it also closes the socket at
         * socketIndex, which makes a connect in progress on that socket fail and return.
         */
        public void cancel(boolean reset) {
            this.cancelled = true;
            BluetoothConnection.this.connecting = false;
            if (reset) {
                ArrayList socks = this.sockets;

                try {
                    if (socks.size() > this.socketIndex) {
                        BluetoothSocket socket = (BluetoothSocket) socks.get(this.socketIndex);
                        if (socket != null) {
                            socket.close();
                        }
                    }
                } catch (IOException e) {
                    Log.e("AndroidBluetoothConnection", "close() of connect socket failed", e);
                }
            }

        }

        @Override
        public void run() {
            Log.i("AndroidBluetoothConnection", "BEGIN mListenV3MeterThread");
            this.setName("ListenV3MeterThread");

            while (true) {
                // State 3 means a connection exists, whether made here or elsewhere, so the loop
                // stops trying.
                if (BluetoothConnection.this.state == 3 || this.cancelled) {
                    return;
                }

                if (BluetoothConnection.this.bluetoothAdapter != null && !BluetoothConnection.this.bluetoothAdapter.isEnabled()) {
                    break;
                }

                // A new attempt starts only while connecting is false; the flag is set before the
                // blocking connect so no second attempt overlaps it.
                if (!BluetoothConnection.this.connecting) {
                    ArrayList sock = this.sockets;
                    BluetoothConnection.this.connecting = true;
                    connectAttempt:
                    if (sock.size() > this.socketIndex) {
                        BluetoothSocket socket = (BluetoothSocket) sock.get(this.socketIndex);
                        BluetoothDevice device = (BluetoothDevice) this.devices.get(this.socketIndex);

                        try {
                            socket.connect();
                        } catch (IOException e) {
                            Log.e("AndroidBluetoothConnection", "Unable to connect device.", e);
                            BluetoothConnection.connectionFailed(BluetoothConnection.this);
                            // Moves on to the next device, wrapping to 0: with 3 sockets, a
                            // failure at index 2 makes the next attempt use index 0.
                            int failedIndex = this.socketIndex;
                            ++this.socketIndex;
                            if (this.socketIndex > sock.size() - 1) {
                                this.socketIndex = 0;
                            }

                            // Replace the closed socket with a fresh one for the same device
                            try {
                                // The failed socket is closed and replaced at the same index,
                                // because a closed socket cannot connect again.
                                socket.close();

                                try {
                                    socket = device.createInsecureRfcommSocketToServiceRecord(BluetoothConnection.SPP_UUID);
                                    sock.set(failedIndex, socket);
                                } catch (IOException e11) {
                                    Log.e("AndroidBluetoothConnection", "create() failed", e11);
                                }
                            } catch (IOException e1) {
                                Log.e("AndroidBluetoothConnection", "unable to close() socket during connection failure", e1);
                            }

                            BluetoothConnection.this.connecting = false;
                            break connectAttempt;
                        } catch (NullPointerException e) {
                            Log.e("AndroidBluetoothConnection", "catch NullPointerException, it's the JellyBean Bluetooth stake bug issue, ignore, Please turn off and turn on BT again to fix the issue");
                            BluetoothConnection.this.disconnect();
                            BluetoothConnection.this.setState(5);
                            break connectAttempt;
                        }

                        // After a connect the shared receive buffer is reset and the socket handed
                        // to onSocketConnected, which sets state 3; the loop then ends at its next
                        // check.
                        BluetoothConnection.this.autoRetry = true;
                        if (rxBuffer == null) {
                            rxBuffer = new ArrayList();
                        } else {
                            rxBuffer.clear();
                        }

                        BluetoothConnection.this.onSocketConnected(socket, device, false);
                    }

                    // Sleeps one second after every pass, including a pass that found no socket or
                    // a pass made while another attempt was still marked as connecting.
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ignore) {
                    }
                }
            }

            // Reached only through the break taken when the adapter is disabled.
            BluetoothConnection.connectionLost(BluetoothConnection.this);
        }
    }

    /**
     * This thread runs while listening for incoming connections. It behaves
     * like a server-side client. It runs until a connection is accepted
     * (or until cancelled).
     */
    public final class AcceptThread extends Thread {
        /**
         * Null when the server socket could not be created even after the Bluetooth off and on
         * retry.
         */
        public final BluetoothServerSocket serverSocket;

        public AcceptThread() {
            BluetoothServerSocket socket = null;

            try {
                // A null listening socket triggers one Bluetooth off and on cycle before one more
                // try, the same recovery ConnectThread uses.
                socket = BluetoothConnection.this.bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord("TDMeterLinkSocket", SPP_UUID);
                if (socket == null) {
                    try {
                        MeterUtil.turnOffBluetooth();
                        Thread.sleep(1000L);
                        MeterUtil.turnOnBluetooth();
                    } catch (InterruptedException e) {
                        Log.e("AndroidBluetoothConnection", "reset bluetooth fail: sleep error", e);
                    }

                    socket = BluetoothConnection.this.bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord("TDMeterLinkSocket", SPP_UUID);
                }
            } catch (IOException e) {
                Log.e("AndroidBluetoothConnection", "listen() failed", e);
            }

            this.serverSocket = socket;
        }

        /**
         * Closing the server socket makes a blocking accept() throw, which ends run().
         */
        public void cancel() {
            Log.d("AndroidBluetoothConnection", "cancel " + this);

            try {
                if (this.serverSocket != null) {
                    this.serverSocket.close();
                }
            } catch (IOException e) {
                Log.e("AndroidBluetoothConnection", "close() of server failed", e);
            }

        }

        @Override
        public void run() {
            Log.d("AndroidBluetoothConnection", "BEGIN mAcceptThread" + this);
            this.setName("AcceptThread");

            while (true) {
                // The state is checked only between accepts; accept() blocks, so while it waits
                // only cancel() or an error stops the loop.
                if (state == 4 || state == 6) {
                    break;
                }

                BluetoothSocket sock;
                try {
                    sock = this.serverSocket.accept();
                } catch (IOException e) {
                    Log.e("AndroidBluetoothConnection", "accept() failed", e);
                    // Connection loss is reported only when the adapter is off; any other accept
                    // failure, such as one caused by cancel(), just ends the thread.
                    if (BluetoothConnection.this.bluetoothAdapter != null && !BluetoothConnection.this.bluetoothAdapter.isEnabled()) {
                        BluetoothConnection.connectionLost(BluetoothConnection.this);
                    }
                    break;
                } catch (NullPointerException e) {
                    Log.e("AndroidBluetoothConnection", "catch NullPointerException, it's the JellyBean Bluetooth stake bug issue, ignore, Please turn off and turn on BT again to fix the issue");
                    BluetoothConnection.connectionLost(BluetoothConnection.this);
                    break;
                }

                if (sock != null) {
                    synchronized (BluetoothConnection.this) {
                        switch (BluetoothConnection.this.state) {
                            case 1:
                            case 2:
                                // In states 1 and 2 an accepted socket becomes the connection with
                                // state 4, which also ends this loop; in 0, 3 and 4 it is closed
                                // as unwanted.
                                BluetoothConnection.this.onSocketConnected(sock, sock.getRemoteDevice(), true);
                                break;
                            case 0:
                            case 3:
                            case 4:
                                try {
                                    sock.close();
                                } catch (IOException e) {
                                    Log.e("AndroidBluetoothConnection", "Could not close unwanted socket", e);
                                }

                                break;
                        }
                    }
                }
            }

            Log.i("AndroidBluetoothConnection", "END mAcceptThread");
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final class LeAcceptThread extends Thread { // 搜尋 bluetooth device
        public boolean cancelled = false;

        public LeAcceptThread() {
        }

        /**
         * Scanner calls are posted to the handler instead of made on the calling thread. Starting
         * also schedules a stop 10 seconds later, which only acts if scanning is still set.
         */
        public void setScanning(boolean scanMode) {
            if (scanMode) {
                if (handler != null) {
                    // Stop the scan again after 10 seconds
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (scanning) {
                                if (bleScanner != null) {
                                    bleScanner.setScanning(false);
                                }

                                scanning = false;
                            }

                        }
                    }, 10000L);
                }

                // With the 10-second stop, a search with no match scans for about 10 seconds and
                // is restarted by run() within about a second or two.
                scanning = true;

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (bleScanner != null) {
                            bleScanner.setScanning(true);
                        }
                    }
                };
                handler.post(r);
            } else {
                scanning = false;

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (bleScanner != null) {
                            bleScanner.setScanning(false);
                        }
                    }
                };
                handler.post(r);
            }
        }

        @Override
        public void run() {
            Log.d("AndroidBluetoothConnection", "BEGIN mAcceptThread" + this);
            setName("AcceptThread");

            while (state != 4 && !cancelled) {
                long wakeTime = System.currentTimeMillis();

                // Sleeps in one-second steps until more than reconnectDelay ms have passed, so
                // even a delay of 0 costs one sleep per pass.
                while (System.currentTimeMillis() - wakeTime <= reconnectDelay) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                    }
                }

                reconnectDelay = 0L;
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                    BluetoothConnection.connectionLost(BluetoothConnection.this);
                    break;
                }

                // No scan is started while a GATT client exists or a scan is already running.
                if (gatt == null && !scanning) {
                    setScanning(true);

                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                    }
                }
            }

            Log.i("AndroidBluetoothConnection", "END mAcceptThread");
        }
    }

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    public final class ConnectedThread extends Thread {
        /**
         * Carries one classic socket connection. run() polls the input stream every
         * pollDelayMillis and appends what arrives to buffer, which read() consumes through
         * readPos, and to the owner's rxBuffer. close() nulls input, which makes run() return.
         */
        public final BluetoothConnection owner = BluetoothConnection.this;
        public ArrayList buffer;
        /**
         * Index of the last byte read() consumed from buffer, -1 when none; resetBuffers and close
         * set it back to -1.
         */
        public int readPos;
        public BluetoothSocket socket;
        public InputStream input;
        public OutputStream output;

        /**
         * The streams stay null if the socket cannot provide them, and run() then returns at once.
         */
        public ConnectedThread(BluetoothSocket socket) {
            Log.d("AndroidBluetoothConnection", "create ConnectedThread");
            this.socket = socket;
            this.resetBuffers();
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e("AndroidBluetoothConnection", "temp sockets not created", e);
            }

            this.input = tmpIn;
            this.output = tmpOut;
        }

        public static int[] toIntArray(ArrayList<Integer> list) {
            int[] ints = new int[list.size()];
            int i = 0;

            int n;
            for (Iterator iterator = list.iterator(); iterator.hasNext(); ints[i++] = n) {
                n = (Integer) iterator.next();
            }

            return ints;
        }

        public static int[] toIntArrayLoop(ArrayList<Integer> list) {
            int size = list.size();
            int[] ints = new int[size];
            Iterator iterator = list.iterator();

            for (int i = 0; i < size; i++) {
                ints[i] = (Integer) iterator.next();
            }

            return ints;
        }

        /**
         * The fields are cleared only after the socket closes without error; buffer becoming null
         * makes appendData and readUnsignedByte stop working.
         */
        public void close() {
            try {
                if (this.socket != null) {
                    this.socket.close();
                    this.socket = null;
                    this.input = null;
                    this.output = null;
                    this.buffer = null;
                    this.readPos = -1;
                }
            } catch (IOException e) {
                Log.e("AndroidBluetoothConnection", "close() of connect socket failed", e);
            }

        }

        /**
         * Clears the owner's shared rxBuffer as well as this thread's buffer; write() calls it
         * before each classic send so old bytes are not read as the reply.
         */
        public void resetBuffers() {
            if (rxBuffer == null) {
                rxBuffer = new ArrayList();
            } else {
                rxBuffer.clear();
            }

            if (this.buffer == null) {
                this.buffer = new ArrayList();
            } else {
                this.buffer.clear();
            }

            this.readPos = -1;
        }

        /**
         * Every byte goes to both lists; nothing is added once close() has nulled buffer.
         */
        public void appendData(byte[] bytes) {
            if (this.buffer != null) {
                for (byte b : bytes) {
                    this.buffer.add(b);
                    rxBuffer.add(b);
                }

            }
        }

        /**
         * Same contract as the LE version: the next byte as 0 to 255 with readPos advanced, or -1
         * when nothing is waiting or the buffer is gone.
         */
        public int readUnsignedByte() {
            int size = -1;
            if (buffer != null) {
                if (this.buffer == null) {
                    size = -1;
                } else {
                    size = this.buffer.size() - this.readPos - 1;
                }

                if (size > 0) {
                    return ((Byte) this.buffer.get(++this.readPos)) & 255;
                } else {
                    return -1;
                }
            } else {
                return size;
            }
        }

        @Override
        public void run() {
            Log.i("AndroidBluetoothConnection", "Start Receive connected InputStream.");

            while (true) {
                try {
                    while (true) {
                        if (this.input == null) {
                            return;
                        }

                        // Reads only what available() reports, so the read is sized to the bytes
                        // already waiting.
                        if (this.input.available() > 0) {
                            byte[] bytes = new byte[this.input.available()];
                            this.input.read(bytes);
                            this.appendData(bytes);
                        }

                        // Polls every pollDelayMillis, 100 ms by default.
                        Thread.sleep(pollDelayMillis);
                    }
                } catch (IOException e) {
                    // the link is broken: it fails again at once, so this thread ends
                    e.printStackTrace();
                    return;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final class BondStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
                int bondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", Integer.MIN_VALUE);
                if (bondState != 10) {
                    if ( bondState == 12) {
                        if (gatt == null) {
                            BluetoothConnection.this.disconnectLe();
                        } else {
                            Log.i("AndroidBluetoothConnection", "Attempting to start service discovery:" + BluetoothConnection.this.gatt.discoverServices());
                        }
                    }
                } else {
                    BluetoothConnection.this.disconnectLe();
                }
            }
        }
    }
}
