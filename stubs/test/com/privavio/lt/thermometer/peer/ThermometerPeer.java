// Stand-in for the thermometer (a device, not rebuilt here): a plain test-side peer under Robolectric's
// Bluetooth shadows. It advertises its name, takes the app's GATT connection and answers the app's
// command frames with notifications, from readings and history the test gives it.
package com.privavio.lt.thermometer.peer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ThermometerPeer {
    private static final UUID SERVICE = UUID.fromString("0000FFE5-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000FFE8-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000FFE9-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // Set by refuseMtu: the app's MTU request is refused and the default MTU of 23 stays.
    private boolean refusesMtu;

    private final String name;
    private final String address;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Integer> commands = new ArrayList<>();
    private float temperature;
    private float humidity;
    private int battery;
    private int unit;
    private float[][] history = new float[0][];
    private String version = "";
    private boolean inRange;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyCh;

    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            if (!isConnected()) {
                advertise();
            }
            handler.postDelayed(this, 1000);
        }
    };

    public ThermometerPeer(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** Temperature in °C, humidity in %, battery byte, unit 0 = ℃, 1 = ℉. Notified at once when connected. */
    public void setReading(float temperature, float humidity, int battery, int unit) {
        this.temperature = temperature;
        this.humidity = humidity;
        this.battery = battery;
        this.unit = unit;
        if (isConnected()) {
            send(0xA2, reading());
        }
    }

    /** One {temperature °C, humidity %} pair an hour, oldest first. */
    public void setHistory(float[][] hours) {
        history = hours;
    }

    /** Refuses the app's MTU request from the next connection on, and notifies 20 bytes at a time. */
    public void refuseMtu() {
        refusesMtu = true;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void enterRange() {
        inRange = true;
        BluetoothDevice device = device();
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        handler.removeCallbacks(advertising);
        advertising.run();
    }

    /** Stops advertising and drops a live connection, which the app sees as an unexpected loss. */
    public void leaveRange() {
        inRange = false;
        handler.removeCallbacks(advertising);
        if (isConnected()) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    public int getUnit() {
        return unit;
    }

    /** The command byte of each frame received, in order. */
    public List<Integer> getCommands() {
        return new ArrayList<>(commands);
    }

    private BluetoothDevice device() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] advert = new byte[nameBytes.length + 2];
        advert[0] = (byte) (nameBytes.length + 1);
        advert[1] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, advert, 2, nameBytes.length);
        ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(advert), -50,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback cb : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    // Called inside the app's connectGatt; out of range no connection comes.
    private void onConnect(BluetoothGatt newGatt) {
        if (!inRange) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                received(value);
                return super.setValue(value);
            }
        };
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        if (refusesMtu) {
            shadowGatt.setGattCallback(refusingMtu(shadowGatt.getGattCallback()));
        }
        gatt = newGatt;
        notifyCh = notify;
        handler.post(() -> {
            if (inRange && gatt == newGatt && !shadowGatt.isClosed()) {
                shadowGatt.notifyConnection(address);
            }
        });
    }

    private void received(byte[] frame) {
        if (frame == null || frame.length < 7 || (frame[0] & 0xFF) != 0xAA || (frame[1] & 0xFF) != 0xAA) {
            return;
        }
        int length = (frame[3] & 0xFF) << 8 | frame[4] & 0xFF;
        if (frame.length != length + 7 || frame[length + 5] != checksum(frame, length + 5)) {
            return;
        }
        int cmd = frame[2] & 0xFF;
        byte[] payload = Arrays.copyOfRange(frame, 5, 5 + length);
        commands.add(cmd);
        if (cmd == 0xA2) {
            if (length >= 2 && payload[0] == 0x02) {
                unit = payload[1] & 0xFF;
            }
            send(0xA2, reading());
        } else if (cmd == 0xA3) {
            byte[] hours = new byte[history.length * 4];
            for (int i = 0; i < history.length; i++) {
                putTenths(hours, i * 4, history[i][0]);
                putTenths(hours, i * 4 + 2, history[i][1]);
            }
            send(0xA3, hours);
        } else if (cmd == 0xA4) {
            send(0xA4, version.getBytes(StandardCharsets.UTF_8));
        } else if (cmd == 0xA5) {
            history = new float[0][];
            send(0xA5, new byte[]{0x01});
        }
    }

    private byte[] reading() {
        byte[] payload = new byte[6];
        putTenths(payload, 0, temperature);
        putTenths(payload, 2, humidity);
        payload[4] = (byte) battery;
        payload[5] = (byte) unit;
        return payload;
    }

    private static void putTenths(byte[] dest, int at, float value) {
        int tenths = Math.round(value * 10);
        dest[at] = (byte) (tenths >> 8);
        dest[at + 1] = (byte) tenths;
    }

    private static byte checksum(byte[] bytes, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += bytes[i];
        }
        return (byte) sum;
    }

    /** AA AA cmd len-hi len-lo payload checksum 55; checksum = low 8 bits of the sum before it. */
    public static byte[] frame(int cmd, byte[] payload) {
        byte[] frame = new byte[payload.length + 7];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) 0xAA;
        frame[2] = (byte) cmd;
        frame[3] = (byte) (payload.length >> 8);
        frame[4] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        frame[frame.length - 2] = checksum(frame, frame.length - 2);
        frame[frame.length - 1] = 0x55;
        return frame;
    }

    // Frames the payload and notifies it, in pieces of at most maxNotify bytes, from the main looper.
    private void send(int cmd, byte[] payload) {
        byte[] frame = frame(cmd, payload);
        // A notification carries at most MTU - 3 bytes; the app negotiates an MTU of 500.
        int maxNotify = refusesMtu ? 20 : 497;
        for (int i = 0; i < frame.length; i += maxNotify) {
            byte[] piece = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + maxNotify));
            handler.post(() -> notifyApp(piece));
        }
    }

    // The app's gatt callback, except that every MTU request ends refused.
    private static BluetoothGattCallback refusingMtu(BluetoothGattCallback app) {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, 23, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                app.onCharacteristicChanged(g, c, value);
            }
        };
    }

    private void notifyApp(byte[] value) {
        BluetoothGattDescriptor config = notifyCh == null ? null : notifyCh.getDescriptor(CLIENT_CONFIG);
        if (!isConnected() || config == null
                || !Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        notifyCh.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCh, value);
    }
}
