// Stand-in for the health wristband, a device that these machines lack. It lives on Robolectric's Bluetooth
// shadows: it answers the app's LE scan with its address, accepts the GATT connection, offers the Nordic UART
// service and answers each packet that the app writes as ../shared/PROTOCOL.md says, on its own thread after a
// short delay, as over the air. Its address, login number, live readings and history come from its caller;
// what it receives (time, alarm, user data, name glyphs, callers' numbers) is kept for a run to show.
package com.obvotec;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Band {
	public final String address;
	private final String loginNumber;

	// live readings: today's total steps, beats per minute, tenths of a degree
	public volatile int steps, rate, temp;

	// history records (see record()), each list sent in pages of 4 up to an empty record
	public final List<Integer> sportHistory = new ArrayList<>();
	public final List<Integer> rateHistory = new ArrayList<>();
	public final List<Integer> tempHistory = new ArrayList<>();
	public final List<Integer> sleepHistory = new ArrayList<>();
	private final int[] sent = new int[4];

	// what the app has set on the band
	public volatile byte[] time, alarm, user;
	public final List<byte[]> glyphs = Collections.synchronizedList(new ArrayList<>());
	public final List<String> callers = Collections.synchronizedList(new ArrayList<>());

	private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "band");
		t.setDaemon(true);
		return t;
	});
	private volatile boolean sportOn, rateOn, tempOn;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic tx;

	public Band(String address, String loginNumber) {
		this.address = address;
		this.loginNumber = loginNumber;
	}

	// year (full), month, day, hour and a 12-bit value packed as the band keeps its history
	public static int record(int year, int month, int day, int hour, int value) {
		return (year - 2016) << 28 | month << 24 | day << 19 | hour << 14 | value;
	}

	// puts the band in range: it advertises to each LE scan and accepts a GATT connection
	public void inRange() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setGattConnectionInterceptor(this::connected);
		air.scheduleWithFixedDelay(() -> {
			for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
				scan.onLeScan(device, -50, new byte[0]);
		}, 0, 100, TimeUnit.MILLISECONDS);
		air.scheduleWithFixedDelay(this::stream, 300, 300, TimeUnit.MILLISECONDS);
	}

	private void connected(BluetoothGatt newGatt) {
		gatt = newGatt;
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService uart = new BluetoothGattService(UartService.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		uart.addCharacteristic(rx);
		uart.addCharacteristic(tx);
		shadow.addDiscoverableService(uart);
		shadow.allowCharacteristicNotification(tx);
		app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				app.onDescriptorWrite(g, descriptor, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				byte[] packet = c.getValue().clone();
				app.onCharacteristicWrite(g, c, status);
				air.schedule(() -> answer(packet), 100, TimeUnit.MILLISECONDS);
			}
		});
		air.schedule(() -> shadow.notifyConnection(address), 50, TimeUnit.MILLISECONDS);
	}

	private void notifyApp(int header, int cmd, byte... payload) {
		byte[] packet = new byte[20];
		packet[0] = (byte) header;
		packet[1] = (byte) cmd;
		System.arraycopy(payload, 0, packet, 4, payload.length);
		tx.setValue(packet);
		// Calls the app's callback directly, whether or not the app turned notifications on,
		// unlike Android, which delivers a notification only for a characteristic enabled with
		// setCharacteristicNotification.
		app.onCharacteristicChanged(gatt, tx, packet);
	}

	private void stream() {
		if (sportOn)
			notifyApp(MessageHandler.getDataHeader(1), 0x37, (byte) steps, (byte) (steps >> 8), (byte) (steps >> 16), (byte) (steps >> 24));
		if (rateOn)
			notifyApp(MessageHandler.getDataHeader(1), 0x47, (byte) rate);
		if (tempOn)
			notifyApp(MessageHandler.getDataHeader(1), 0x48, (byte) temp, (byte) (temp >> 8));
	}

	// sends the next page of 4 records; true once the page holds the empty record that ends the history
	private boolean page(int header, int cmd, List<Integer> records, int which) {
		byte[] payload = new byte[16];
		int i = 0;
		for (; i < 4 && sent[which] < records.size(); i++, sent[which]++) {
			int r = records.get(sent[which]);
			payload[i * 4] = (byte) (r >> 24);
			payload[i * 4 + 1] = (byte) (r >> 16);
			payload[i * 4 + 2] = (byte) (r >> 8);
			payload[i * 4 + 3] = (byte) r;
		}
		notifyApp(header, cmd, payload);
		return i < 4;
	}

	private void answer(byte[] packet) {
		int cmd = packet[1] & 0xff;
		byte result = 0;
		switch (cmd) {
			case 0x01:
				time = Arrays.copyOfRange(packet, 4, 8);
				break;
			case 0x02:
				alarm = Arrays.copyOfRange(packet, 4, 9);
				break;
			case 0x05:
				user = Arrays.copyOfRange(packet, 4, 8);
				break;
			case 0x0A: case 0x0B: case 0x0C: case 0x0D: case 0x0E: case 0x0F:
				glyphs.add(Arrays.copyOfRange(packet, 4, 20));
				break;
			case 0x14:
				callers.add(new String(packet, 4, 16).trim());
				return;
			case 0x23:
				result = (byte) (loginNumber.equals(new String(packet, 4, 16).trim()) ? 0 : 1);
				break;
			case 0x33:
				sportOn = packet[4] == 1;
				break;
			case 0x41:
				rateOn = packet[4] == 1;
				break;
			case 0x44:
				tempOn = packet[4] == 1;
				break;
			case 0x35:
				// the sleep history follows the sport history's end, unasked
				if (page(packet[0], cmd, sportHistory, 0))
					while (!page(MessageHandler.getDataHeader(1), 0x36, sleepHistory, 1))
						;
				return;
			case 0x43:
				page(packet[0], cmd, rateHistory, 2);
				return;
			case 0x46:
				page(packet[0], cmd, tempHistory, 3);
				return;
			default:
				return;
		}
		notifyApp(packet[0], cmd, result);
	}
}
