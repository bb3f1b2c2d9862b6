/*
 * Stand-in for the USB serial library that no registry here serves: a small working replacement
 * with only the members that the app calls. It drives a CDC ACM device through Android's USB host
 * API: one port on the first interface that has a bulk in and a bulk out endpoint, the line
 * settings sent as SET_LINE_CODING. Reads queue a UsbRequest of one packet and wait for it, writes
 * are bulk transfers.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int SET_LINE_CODING = 0x20;
    private static final int GET_STATUS = 0x00;

    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<UsbSerialPort>();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        for (int i = 0; i < device.getInterfaceCount() && ports.isEmpty(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in != null && out != null) {
                ports.add(new CdcAcmSerialPort(usbInterface, in, out));
            }
        }
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    private class CdcAcmSerialPort implements UsbSerialPort {
        private final UsbInterface dataInterface;
        private final UsbEndpoint readEndpoint;
        private final UsbEndpoint writeEndpoint;
        private UsbDeviceConnection connection;
        private UsbRequest readRequest;

        CdcAcmSerialPort(UsbInterface dataInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
            this.dataInterface = dataInterface;
            this.readEndpoint = readEndpoint;
            this.writeEndpoint = writeEndpoint;
        }

        @Override
        public void open(UsbDeviceConnection aConnection) throws IOException {
            if (connection != null) {
                throw new IOException("Already open");
            }
            if (!aConnection.claimInterface(dataInterface, true)) {
                throw new IOException("Could not claim interface " + dataInterface.getId());
            }
            UsbRequest request = new UsbRequest();
            if (!request.initialize(aConnection, readEndpoint)) {
                aConnection.releaseInterface(dataInterface);
                throw new IOException("Could not set up the read request");
            }
            connection = aConnection;
            readRequest = request;
        }

        @Override
        public void close() throws IOException {
            if (connection == null) {
                throw new IOException("Already closed");
            }
            readRequest.close();
            connection.releaseInterface(dataInterface);
            connection.close();
            readRequest = null;
            connection = null;
        }

        @Override
        public boolean isOpen() {
            return connection != null;
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            UsbRequest request = readRequest;
            UsbDeviceConnection usbConnection = connection;
            if (usbConnection == null) {
                throw new IOException("Port is closed");
            }
            ByteBuffer buffer = ByteBuffer.allocate(Math.min(dest.length, readEndpoint.getMaxPacketSize()));
            if (!request.queue(buffer)) {
                throw new IOException("Read request failed");
            }
            UsbRequest done;
            try {
                done = usbConnection.requestWait(timeoutMillis);
            }
            catch (TimeoutException e) {
                request.cancel();
                return 0;
            }
            if (done != request) {
                throw new IOException("Read request failed");
            }
            int length = buffer.position();
            buffer.flip();
            buffer.get(dest, 0, length);
            return length;
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            if (connection == null) {
                throw new IOException("Port is closed");
            }
            int offset = 0;
            while (offset < src.length) {
                int length = Math.min(src.length - offset, writeEndpoint.getMaxPacketSize());
                int written = connection.bulkTransfer(writeEndpoint, src, offset, length, timeoutMillis);
                if (written <= 0) {
                    throw new IOException("Write failed after " + offset + " of " + src.length + " bytes");
                }
                offset += written;
            }
            return offset;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // CDC line coding: dwDTERate, bCharFormat (0 = 1, 1 = 1.5, 2 = 2 stop bits), bParityType,
            // bDataBits.
            byte[] lineCoding = new byte[] { (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits };
            controlOut(SET_LINE_CODING, lineCoding);
        }

        @Override
        public boolean getCD() throws IOException {
            // CDC ACM tells carrier detect only in SERIAL_STATE notifications, which this port does
            // not read: the request only proves that the device still answers.
            byte[] status = new byte[2];
            if (connection == null || connection.controlTransfer(UsbConstants.USB_DIR_IN | 0x01, GET_STATUS, 0,
                    dataInterface.getId(), status, status.length, 1000) < 0) {
                throw new IOException("Device does not answer");
            }
            return false;
        }

        private void controlOut(int request, byte[] data) throws IOException {
            if (connection == null) {
                throw new IOException("Port is closed");
            }
            int result = connection.controlTransfer(USB_RT_ACM, request, 0, dataInterface.getId(), data, data.length, 5000);
            if (result < 0) {
                throw new IOException("Control request " + request + " failed");
            }
        }
    }
}
