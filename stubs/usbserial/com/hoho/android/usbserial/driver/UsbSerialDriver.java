/*
 * Stand-in for the USB serial library that no registry here serves: a small working replacement
 * with only the members that the app calls. A driver is one USB device and its serial ports.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
