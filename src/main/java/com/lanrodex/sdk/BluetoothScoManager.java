/*
 * Starts and stops Bluetooth SCO audio on devices below Android 12 (S) by polling AudioManager
 * flags and the headset profile proxy. The constructor asks for the HEADSET proxy, which arrives
 * later through the service listener. Until then, and after a disconnect, every device check
 * reports no SCO device. Start and stop each block the calling thread for up to four timed
 * retries, and on S and later both return at once without touching audio.
 */
package com.lanrodex.sdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.util.List;

class BluetoothScoManager {
    /**
     * The shown startBluetoothSco returns only STARTED or FAILED_TO_START.
     */
    enum State {
        STARTING,
        FAILED_TO_START,
        STARTED,
        STOPPED
    }

    private static final String TAG = "Lanrodex BTScoManager";

    private Context mContext = null;
    /**
     * Stays null until onServiceConnected delivers the proxy and becomes null again on disconnect.
     * Each SCO check treats null as no connected device.
     */
    private BluetoothHeadset mBluetoothHeadset = null;
    private BluetoothProfile.ServiceListener mProfileListener = null;
    private BluetoothAdapter mBluetoothAdapter = null;

    BluetoothScoManager(Context context) {
        mContext = context;
        initializeBluetoothServiceListener();
    }

    private void initializeBluetoothServiceListener() {
        mProfileListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEADSET) {
                    Log.i(TAG, "Bluetooth service connected.");
                    mBluetoothHeadset = (BluetoothHeadset) proxy;
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.HEADSET) {
                    mBluetoothHeadset = null;
                    Log.i(TAG, "Bluetooth service disconnected.");
                }
            }
        };
        // On a device without Bluetooth the default adapter is null, no proxy is requested, and
        // the headset field stays null for good.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
        }
    }

    /**
     * Both conditions must hold: AudioManager's SCO flag and at least one headset device with its
     * audio link up.
     */
    public boolean isBluetoothSCOAudioConnected() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        boolean isBluetoothScoOn = audioManager.isBluetoothScoOn();
        return isBluetoothScoOn && isAnyBluetoothDeviceConnectedToSco();
    }

    public boolean isAnyBluetoothDeviceConnectedToSco() {
        if (mBluetoothHeadset == null || mContext == null)
            return false;

        try {
            // Without the permission for this API level the device loop is skipped and false is
            // returned. Any exception from the proxy calls is logged and also yields false.
            if (mContext.checkCallingOrSelfPermission(getBluetoothPermissionString()) == PackageManager.PERMISSION_GRANTED) {
                List<BluetoothDevice> deviceList = mBluetoothHeadset.getConnectedDevices();
                for (BluetoothDevice dev : deviceList) {
                    boolean scoAudioConnected = mBluetoothHeadset.isAudioConnected(dev);
                    if (dev != null && scoAudioConnected) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getConnectedDevices and isAudioConnected need BLUETOOTH_CONNECT permissions", e);
        }

        return false;
    }

    private String getBluetoothPermissionString() {
        // BLUETOOTH_CONNECT exists from S on. Earlier levels use the legacy BLUETOOTH permission.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return Manifest.permission.BLUETOOTH_CONNECT;
        }

        return Manifest.permission.BLUETOOTH;
    }

    public State startBluetoothSco() {
        // On S and later nothing is attempted and callers always get FAILED_TO_START.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return State.FAILED_TO_START;
        }

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // Checked before any attempt, so platforms without off-call SCO support fail without the
        // retry delay.
        if (!audioManager.isBluetoothScoAvailableOffCall()) {
            Log.e(TAG, "The platform does not support use of Bluetooth Sco");
            return State.FAILED_TO_START;
        }

        Log.i(TAG, "Starting Bluetooth SCO.");

        // The do-while with attempts <= 3 runs four times: attempts 1 to 4, and the loop exits
        // after attempt 4. With a 1000 ms wait each time, a failed start blocks for about 4 s.
        int attempts = 0;
        do {
            attempts++;
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);

            try {
                // The wait gives the SCO link time to come up before it is checked. An interrupt
                // only cuts the wait short and the check still runs.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, "Failed to sleep the thread in handleBluetoothConnectionChange.", e);
            }

            if (isBluetoothSCOAudioConnected()) {
                Log.i(TAG, "Bluetooth SCO started.");
                return State.STARTED;
            }

        } while (attempts <= 3);

        Log.e(TAG, "Bluetooth SCO failed to start.");
        return State.FAILED_TO_START;
    }

    public void stopBluetoothSco() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return;
        }

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // As in start, four attempts run, here 300 ms apart, so a failed stop blocks for about 1.2
        // s. Success needs the SCO flag off and no headset device with audio connected. Failure is
        // only logged because the method returns nothing.
        int attempts = 0;
        do {
            attempts++;
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Log.e(TAG, "Failed to sleep the thread in handleBluetoothConnectionChange.", e);
            }

            if (!audioManager.isBluetoothScoOn() && !isAnyBluetoothDeviceConnectedToSco()) {
                Log.i(TAG, "Bluetooth SCO stopped.");
                return;
            }
        } while (attempts <= 3);

        Log.e(TAG, "Bluetooth SCO failed to stop.");
    }
}
