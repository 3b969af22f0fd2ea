/*
 * Collects a measurement that the scale pushes over Bluetooth by polling the connection's receive
 * buffer on a background thread. readRecord starts that thread and returns no data; results appear
 * in the public fields deviceInfo, measurement and result. The thread reads frames by their first
 * byte: 51 starts a five-byte device info frame and 85 starts a twelve-byte measurement frame, and
 * any other first byte is dropped. A measurement is combined with the device info parsed before
 * it. Polling ends once result is set, or once there is no GATT and the connection is missing or
 * not set to auto-retry.
 */
package app.bluetooth2;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.Connection;
import app.records.PlainRecord;
import app.records.ValueListRecord;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public final class SessionReader extends MeterCommand {
    /**
     * Four unsigned values taken from bytes 1 to 4 of the latest frame with header 51; replaced by
     * each such frame.
     */
    public ArrayList deviceInfo;
    /**
     * Eleven unsigned values taken from bytes 1 to 11 of a frame with header 85.
     */
    public ArrayList measurement;
    /**
     * Set by the reader thread when a measurement frame is parsed, and null until then.
     */
    public PlainRecord result;
    /**
     * Created by the first readRecord call and not reset in this class.
     */
    public ReaderThread thread;

    public SessionReader(Connection connection, int userMode, int sleepMillis,
            int intervalMillis, int timeoutMillis, int retryCount) {
        super(connection, userMode, sleepMillis, intervalMillis, timeoutMillis, retryCount);
    }

    /**
     * The session is pushed by the scale as it is, so no mode is written to it.
     */
    public void setMode(int mode, int option) {}

    /**
     * Left empty, so nothing is written back to the scale after data arrives.
     */
    @Override
    public void sendAck() {}

    /**
     * Always returns null. The first call starts the reader thread and later calls reuse it. The
     * user is checked before any thread is started.
     */
    @Override
    public ValueListRecord readRecord(int index, int user) {
        ValueListRecord record = null;
        this.checkUserSupported(user);
        // A thread whose loop has already ended still counts as present, so a later call does not
        // start another one.
        if(this.thread == null) {
            this.thread = new ReaderThread();
            this.thread.start();
        }
        return record;
    }

    public final class ReaderThread extends Thread {
        @Override
        public void run() {
            // Gives this thread a Looper. It is quit before Looper.loop, so once the polling loop
            // exits this thread ends.
            Looper.prepare();

            while(true) {
                // Read again on every pass, so the loop sees it when the active connection or its
                // GATT goes away.
                BluetoothConnection active = BluetoothConnection.activeInstance;
                BluetoothGatt gatt = active != null ? active.gatt : null;
                // While autoRetry is true the loop keeps waiting, even after the GATT has gone.
                if(gatt == null && (connection == null || !connection.autoRetry)) {
                    break;
                }
                // An empty buffer skips parsing and goes straight to the yield.
                if(connection.rxBuffer.size() > 0) {
                    byte header = ((Byte)connection.rxBuffer.get(0)).byteValue();
                    Iterator bytes;
                    // 51 carries the device info packet, 85 the measurement packet
                    switch(header) {
                    case 51:
                        try {
                            // A partial frame stays in the buffer and is read again on a later
                            // pass, once all five bytes have arrived.
                            if(connection == null || connection.rxBuffer.size() < 5) {
                                break;
                            }

                            deviceInfo = new ArrayList();
                            bytes = connection.rxBuffer.subList(1, 5).iterator();

                            while(bytes.hasNext()) {
                                Byte value = (Byte)bytes.next();
                                // Masking with 255 turns the signed byte into 0 to 255; for
                                // example, byte -56 becomes 200.
                                deviceInfo.add(Integer.valueOf(value.byteValue() & 255));
                            }

                            // Removes the header and its four values, so the next frame starts at
                            // index 0.
                            connection.rxBuffer.subList(0, 5).clear();
                            break;
                        } catch(Exception ignored) {
                            break;
                        }
                    case 85:
                        // Needs the header plus eleven bytes; a shorter buffer is left unchanged
                        // until more data arrives.
                        if(connection.rxBuffer.size() >= 12) {
                            measurement = new ArrayList();
                            bytes = connection.rxBuffer.subList(1, 12).iterator();

                            while(bytes.hasNext()) {
                                Byte value = (Byte)bytes.next();
                                measurement.add(Integer.valueOf(value.byteValue() & 255));
                            }

                            // Combines deviceInfo and measurement, in that order, into int arrays,
                            // so a frame with header 51 must have filled deviceInfo before this
                            // point.
                            ArrayList lists = new ArrayList();
                            lists.add(deviceInfo);
                            lists.add(measurement);
                            ArrayList arrays = new ArrayList();
                            Iterator listIterator = lists.iterator();

                            while(listIterator.hasNext()) {
                                List values = (List)listIterator.next();
                                int[] array = new int[values.size()];

                                for(int i = 0; i < values.size(); ++i) {
                                    array[i] = ((Integer)values.get(i)).intValue();
                                }

                                arrays.add(array);
                            }

                            Calendar.getInstance().getTime();
                            ((Integer)deviceInfo.get(1)).intValue();
                            int height = ((Integer)deviceInfo.get(3)).intValue();
                            float weight = (((Integer)measurement.get(0)).intValue() << 8 | ((Integer)measurement.get(1)).intValue()) * 0.1F;
                            ((Integer)deviceInfo.get(2)).intValue();
                            if(height > 0) {
                                Math.round(weight / Math.pow(height / 100.0D, 2.0D) * 10.0D);
                            }

                            if(((Integer)measurement.get(4)).intValue() != 255 || ((Integer)measurement.get(5)).intValue() != 255) {
                                ((Integer)measurement.get(4)).intValue();
                                ((Integer)measurement.get(5)).intValue();
                            }

                            if(((Integer)measurement.get(2)).intValue() != 255 || ((Integer)measurement.get(3)).intValue() != 255) {
                                ((Integer)measurement.get(2)).intValue();
                                ((Integer)measurement.get(3)).intValue();
                            }

                            ((Integer)deviceInfo.get(0)).intValue();
                            if(((Integer)measurement.get(6)).intValue() != 255 || ((Integer)measurement.get(7)).intValue() != 255) {
                                ((Integer)measurement.get(6)).intValue();
                                ((Integer)measurement.get(7)).intValue();
                            }

                            if(((Integer)measurement.get(8)).intValue() != 255 || ((Integer)measurement.get(9)).intValue() != 255) {
                                ((Integer)measurement.get(8)).intValue();
                                ((Integer)measurement.get(9)).intValue();
                            }

                            if(((Integer)measurement.get(10)).intValue() != 255) {
                                ((Integer)measurement.get(10)).intValue();
                            }

                            // The record's arrays are device info first and measurement second;
                            // once result is non-null, the check after the switch ends the loop.
                            result = new PlainRecord(arrays);
                        }
                        break;
                    default:
                        // not a header this reader knows: dropped, so the next byte is looked at
                        connection.rxBuffer.remove(0);
                        break;
                    }

                    // stop polling once a measurement has been parsed
                    if(result != null) {
                        break;
                    }
                }
                // No call here blocks: the thread gives up its time slice and polls again.
                Thread.yield();
            }

            Looper.myLooper().quit();
            Looper.loop();
        }
    }
}
