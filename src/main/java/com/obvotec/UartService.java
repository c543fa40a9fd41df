/*
 * Android bound service that owns one GATT connection to the band's UART-style service: writes go
 * to the RX characteristic and the band's notifications arrive on TX. Callers bind through
 * LocalBinder, call initialize, then connect. The connection callback starts service discovery,
 * and enableTXNotification must be called after discovery before any notification arrives.
 * Connection events and write completions are re-sent as local broadcasts carrying the device
 * address or the written bytes. Each TX notification is first routed to one of MainActivity's
 * message handlers by command group and then broadcast as raw bytes.
 */
package com.obvotec;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

// 手环的蓝牙串口服务（Nordic UART）
public class UartService extends Service
{
	/**
	 * Actions of the local broadcasts. Each puts its payload under EXTRA_DATA, as a String for all
	 * of them except ACTION_DATA_AVAILABLE, which carries the byte array.
	 */
	public final static String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
	public final static String DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";
	public final static String ACTION_DATA_WRITE = "com.nordicsemi.nrfUART.ACTION_DATA_WRITE";
	public final static String ACTION_DESCRIPTOR_WRITE = "com.nordicsemi.nrfUART.ACTION_DESCRIPTOR_WRITE";
	public final static String EXTRA_DATA = "com.nordicsemi.nrfUART.EXTRA_DATA";

	public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	/**
	 * The standard client characteristic configuration descriptor, written to switch the band's
	 * notifications on.
	 */
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder
	{
		UartService getService()
		{
			return UartService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	private void broadcastUpdate(String action, String extra)
	{
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, extra);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				broadcastUpdate(ACTION_GATT_CONNECTED, gatt.getDevice().getAddress());
				// Discovery must finish before getUartCharacteristic can find RX and TX. Its
				// result arrives later in onServicesDiscovered.
				gatt.discoverServices();
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				broadcastUpdate(ACTION_GATT_DISCONNECTED, gatt.getDevice().getAddress());
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			// A failed discovery sends no broadcast at all.
			if (status == BluetoothGatt.GATT_SUCCESS)
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice().getAddress());
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			broadcastUpdate(ACTION_DATA_WRITE, Arrays.toString(characteristic.getValue()));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			broadcastUpdate(ACTION_DESCRIPTOR_WRITE, Arrays.toString(descriptor.getValue()));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			if (!TX_CHAR_UUID.equals(characteristic.getUuid()))
				return;
			// The handlers and the broadcast get their own array rather than the characteristic's
			// value, which later notifications set again.
			byte[] data = characteristic.getValue().clone();

			// 按命令字的高4位交给对应的消息处理者，在回调自己的线程上处理
			switch ((data[1] >> 4) & 0x0f)
			{
				case 0x0:
				case 0x1:
					MainActivity.g_setuphandler.handleMessage(data);
					break;
				case 0x2:
					MainActivity.g_secutitymessagehandler.handleMessage(data);
					break;
				case 0x3:
					MainActivity.g_sportmessagehandler.handleMessage(data);
					break;
				case 0x4:
					MainActivity.g_healthmessagehandler.handleMessage(data);
					break;
			}

			Intent intent = new Intent(ACTION_DATA_AVAILABLE);
			intent.putExtra(EXTRA_DATA, data);
			LocalBroadcastManager.getInstance(UartService.this).sendBroadcast(intent);
		}
	};

	public boolean initialize()
	{
		BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		if (manager == null)
			return false;
		mBluetoothAdapter = manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	public boolean connect(String address)
	{
		if (mBluetoothAdapter == null || address == null)
			return false;
		// 重连时先关闭上一个GATT客户端，否则客户端名额会用尽
		if (mBluetoothGatt != null)
			mBluetoothGatt.close();
		// With autoConnect false, a direct connection is attempted. Its outcome comes through
		// mGattCallback; a non-null return only means the client was created.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public void disconnect()
	{
		if (mBluetoothGatt != null)
			mBluetoothGatt.disconnect();
	}

	public List<BluetoothGattService> getSupportedGattServices()
	{
		if (mBluetoothGatt == null)
			return null;
		return mBluetoothGatt.getServices();
	}

	private BluetoothGattCharacteristic getUartCharacteristic(UUID uuid)
	{
		// Null while not connected or before discovery has found the service. The missing
		// characteristic is reported as DEVICE_DOES_NOT_SUPPORT_UART with the UUID that was looked
		// for.
		BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(RX_SERVICE_UUID);
		BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);
		if (characteristic == null)
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART, uuid.toString());
		return characteristic;
	}

	public void enableTXNotification()
	{
		BluetoothGattCharacteristic tx = getUartCharacteristic(TX_CHAR_UUID);
		if (tx == null)
			return;
		// Both steps are needed. setCharacteristicNotification only enables delivery on the phone,
		// and the band sends notifications once its CCCD holds the enable value.
		mBluetoothGatt.setCharacteristicNotification(tx, true);
		BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	// 写操作一次一个：各线程都会发送命令；上一个写操作未完成时GATT拒绝写入，最多等1秒再写
	public synchronized void writeRXCharacteristic(byte[] value)
	{
		BluetoothGattCharacteristic rx = getUartCharacteristic(RX_CHAR_UUID);
		if (rx == null)
			return;
		rx.setValue(value);
		// After 50 refusals the value is dropped with no error to the caller. An interrupt also
		// stops the retries and keeps the thread's interrupt flag set.
		for (int i = 0; !mBluetoothGatt.writeCharacteristic(rx) && i < 50; i++)
		{
			try
			{
				Thread.sleep(20);
			} catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
