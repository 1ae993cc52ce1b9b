/*
 * When a Bluetooth device finishes bonding and reports the wrist-watch device class, stores a
 * wear-paired flag together with two compose-screen flags for the found-wear mark and the wear
 * tips dialog. Once the paired flag is true, later bonds are ignored, so the flags are written at
 * most once unless that flag is cleared elsewhere.
 */
package com.prinono.callfree.modules.receiver;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import call.free.international.phone.callfree.tools.AppPrefs;

public class WearPairStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Only BOND_BONDED is handled; the bonding and unbonded states fall to the empty
            // default.
            switch (device.getBondState()) {
                default:
                    break;
                case BluetoothDevice.BOND_BONDED: {
                    SharedPreferences preferences = AppPrefs.getInstance().getPrefs();
                    boolean wearPaired = preferences.getBoolean("pref_android_wear_pair", false);
                    if (!wearPaired) {
                        // The Bluetooth class can be null, so it is checked before its device
                        // class is read. A device that is not a watch leaves all preferences
                        // unchanged.
                        if (device.getBluetoothClass() != null && device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.WEARABLE_WRIST_WATCH) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("compose_btm_respo_found_wear_red", true);
                            editor.putBoolean("compose_btm_respo_wear_tips_dialog", true);
                            editor.putBoolean("pref_android_wear_pair", true);
                            // commit writes all three flags together and synchronously, before
                            // onReceive returns.
                            editor.commit();
                        }
                    }
                    break;
                }
            }
        }
    }
}
