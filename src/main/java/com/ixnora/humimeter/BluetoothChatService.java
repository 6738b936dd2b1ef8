package com.ixnora.humimeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixnora.ui.R;
import com.ixnora.ui.activity.MoistureMeasurementActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Client side of the Bluetooth serial port connection to the humimeter. The connection is made on
 * one thread and read on another. Everything is reported to the handler with the message codes of
 * MoistureMeasurementActivity: state changes in arg1, read bytes with their count in arg1, written
 * bytes, the device name and toast texts.
 */
public class BluetoothChatService
{
    private static final String TAG = BluetoothChatService.class.getSimpleName();

    /**
     * UUID of the Serial Port Profile
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * States, sent in arg1 of MESSAGE_STATE_CHANGE. There is no listening state (1): the service
     * only connects to a device.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;

    private static final int BUFFER_SIZE = 1024;

    private final Context mContext;
    private final Handler mHandler;
    private final BluetoothAdapter mAdapter;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;

    /**
     * @param context Context for the toast texts
     * @param handler Handler that receives the messages, see MoistureMeasurementActivity
     */
    public BluetoothChatService(Context context, Handler handler)
    {
        mContext = context;
        mHandler = handler;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
    }

    private synchronized void setState(int state)
    {
        mState = state;
        mHandler.obtainMessage(MoistureMeasurementActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Drops any connection or connection attempt, then connects to the device.
     * @param device Remote device
     */
    public synchronized void connect(BluetoothDevice device)
    {
        cancelThreads();
        setState(STATE_CONNECTING);
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
    }

    /**
     * Writes the bytes to the device. Nothing is written while not connected.
     * @param out Bytes to write
     */
    public void write(byte[] out)
    {
        ConnectedThread connectedThread;
        synchronized (this)
        {
            if (mState != STATE_CONNECTED)
            {
                return;
            }
            connectedThread = mConnectedThread;
        }
        connectedThread.write(out);
    }

    /**
     * Ends the connection or connection attempt.
     */
    public synchronized void stop()
    {
        cancelThreads();
        setState(STATE_NONE);
    }

    private void cancelThreads()
    {
        if (mConnectThread != null)
        {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null)
        {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * Starts reading from the connected socket. The device name is sent before the connected
     * state, because the activity builds its title from the name when the state arrives.
     */
    private synchronized void connected(ConnectThread connectThread, BluetoothSocket socket, BluetoothDevice device)
    {
        // A connection whose attempt was stopped or replaced meanwhile is dropped.
        if (mConnectThread != connectThread)
        {
            closeSocket(socket);
            return;
        }
        mConnectThread = null;

        InputStream inStream;
        OutputStream outStream;
        try
        {
            inStream = socket.getInputStream();
            outStream = socket.getOutputStream();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Socket streams not available", e);
            closeSocket(socket);
            sendConnectionFailure();
            return;
        }
        mConnectedThread = new ConnectedThread(socket, inStream, outStream);

        Message msg = mHandler.obtainMessage(MoistureMeasurementActivity.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(MoistureMeasurementActivity.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        setState(STATE_CONNECTED);
        mConnectedThread.start();
    }

    /**
     * A connection attempt failed. Not reported when the attempt was stopped or replaced.
     */
    private synchronized void connectionFailed(ConnectThread connectThread)
    {
        if (mConnectThread != connectThread)
        {
            return;
        }
        mConnectThread = null;
        sendConnectionFailure();
    }

    /**
     * The connection was lost. Not reported when the connection was stopped or replaced.
     */
    private synchronized void connectionLost(ConnectedThread connectedThread)
    {
        if (mConnectedThread != connectedThread)
        {
            return;
        }
        mConnectedThread = null;
        sendConnectionFailure();
    }

    private void sendConnectionFailure()
    {
        Message msg = mHandler.obtainMessage(MoistureMeasurementActivity.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(MoistureMeasurementActivity.TOAST, mContext.getString(R.string.connectionFailure));
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        setState(STATE_NONE);
    }

    private static void closeSocket(BluetoothSocket socket)
    {
        if (socket == null)
        {
            return;
        }
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Socket close failed", e);
        }
    }

    /**
     * Opens an RFCOMM socket to the serial port of the device and connects it.
     */
    private class ConnectThread extends Thread
    {
        private final BluetoothDevice mmDevice;
        private volatile BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device)
        {
            mmDevice = device;
        }

        @Override
        public void run()
        {
            // A running discovery slows the connection down.
            mAdapter.cancelDiscovery();
            try
            {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                // Blocks until connected or failed
                mmSocket.connect();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Connection failed", e);
                closeSocket(mmSocket);
                connectionFailed(this);
                return;
            }
            connected(this, mmSocket, mmDevice);
        }

        void cancel()
        {
            closeSocket(mmSocket);
        }
    }

    /**
     * Reads from the connected socket until it is closed, and writes to it.
     */
    private class ConnectedThread extends Thread
    {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket, InputStream inStream, OutputStream outStream)
        {
            mmSocket = socket;
            mmInStream = inStream;
            mmOutStream = outStream;
        }

        @Override
        public void run()
        {
            byte[] buffer = new byte[BUFFER_SIZE];
            try
            {
                int bytes;
                while ((bytes = mmInStream.read(buffer)) >= 0)
                {
                    // The handler reads the bytes later on its own thread, so it gets a copy and
                    // the buffer can be reused.
                    mHandler.obtainMessage(MoistureMeasurementActivity.MESSAGE_READ, bytes, -1,
                            Arrays.copyOf(buffer, bytes)).sendToTarget();
                }
            }
            catch (IOException e)
            {
                Log.d(TAG, "Connection ended: " + e.getMessage());
            }
            connectionLost(this);
        }

        void write(byte[] buffer)
        {
            try
            {
                mmOutStream.write(buffer);
                mmOutStream.flush();
                mHandler.obtainMessage(MoistureMeasurementActivity.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Write failed", e);
            }
        }

        void cancel()
        {
            closeSocket(mmSocket);
        }
    }
}
