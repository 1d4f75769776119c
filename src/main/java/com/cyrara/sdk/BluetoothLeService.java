/*
 * A bound service that manages one GATT connection to the device address held by the scan handler.
 * A client binds, gets the service through LocalBinder, registers a BLEServiceCallback and calls
 * connect. Once connected, service discovery starts. Each later GATT event has its value turned
 * into hex, its status stored in mStatus, and is passed to the callback. Most of these forwards do
 * not check for a null callback, so setBLEServiceCb must come before connect. The connection is
 * static, so it is shared across service instances until close releases it on unbind.
 */
package com.cyrara.sdk;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.lang.reflect.Method;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLeService extends Service {

    private final String                        TAG = getClass().getSimpleName();

    /**
     * Static, so the connection outlives a single service instance; connect reuses it when
     * present.
     */
    protected static BluetoothGatt              bleGatt = null;

    protected class LocalBinder extends Binder {
        protected BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Status from the latest connection, discovery, read or write callback;
     * onCharacteristicChanged leaves it unchanged.
     */
    protected static int        mStatus = 0;
    /**
     * A null argument is ignored, so the callback set earlier stays in place.
     */
    private BLEServiceCallback  mBLEServiceCb = null;

    protected interface BLEServiceCallback {
        void onServicesDiscovered();

        void onConnectionStateDisconnected();

        void onUnbind();

        void onCharacteristicRead(String value);

        void onCharacteristicWrite(String value);

        void onCharacteristicChange(String value);

        void onDescriptorRead(String value);

        void onDescriptorWrite(String value);
    }

    protected void setBLEServiceCb(BLEServiceCallback cb) {
        if (cb != null)
            mBLEServiceCb = cb;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing first means bleGatt is already null when the client hears about the unbind.
        close();
        mBLEServiceCb.onUnbind();
        return super.onUnbind(intent);
    }

    /**
     * True means a connection attempt started, not that it is connected; the outcome arrives in
     * onConnectionStateChange. autoConnect is false, so this is a direct connection attempt.
     */
    protected boolean connect() {
        if (Bubbles.instance.scanHandler.mBleAdapter == null || Bubbles.instance.scanHandler.address == null) {
            ML.e("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        if (bleGatt != null) {
            ML.e("Trying to use an existing bleGatt for connection.");
            return bleGatt.connect();
        }

        final BluetoothDevice device = Bubbles.instance.scanHandler.mBleAdapter.getRemoteDevice(Bubbles.instance.scanHandler.address);
        if (device == null) {
            ML.e("Device not found. Unable to connect.");
            return false;
        } else {
            bleGatt = device.connectGatt(this, false, mGattCallback);
            // Calls BluetoothGatt's hidden refresh method through reflection; any failure is
            // logged and gives false, and connect ignores the result.
            refreshDeviceCache();
            ML.e("Trying to create a new connection...");
            return true;
        }
    }

    private boolean refreshDeviceCache() {
        try {
            BluetoothGatt localBluetoothGatt = bleGatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                return (Boolean) localMethod.invoke(localBluetoothGatt);
            }
        } catch (Exception e) {
            ML.e(TAG, "An exception occured while refreshing device");
        }
        return false;
    }

    protected void close() {
        if (bleGatt != null) {
            bleGatt.close();
            // Clearing the field makes the next connect build a new connection instead of reusing
            // the closed one.
            bleGatt = null;
        }
    }

    protected void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Without an adapter, a connection or a characteristic, the write is logged and skipped;
        // otherwise the result comes later in onCharacteristicWrite.
        if (Bubbles.instance.scanHandler.mBleAdapter == null || bleGatt == null || characteristic == null) {
            ML.e("BluetoothAdapter not initialized");
            return;
        }
        ML.e("BLS", "writeCharacteristic | value : [" + BleDatas.byteArrayToHexString(characteristic.getValue()) + "]");
        bleGatt.writeCharacteristic(characteristic);
    }

    protected void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (Bubbles.instance.scanHandler.mBleAdapter == null || bleGatt == null || characteristic == null) {
            ML.e("BluetoothAdapter not initialized");
            return;
        }
        ML.e("BLS", "readCharacteristic");
        bleGatt.readCharacteristic(characteristic);
    }

    protected List<BluetoothGattService> getSupportedGattServices() {
        // Null without a connection; the list is only filled after onServicesDiscovered succeeds.
        return (bleGatt == null) ? null : bleGatt.getServices();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            ML.e("BLS", "onConnectionStateChange | status : [" + status + "] | newState : [" + newState + "]");

            mStatus = status;
            // Discovery only starts once the link reports STATE_CONNECTED.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                ML.e("Connected to GATT server.");
                ML.e("Attempting to start service discovery : [" + bleGatt.discoverServices() + "]");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                ML.e("Disconnected from GATT server.");
                mBLEServiceCb.onConnectionStateDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            ML.e("BLS", "onServicesDiscovered | status : [" + status + "]");
            mStatus = status;
            // Only a successful discovery reaches the client; a failure is kept only in mStatus.
            if (status == BluetoothGatt.GATT_SUCCESS)
                if (mBLEServiceCb != null)
                    mBLEServiceCb.onServicesDiscovered();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Raw bytes are passed on as a hex string built by BleDatas.
            String value = BleDatas.byteArrayToHexString(characteristic.getValue());
            ML.e("BLS", "onCharacteristicRead | status : [" + status + "] | value : [" + value + "]");

            mStatus = status;
            mBLEServiceCb.onCharacteristicRead(value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String value = BleDatas.byteArrayToHexString(characteristic.getValue());
            ML.e("BLS", "onCharacteristicWrite | status : [" + status + "] | value : [" + value + "]");

            mStatus = status;
            mBLEServiceCb.onCharacteristicWrite(value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String value = BleDatas.byteArrayToHexString(characteristic.getValue());
            ML.e("BLS", "onCharacteristicChanged | value : [" + value + "]");

            mBLEServiceCb.onCharacteristicChange(value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);

            String value = BleDatas.byteArrayToHexString(descriptor.getValue());
            ML.e("BLS", "onDescriptorRead | status : [" + status + "] | value : [" + value + "]");
            mStatus = status;
            mBLEServiceCb.onDescriptorRead(value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            String value = BleDatas.byteArrayToHexString(descriptor.getValue());
            ML.e("BLS", "onDescriptorWrite | status : [" + status + "] | value : [" + value + "]");
            mStatus = status;
            mBLEServiceCb.onDescriptorWrite(value);
        }
    };
}
