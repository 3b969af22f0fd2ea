/*
 * Tracks Bluetooth devices seen during a scan and reports each one to a callback when it is first
 * seen, when it is seen again after a gap, and when it has gone unseen for a few seconds.
 * Sightings enter through onDeviceFound, which adds or refreshes entries keyed by address. A
 * StaleChecker thread polls the list each second and posts one message per quiet entry to an
 * ExpiryHandler, which removes that entry and calls onDeviceConnected. The checker's busy flag,
 * set and cleared under its lock, keeps a poll from running while the list is being changed.
 */
package app.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import meter.bluetooth.BluetoothDeviceCallback;

@SuppressLint("MissingPermission")
public class DeviceTracker {
    /**
     * Whole seconds without a sighting before an entry counts as gone, so an entry qualifies from
     * 3.0 s on.
     */
    private static final long STALE_DEVICE_INTERVAL = 3;
    /**
     * Repeat sightings that come less than 1000 ms after the last accepted one are dropped.
     */
    private static final long DUPLICATE_EVENT_INTERVAL = 1;

    public StaleChecker checker;
    public ExpiryHandler handler;

    public BluetoothAdapter adapter;
    public BluetoothDeviceCallback listener;

    // devices whose sightings are ignored
    public ArrayList<BluetoothDevice> ignoredDevices;
    // variable-length list of discovered devices
    public ArrayList<DeviceEntry> entries;

    public DeviceTracker() {}

    /**
     * Matches by address string, not by object identity, and returns the first matching index or
     * -1.
     */
    public static int indexOfDevice(ArrayList<DeviceEntry> entries, BluetoothDevice device) {
        for (int n = 0; n < entries.size(); n += 1) {
            if (entries.get(n).device.getAddress().equals(device.getAddress()))
                return n;
        }

        return -1;
    }

    public final void onDeviceFound(BluetoothDevice device, @SuppressWarnings("SameParameterValue") int rssi) {
        // Sightings that have no address, or that arrive before scanning has created a checker,
        // are dropped.
        if (device != null && !TextUtils.isEmpty(device.getAddress()) && checker != null) {
            // Setting busy holds the checker's poll off during the update. Every path out of this
            // block, the duplicate return included, ends in wakeUp.
            synchronized (checker.lock) {
                checker.busy = true;
            }
            int index = -1;

            for (int n = 0; n < ignoredDevices.size(); n += 1) {
                if (ignoredDevices.get(n).getAddress().equals(device.getAddress())) {
                    index = n;
                    break;
                }
            }

            if (index == -1) {
                Calendar calendar = Calendar.getInstance();
                int location = indexOfDevice(entries, device);
                DeviceEntry entry = null;

                if (location == -1) {
                    entry = new DeviceEntry();
                    entry.device = device;
                    entry.lastSeen = calendar.getTime();
                    entry.notified = false;

                    entries.add(entry);
                    listener.onDeviceFound(device);
                } else {
                    entry = entries.get(location);
                    long timeNow = calendar.getTimeInMillis();
                    long lastSeen = entry.lastSeen.getTime();
                    // Example: an entry last accepted at 10.0 s and seen again at 10.8 s gives 800
                    // / 1000 = 0, which is below 1, so the sighting is dropped and lastSeen stays.
                    // Seen at 11.5 s instead, it gives 1, and the entry is refreshed and reported
                    // again.
                    long seconds = Math.abs(lastSeen - timeNow) / 1000;

                    // swallow duplicate notification events
                    if (seconds < DUPLICATE_EVENT_INTERVAL) {
                        checker.wakeUp();
                        return;
                    }
                    // this entry must now be marked unnotified
                    entry.lastSeen = calendar.getTime();
                    entry.notified = false;

                    entries.set(location, entry);
                    listener.onDeviceFound(device);
                }
            } else {
                int location = indexOfDevice(entries, device);
                // remove the device entry if any and skip the notification event
                if (location != -1)
                    entries.remove(location);
            }

            checker.wakeUp();
        }
    }

