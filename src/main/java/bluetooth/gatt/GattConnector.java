/*
 * Opens a GATT connection to a device, using the public connectGatt call except when autoConnect
 * is requested before Android N. In that case it reaches the adapter's internal manager and gatt
 * objects through reflection, builds a BluetoothGatt with its hidden constructor, sets its
 * mAutoConnect field and calls its hidden connect method. A missing piece or one of the listed
 * reflection exceptions falls back to a plain connectGatt with autoConnect true; a null device
 * yields null.
 */
package bluetooth.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GattConnector {
    public final Context context;

    public GattConnector(Context context) {
        this.context = context;
    }

    public BluetoothGatt connect(BluetoothDevice device, boolean autoConnect, BluetoothGattCallback callback) {
        if (device == null)
            return null;

        // From N onward, and whenever autoConnect is false, the reflective path is skipped
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || !autoConnect)
            return connectGatt(callback, device, autoConnect);

        try {
            Object bluetoothManager = getManagerFromAdapter();
            Object gatt = getBluetoothGatt(bluetoothManager);

            // A null here covers both a missing adapter and a missing internal gatt object.
            if (gatt == null)
                return connectGatt(callback, device, true);

            BluetoothGatt bluetoothGatt = createGattReflective(gatt, device);
            if (bluetoothGatt == null) {
                return connectGatt(callback, device, true);
            }

            if (!connectReflective(bluetoothGatt, callback, true)) {
                // Releases the reflectively created instance before the fallback creates another.
                bluetoothGatt.close();
                return connectGatt(callback, device, true);
            }
            return bluetoothGatt;
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException |
                InstantiationException | NoSuchFieldException e) {
            // Only these reflective exceptions are caught; other runtime exceptions reach the
            // caller.
            return connectGatt(callback, device, true);
        }
    }

    public final BluetoothGatt connectGatt(BluetoothGattCallback callback, BluetoothDevice device, boolean autoConnect) {
        // On M and later the LE transport is requested explicitly; earlier versions lack the
        // transport overload.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE)
                : device.connectGatt(context, autoConnect, callback);
    }

    public final boolean connectReflective(BluetoothGatt gatt, BluetoothGattCallback callback, boolean autoConnect) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // The field is set first; the hidden connect then runs with true as its first argument.
        setAutoConnect(gatt, autoConnect);
        Method connect = gatt.getClass().getDeclaredMethod("connect", Boolean.class, BluetoothGattCallback.class);
        connect.setAccessible(true);
        return (Boolean) connect.invoke(gatt, true, callback);
    }

    @TargetApi(value = Build.VERSION_CODES.M)
    public final BluetoothGatt createGattReflective(Object bluetoothGatt, BluetoothDevice device) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // Relies on the first constructor reflection returns: a four-parameter one also gets the
        // LE transport, otherwise three arguments are passed.
        Constructor<?> constructors = BluetoothGatt.class.getDeclaredConstructors()[0];
        constructors.setAccessible(true);
        if (constructors.getParameterTypes().length == 4) {
            return (BluetoothGatt) constructors.newInstance(context, bluetoothGatt, device, BluetoothDevice.TRANSPORT_LE);
        } else {
            return (BluetoothGatt) constructors.newInstance(context, bluetoothGatt, device);
        }
    }

    public final Object getBluetoothGatt(Object bluetoothManager) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (bluetoothManager == null)
            return null;

        return findMethod(bluetoothManager.getClass(), "getBluetoothGatt").invoke(bluetoothManager);
    }

    public final Object getManagerFromAdapter() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
            return null;

        return findMethod(bluetoothAdapter.getClass(), "getBluetoothManager").invoke(bluetoothAdapter);
    }

    public final Method findMethod(Class<?> bluetoothGattClass, String methodName) throws NoSuchMethodException {
        // getDeclaredMethod finds only a no-argument method declared on that exact class, not an
        // inherited one; a miss throws NoSuchMethodException, which connect turns into a fallback.
        Method method = bluetoothGattClass.getDeclaredMethod(methodName);
        method.setAccessible(true);
        return method;
    }

    public final void setAutoConnect(BluetoothGatt gatt, boolean autoConnect) throws IllegalAccessException, NoSuchFieldException {
        // If the private field is absent, NoSuchFieldException is thrown and connect turns it into
        // a fallback.
        Field mAutoConnect = gatt.getClass().getDeclaredField("mAutoConnect");
        mAutoConnect.setAccessible(true);
        mAutoConnect.setBoolean(gatt, autoConnect);
    }
}
