/*
 * Stand-in for the printer maker's Android SDK (com.android.print.sdk), which no registry serves:
 * only the members this app calls, written for it. It talks to the printer over Android's
 * Bluetooth: an RFCOMM socket with the serial port profile's UUID, the bytes written to it, and
 * the codes PrintfManager's handler reads sent to the Handler.
 */
package com.android.print.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class PrinterInstance {
    public static final int CONNECTED = 101;
    public static final int CONNECTION_FAILED = 102;
    public static final int CONNECTION_LOST = 103;

    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final Handler handler;
    private BluetoothSocket socket;
    private OutputStream outputStream;

    public PrinterInstance(Context context, BluetoothDevice device, Handler handler) {
        this.device = device;
        this.handler = handler;
    }

    public void openConnection() {
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            socket.connect();
            outputStream = socket.getOutputStream();
            handler.sendEmptyMessage(CONNECTED);
        } catch (IOException | SecurityException e) {
            closeConnection();
            handler.sendEmptyMessage(CONNECTION_FAILED);
        }
    }

    public void closeConnection() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // The socket is dropped either way.
        }
        socket = null;
        outputStream = null;
    }

    /**
     * A write that fails means the printer is gone: the connection is closed and reported lost.
     */
    public void write(byte[] data) {
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.write(data);
            outputStream.flush();
        } catch (IOException e) {
            closeConnection();
            handler.sendEmptyMessage(CONNECTION_LOST);
        }
    }
}
