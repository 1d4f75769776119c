/*
 * Stand-in for a Bubble device (see README): it advertises like a Bubble (name Bubble2-XXXX and an
 * iBeacon frame) and answers the SDK's GATT session through Robolectric's Bluetooth shadows, on a
 * thread of its own as a real Bluetooth stack does, keeping what is written to it.
 */
package com.cyrara.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BubbleDevice {
    public static final String BUBBLE_UUID = "F3077ABE93AC465AACF167F080CB7AEF";
    private static final String CHARACTERISTIC = "BB11FA0%d-4CED-524B-33D5-F00FD858C4F2";

    public final String address;
    public final BluetoothDevice device;
    /** In range, it advertises and its answers reach the phone. */
    public volatile boolean inRange = true;
    public int rssi = -60;
    /** The iBeacon major and minor, 4 hex digits each: bytes 3-4 and 5-6 of the address at first. */
    public String major, minor;

    /** FA01 configuration writes, by their first three bytes in hex. */
    public final Map<String, byte[]> config = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Owner names by slot (1, 2), and the slot of the phone that claimed it (0: none). */
    public final String[] owners = new String[3];
    public volatile int phoneSlot = 0;
    /** FA04 notification triggers and FA05 "if" notifications, as written. */
    public final List<byte[]> notifications = Collections.synchronizedList(new ArrayList<>());
    /** Notifications shown since the stats were last deleted. */
    public volatile int shown = 0;
    public volatile byte[] ifNotification;
    /** Sessions and notifications since the stats were last deleted. */
    public volatile int sessions = 0;
    public volatile boolean statsClosed = false;
    /** How many times the phone deleted the stats. */
    public volatile int statsDeleted = 0;
    public volatile int validations = 0;
    private volatile long clockOffset = 0;
    /** Whether the phone of the current session proved it knows the key. */
    private volatile boolean authenticated = false;
    private byte[] challenge = new byte[16];
    /** The air between the device and the phone: every answer arrives a few milliseconds later. */
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor();
    private final Executor radio = task -> {
        if (inRange)
            air.schedule(task, 20, TimeUnit.MILLISECONDS);
    };

    public BubbleDevice(String address) {
        this.address = address.toUpperCase();
        String hex = this.address.replace(":", "");
        major = hex.substring(4, 8);
        minor = hex.substring(8, 12);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.address);
        shadowOf(device).setName("Bubble2-" + hex.substring(8));
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** Switched off: out of range, and nothing more goes over the air. */
    public void off() {
        inRange = false;
        air.shutdownNow();
    }

    /** The advertisement: flags, then the Apple iBeacon frame. */
    public byte[] advertisement() {
        return bytes("0201061AFF4C000215" + BUBBLE_UUID + major + minor + "C5");
    }

    public static byte[] bytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }

    public static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data)
            s.append(String.format("%02X", b));
        return s.toString();
    }

    /** The device's clock, in seconds; the phone sets it with an FA01 date write. */
    public long clock() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    /** The PIN printed on the device: the last two bytes of its address, divided by 8. */
    public int pin() {
        return Integer.parseInt(address.replace(":", "").substring(8), 16) / 8;
    }

    private static byte[] md5(byte[] data) throws Exception {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(String.format(CHARACTERISTIC, 0)), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int n = 1; n <= 6; n++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(String.format(CHARACTERISTIC, n)),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.setValue(new byte[1]);
            if (n == 1) {
                c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
                shadow.allowCharacteristicNotification(c);
            }
            service.addCharacteristic(c);
        }
        shadow.addDiscoverableService(service);
        final BluetoothGattCallback phone = shadow.getGattCallback();
        authenticated = false;
        new java.util.Random().nextBytes(challenge);
        sessions++;
        shadow.setGattCallback(new Radio(phone, service));
        radio.execute(() -> phone.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** Stands between the Bluetooth shadow and the phone: the device answers, later, on its own thread. */
    private class Radio extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;
        private final BluetoothGattService service;

        Radio(BluetoothGattCallback phone, BluetoothGattService service) {
            this.phone = phone;
            this.service = service;
        }

        private int number(BluetoothGattCharacteristic c) {
            return Character.digit(c.getUuid().toString().charAt(7), 16);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            radio.execute(() -> phone.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            radio.execute(() -> phone.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] answer;
            switch (number(c)) {
                case 2:
                    answer = challenge.clone();
                    break;
                case 3:
                    answer = new byte[]{(byte) phoneSlot};
                    break;
                case 6:
                    answer = new byte[]{(byte) sessions, (byte) (sessions >> 8), (byte) shown, (byte) (shown >> 8)};
                    break;
                default:
                    answer = new byte[1];
            }
            radio.execute(() -> {
                c.setValue(answer);
                phone.onCharacteristicRead(gatt, c, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            radio.execute(() -> {
                byte[] reply = write(number(c), value);
                c.setValue(value);
                phone.onCharacteristicWrite(gatt, c, status);
                if (reply != null) {
                    c.setValue(reply);
                    phone.onCharacteristicChanged(gatt, c);
                }
            });
        }
    }

    /** Takes a write on characteristic FA0n; returns the FA01 notification that answers it, if any. */
    private byte[] write(int n, byte[] value) {
        try {
            if (n == 2) {
                byte[] key = bytes((String) field("com.cyrara.sdk.BleDatas", "BUBBLE_CHALLENGE"));
                byte[] signed = new byte[challenge.length + key.length];
                System.arraycopy(challenge, 0, signed, 0, challenge.length);
                System.arraycopy(key, 0, signed, challenge.length, key.length);
                authenticated = Arrays.equals(md5(signed), value);
                return null;
            }
            if (!authenticated)
                return null;
            if (n == 1) {
                if (value[0] == 0x04 && value.length == 3) {
                    byte[] reply = new byte[18];
                    System.arraycopy(value, 0, reply, 0, 3);
                    String name = owners[value[1]] == null ? "" : owners[value[1]];
                    byte[] ascii = name.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(ascii, 0, reply, 3, Math.min(15, ascii.length));
                    return reply;
                }
                if (value[0] == 0x05 && value.length == 3) {
                    long t = clock();
                    return new byte[]{0x05, 0, 0, (byte) t, (byte) (t >> 8), (byte) (t >> 16), (byte) (t >> 24)};
                }
                if (value[0] == 0x05 && value.length == 7) {
                    long t = (value[3] & 0xffL) | (value[4] & 0xffL) << 8 | (value[5] & 0xffL) << 16 | (value[6] & 0xffL) << 24;
                    clockOffset = t - System.currentTimeMillis() / 1000;
                } else if ((value[0] & 0xff) == 0xAA) {
                    validations++;
                } else if (value[0] == 0x0E && value[2] == 1) {
                    major = hex(Arrays.copyOfRange(value, 3, 5));
                } else if (value[0] == 0x0E && value[2] == 2) {
                    minor = hex(Arrays.copyOfRange(value, 3, 5));
                }
                config.put(hex(Arrays.copyOf(value, 3)), value);
            } else if (n == 3 && value.length == 19) {
                int pin = (value[0] & 0xff) | (value[1] & 0xff) << 8;
                int slot = value[2];
                if (pin == pin() && (slot == 1 || slot == 2)) {
                    owners[slot] = new String(value, 3, 15, StandardCharsets.US_ASCII).replace("\0", "");
                    phoneSlot = slot;
                }
            } else if (n == 4) {
                notifications.add(value);
                shown++;
            } else if (n == 5) {
                ifNotification = value;
            } else if (n == 6 && value[0] == 0) {
                statsClosed = true;
            } else if (n == 6 && value[0] == 1) {
                sessions = 0;
                shown = 0;
                statsDeleted++;
                statsClosed = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    static Object field(String className, String name) throws Exception {
        java.lang.reflect.Field f = Class.forName(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
