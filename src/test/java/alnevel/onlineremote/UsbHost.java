package alnevel.onlineremote;

import android.app.PendingIntent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Android's USB side for the tests: permission requests kept for the host to answer, connections and their line settings. */
final class UsbHost {
	static final int PACKET_SIZE = 64;

	/** A CDC ACM serial device: one interface with a bulk in and a bulk out endpoint. */
	static UsbDevice device(String name) {
		UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		data.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
		configuration.setInterfaces(new Parcelable[] { data });
		return new UsbDevice.Builder(name, 0x10C4, 0x800A, UsbConstants.USB_CLASS_COMM, 0, 0, "maker", "reader", "1.0",
				new UsbConfiguration[] { configuration }, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
	}

	@Implements(UsbManager.class)
	public static class Manager extends ShadowUsbManager {
		static final List<Object[]> requests = new CopyOnWriteArrayList<Object[]>();

		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent intent) {
			requests.add(new Object[] { device, intent });
		}
	}

	@Implements(UsbDeviceConnection.class)
	public static class Connection extends ShadowUsbDeviceConnection {
		static final List<UsbDeviceConnection> opened = new CopyOnWriteArrayList<UsbDeviceConnection>();
		static final Set<UsbDeviceConnection> unplugged = ConcurrentHashMap.newKeySet();
		static final Map<UsbDeviceConnection, byte[]> lineCodings = new ConcurrentHashMap<UsbDeviceConnection, byte[]>();

		@RealObject
		private UsbDeviceConnection real;

		@Implementation
		@Override
		protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
			opened.add(real);
			return super.claimInterface(usbInterface, force);
		}

		@Implementation
		@Override
		protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
			if (unplugged.contains(real)) {
				return -1;
			}
			if (request == 0x20) {
				lineCodings.put(real, Arrays.copyOf(buffer, length));
			}
			return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
		}
	}

	static void reset() {
		Manager.requests.clear();
		Connection.opened.clear();
		Connection.unplugged.clear();
		Connection.lineCodings.clear();
	}
}
