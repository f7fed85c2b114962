/*
 * Plays a beacon to the controller: each instance registers itself by address in a static map, and
 * the Gatt shadow looks up that map on every call from the phone. A test builds a beacon, with
 * normal or dfu, before the controller connects. Connecting binds the instance to the real
 * BluetoothGatt and its callback and locks the beacon again. Every answer except advertise goes
 * through a main-looper Handler, so tests must idle the looper (Host.idle) before they see
 * replies. Writes are logged in two parallel lists, and an optional Responder scripts the beacon's
 * reaction to each one.
 */
package com.zenteren.ibeacon;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.zenteren.ble.GattClientController;
import com.zenteren.ble.GattProfileUUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Test stand-in for a beacon device, played over Robolectric's Bluetooth shadows. It advertises a
 * scan record that the test builds, answers connectGatt, offers the beacon's services and
 * characteristics (each with its client-configuration descriptor), keeps the values that reads
 * return, records every write and notifies. Like a real stack it answers connects, reads and
 * writes after the call returns, on the main looper. A password write (0xAA + password) unlocks
 * the beacon; a locked beacon answers the UUID read with zeros.
 */
public class BeaconStandIn {

	/** What the beacon does when the phone writes to it, for instance notify an answer. */
	public interface Responder {
		/**
		 * Called on the main looper after onCharacteristicWrite, with a copy of the bytes taken
		 * when the write was made.
		 */
		void onWrite(BeaconStandIn beacon, UUID characteristic, byte[] value);
	}

	/**
	 * Keyed by device address; building a second beacon at the same address replaces the first one
	 * for every later lookup.
	 */
	private static final Map<String, BeaconStandIn> BEACONS = new HashMap<String, BeaconStandIn>();

