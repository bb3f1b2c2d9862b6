/*
 * Stand-in for the USB serial library that no registry here serves: a small working replacement
 * with only the members that the app calls. Every attached device with a bulk in and a bulk out
 * endpoint is taken as a CDC ACM serial device.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT_PROBER = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT_PROBER;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<UsbSerialDriver>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // The library picks among several driver kinds; this stub always builds a CDC ACM
            // driver.
            CdcAcmSerialDriver driver = new CdcAcmSerialDriver(device);
            if (!driver.getPorts().isEmpty()) {
                drivers.add(driver);
            }
        }
        return drivers;
    }
}