    /**
     * notified is set once the checker has queued an expiry message for the entry, so that message
     * is queued only once.
     */
    public final class DeviceEntry {
        public BluetoothDevice device;
        public Date lastSeen;
        public boolean notified;
    }

    /**
     * Built with the no-argument constructor, so its messages run on the Looper of the thread that
     * calls setScanning(true).
     */
    public final class ExpiryHandler extends Handler {
        public final LeDeviceTracker owner;

        public ExpiryHandler(LeDeviceTracker tracker) {
            super();

            owner = tracker;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Code 1 arrives once after the checker's loop ends and clears checker and handler,
            // which lets setScanning(true) start a new pair. Code 0 carries the address of an
            // entry that has gone stale.
            switch (msg.what) {
                case 1:
                    owner.checker = null;
                    owner.handler = null;
                    break;
                case 0:
                    synchronized (owner.checker.lock) {
                        owner.checker.busy = true;
                    }
                    String target = msg.getData().getString("BUNDLE_DEV_ADDRESS");

                    if (!TextUtils.isEmpty(target)) {
                        int index = -1;

                        for (int n = 0; n < owner.entries.size(); n++) {
                            if (owner.entries.get(n).device.getAddress().equals(target)) {
                                index = n;
                                break;
                            }
                        }

                        // An entry already removed, for instance because its device became
                        // ignored, is not reported.
                        if (index != -1 && index < owner.entries.size()) {
                            BluetoothDevice device = owner.entries.get(index).device;
                            owner.entries.remove(index);
                            owner.listener.onDeviceConnected(device);
                        }
                    }

                    owner.checker.wakeUp();
                    break;
            }
        }
    }

    /**
     * Sleeps one second before each poll, then queues one message per entry unseen for
     * STALE_DEVICE_INTERVAL seconds, and ends once stopped is set.
     */
    public final class StaleChecker extends Thread {
        public final Object lock;
        public final LeDeviceTracker tracker;

        public boolean busy;
        public boolean stopped;

        public StaleChecker(LeDeviceTracker owner) {
            super();

            lock = new Object();
            tracker = owner;
        }

        /**
         * Also called on stop, so that a poll blocked on busy can go on to see stopped and end.
         */
        public final void wakeUp() {
            synchronized (lock) {
                busy = false;
                lock.notifyAll();
            }
        }

        @Override
        public final void run() {
            super.run();

            while (!stopped) {
                try {
                    // take a small break between checks
                    Thread.sleep(1000L);

                    synchronized (lock) {
                        while (busy)
                            lock.wait();

                        Calendar calendar = Calendar.getInstance();

                        for (int n = 0; n < tracker.entries.size(); n += 1) {
                            DeviceEntry entry = tracker.entries.get(n);
                            long timeNow = calendar.getTimeInMillis();
                            long lastSeen = entry.lastSeen.getTime();
                            long seconds = Math.abs(lastSeen - timeNow) / 1000;

                            // Example: an entry last seen 3.2 s ago gives 3, which is not below 3,
                            // so an unnotified entry is marked and queued. One last seen 2.9 s ago
                            // gives 2 and is skipped.
                            if (seconds < STALE_DEVICE_INTERVAL || entry.notified)
                                continue;
                            // mark this entry notified
                            entry.notified = true;
                            tracker.entries.set(n, entry);
                            Message msg = new Message();
                            msg.what = 0;
                            Bundle data = new Bundle();
                            data.putString("BUNDLE_DEV_ADDRESS", entry.device.getAddress());
                            msg.setData(data);
                            tracker.handler.sendMessage(msg);
                        }
                    }
                } catch (InterruptedException ignored) {}
            }

            // scanning was stopped
            Message msg = new Message();
            msg.what = 1;
            tracker.handler.sendMessage(msg);
        }
    }
}