	public final BluetoothDevice device;
	public final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
	/**
	 * Kept in step with written: index i of both lists describes the same write.
	 */
	public final List<UUID> writtenTo = new ArrayList<UUID>();
	public final List<byte[]> written = new ArrayList<byte[]>();
	/**
	 * Compared with the bytes that follow 0xAA in a write to CHAR_DEVICE_PWD.
	 */
	public byte[] password = {0x14, 0x06, 0x11};
	/**
	 * Returned by readRemoteRssi.
	 */
	public int rssi = -40;
	public Responder responder;
	/**
	 * Set by a password write; every new connection resets it to false.
	 */
	private boolean unlocked;
	private BluetoothGatt gatt;
	private BluetoothGattCallback callback;
	/**
	 * Posting to the main looper keeps each answer from running inside the call that caused it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Services keep the order given here, and add's service argument indexes into that order.
	 */
	public BeaconStandIn(String address, String name, UUID... serviceUuids) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		for (UUID uuid : serviceUuids) {
			services.add(new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY));
		}
		BEACONS.put(address, this);
	}

	/** A beacon in normal mode: device information, battery, beacon, temperature and OAD services. */
	public static BeaconStandIn normal(String address, String name) {
		// Resulting service indexes: 0 device info, 1 battery, 2 TARGET_SERVICE, 3 TEPS_SERVICE, 4
		// OAD_SERVICE.
		BeaconStandIn b = new BeaconStandIn(address, name, GattProfileUUID.SERV_DEVINFO_UUID,
				GattProfileUUID.SERV_BATT_UUID, GattClientController.TARGET_SERVICE,
				GattClientController.TEPS_SERVICE, GattClientController.OAD_SERVICE);
		b.add(0, GattProfileUUID.CHAR_FIRMWARE_REV_UUID, "V2.1.0".getBytes());
		b.add(1, GattProfileUUID.CHAR_BATT_LEVEL_UUID, new byte[] {87});
		for (UUID c : new UUID[] {GattClientController.CHAR_UUID1, GattClientController.CHAR_MAJOR1,
				GattClientController.CHAR_MINOR1, GattClientController.CHAR_MPOWER,
				GattClientController.CHAR_DEVICENAME, GattClientController.CHAR_SEND_POWER,
				GattClientController.CHAR_DEVICE_PWD, GattClientController.CHAR_RATE,
				GattClientController.CHAR_RESET, GattClientController.CHAR_COMPANYID,
				GattClientController.CHAR_DEPOLY, GattClientController.CHAR_URL,
				GattClientController.CHAR_UID}) {
			// Each characteristic of TARGET_SERVICE starts with the single byte 0x01.
			b.add(2, c, new byte[] {0x01});
		}
		b.add(3, GattClientController.TEPS_CONTROL_CHAR, new byte[] {0});
		b.add(3, GattClientController.TEPS_DATA_CHAR, new byte[] {0});
		b.add(4, GattClientController.OAD_IDENTIFY_CHAR, new byte[] {0});
		b.add(4, GattClientController.OAD_BLOCK_CHAR, new byte[] {0});
		return b;
	}

	/** A beacon in DFU mode: only the Nordic DFU service. */
	public static BeaconStandIn dfu(String address) {
		BeaconStandIn b = new BeaconStandIn(address, "DfuTarg", GattClientController.DFU_SERVICE);
		b.add(0, GattClientController.DFU_CONTROL_CHAR_UUID, new byte[] {0});
		b.add(0, GattClientController.DFU_PACKET_CHAR_UUID, new byte[] {0});
		return b;
	}

	/**
	 * Every characteristic can be read, written and notified, and each gets a CHAR_CLIENT_CONFIG
	 * descriptor. An index beyond the service list throws IndexOutOfBoundsException.
	 */
	public BluetoothGattCharacteristic add(int service, UUID uuid, byte[] value) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
						| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		c.addDescriptor(new BluetoothGattDescriptor(GattClientController.CHAR_CLIENT_CONFIG,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		c.setValue(value);
		services.get(service).addCharacteristic(c);
		return c;
	}

	/**
	 * Returns the first service's match, or null when no service holds that UUID.
	 */
	public BluetoothGattCharacteristic characteristic(UUID uuid) {
		for (BluetoothGattService s : services) {
			if (s.getCharacteristic(uuid) != null) {
				return s.getCharacteristic(uuid);
			}
		}
		return null;
	}

	/** Every value written to that characteristic, in order. */
	public List<byte[]> writesTo(UUID uuid) {
		List<byte[]> values = new ArrayList<byte[]>();
		// Relies on writtenTo and written having the same length and order.
		for (int i = 0; i < writtenTo.size(); i++) {
			if (writtenTo.get(i).equals(uuid)) {
				values.add(written.get(i));
			}
		}
		return values;
	}

	/** Sends the record to every scan that the phone runs. */
	public void advertise(int rssi, byte[] scanRecord) {
		// Copying the list lets a callback stop the scan, which removes it from the adapter's
		// list, without breaking this loop. Delivery is synchronous, not posted.
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			cb.onLeScan(device, rssi, scanRecord);
		}
	}

	/** A notification from the beacon, after the current call returns. */
	public void notify(final UUID uuid, final byte[] value) {
		// The UUID must belong to one of this beacon's characteristics, and a connection must
		// already have set gatt and callback.
		handler.post(new Runnable() {
			public void run() {
				BluetoothGattCharacteristic c = characteristic(uuid);
				c.setValue(value);
				callback.onCharacteristicChanged(gatt, c);
			}
		});
	}

	/** The phone's side of the link: Robolectric's BluetoothGatt with this beacon behind it. */
	@Implements(BluetoothGatt.class)
	public static class Gatt extends ShadowBluetoothGatt {
		/**
		 * The BluetoothGatt being shadowed; its device address selects the beacon.
		 */
		@RealObject
		BluetoothGatt realGatt;

		private BeaconStandIn beacon() {
			// Null when no beacon was built for the connected address.
			return BEACONS.get(realGatt.getDevice().getAddress());
		}

		@Override
		public void setGattCallback(final BluetoothGattCallback cb) {
			super.setGattCallback(cb);
			final BeaconStandIn b = beacon();
			b.gatt = realGatt;
			b.callback = cb;
			b.unlocked = false;
			// Lets Robolectric's own discoverServices report these services later.
			for (BluetoothGattService s : b.services) {
				addDiscoverableService(s);
			}
			b.handler.post(new Runnable() {
				public void run() {
					cb.onConnectionStateChange(realGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
				}
			});
		}

		@Implementation
		@Override
		protected boolean discoverServices() {
			final BeaconStandIn b = beacon();
			b.handler.post(new Runnable() {
				public void run() {
					// Deferred so that onServicesDiscovered reaches the controller only after
					// discoverServices has returned true.
					Gatt.super.discoverServices();
				}
			});
			return true;
		}

		@Implementation
		@Override
		protected void disconnect() {
			final BeaconStandIn b = beacon();
			b.handler.post(new Runnable() {
				// The only effect is the disconnected callback; the beacon keeps its gatt,
				// callback and lock state.
				public void run() {
					b.callback.onConnectionStateChange(realGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
				}
			});
		}

		@Implementation
		@Override
		protected boolean readRemoteRssi() {
			final BeaconStandIn b = beacon();
			b.handler.post(new Runnable() {
				public void run() {
					b.callback.onReadRemoteRssi(realGatt, b.rssi, BluetoothGatt.GATT_SUCCESS);
				}
			});
			return true;
		}

		@Implementation
		@Override
		protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
			// Nothing is stored; notify delivers changes whether or not notifications were
			// enabled.
			return true;
		}

		@Implementation
		@Override
		protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
			final BeaconStandIn b = beacon();
			b.handler.post(new Runnable() {
				public void run() {
					b.callback.onDescriptorWrite(realGatt, descriptor, BluetoothGatt.GATT_SUCCESS);
				}
			});
			return true;
		}

		@Implementation
		@Override
		protected boolean readCharacteristic(final BluetoothGattCharacteristic c) {
			final BeaconStandIn b = beacon();
			b.handler.post(new Runnable() {
				public void run() {
					// While the beacon is locked, the UUID read returns zeros of the stored
					// value's length.
					if (c.getUuid().equals(GattClientController.CHAR_UUID1) && !b.unlocked) {
						c.setValue(new byte[c.getValue().length]);
					}
					b.callback.onCharacteristicRead(realGatt, c, BluetoothGatt.GATT_SUCCESS);
				}
			});
			return true;
		}

		@Implementation
		@Override
		protected boolean writeCharacteristic(final BluetoothGattCharacteristic c) {
			final BeaconStandIn b = beacon();
			// Cloned at call time, so a later setValue by the controller cannot change the logged
			// write or what the responder sees.
			final byte[] value = c.getValue().clone();
			b.writtenTo.add(c.getUuid());
			b.written.add(value);
			// Only writes starting with 0xAA change the lock. With the default password, {0xAA,
			// 0x14, 0x06, 0x11} unlocks it. An 0xAA write carrying any other bytes locks it again.
			// Other writes leave it unchanged.
			if (c.getUuid().equals(GattClientController.CHAR_DEVICE_PWD) && (value[0] & 0xff) == 0xAA) {
				b.unlocked = Arrays.equals(Arrays.copyOfRange(value, 1, value.length), b.password);
			}
			b.handler.post(new Runnable() {
				public void run() {
					b.callback.onCharacteristicWrite(realGatt, c, BluetoothGatt.GATT_SUCCESS);
					// The responder runs after the write callback, so any notification it posts
					// comes after the controller has seen the write succeed.
					if (b.responder != null) {
						b.responder.onWrite(b, c.getUuid(), value);
					}
				}
			});
			return true;
		}
	}
}
