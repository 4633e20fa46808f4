/*
 * Holds the Bluetooth devices found during setup as the adapter's list, one entry per address,
 * kept sorted strongest signal first. Sightings come in through add(BluetoothDevice, String,
 * String, short), which fills a missing device, name or address from the other values and drops
 * any entry still lacking a name or address. Two address-keyed maps sit beside the adapter's own
 * list: one keeps the signal strength recorded per address, the other the BtDevice entry.
 * clearCache empties all three together, and a tapped row can be kept as the selected device.
 */
package com.torsazo.wear.companion.setup;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torsazo.companion.R;

import java.util.Comparator;
import java.util.Map;

public class BluetoothDeviceAdapter extends ArrayAdapter<BluetoothDeviceAdapter.BtDevice> {
    /**
     * A fake RSSI value which indicate that we have no idea what the real RSSI strength is.
     */
    public static short UNKNOWN_RSSI = Short.MAX_VALUE;
    /**
     * Map between Bluetooth addresses and their corresponding signal strength.
     */
    private final Map<String, Short> mSeenBtAddrs = new ArrayMap<>();
    /**
     * Address-to-entry map kept in step with the adapter list and mSeenBtAddrs, so a repeat
     * sighting updates the existing entry instead of adding a second row.
     */
    private final Map<String, BtDevice> mDevices;
    private BtDevice mSelectedDevice;

    public BluetoothDeviceAdapter(Context context) {
        super(context, 0);
        mDevices = new ArrayMap<String, BtDevice>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView =
                    LayoutInflater.from(getContext())
                            .inflate(R.layout.list_item_bt_device, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(getItem(position).name);
        return convertView;
    }

    /**
     * Needs either a device or a non-empty address; with only an address, the device is looked up
     * from the default adapter. Synchronized, so the map lookups and the list update below happen
     * as one step per call.
     */
    public synchronized void add(BluetoothDevice bluetoothDevice, String name, String address,
            short rssi) {
        if (null == bluetoothDevice && TextUtils.isEmpty(address)) {
            return;
        }

        if (null == bluetoothDevice) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothDevice = adapter.getRemoteDevice(address);
        }
        if (TextUtils.isEmpty(name)) {
            name = bluetoothDevice.getName();
        }
        if (TextUtils.isEmpty(address)) {
            address = bluetoothDevice.getAddress();
        }


        // The name can still be empty when the remote device reports none; such a device is never
        // listed.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(address)) {
            return;
        }

        // A device is listed once per address, and a later sighting changes its strength only when
        // the stored value is UNKNOWN_RSSI and the new one is real. E.g. stored UNKNOWN_RSSI then
        // -60 becomes -60, but stored -60 then -45 stays -60.
        Short oldRssi = mSeenBtAddrs.get(address);
        BtDevice device = mDevices.get(address);
        // Only add the device to the list if it is newer or our current
        // record does not have a real RSSI.
        if ((oldRssi == null) || (oldRssi == UNKNOWN_RSSI && rssi != UNKNOWN_RSSI)) {
            mSeenBtAddrs.put(address, rssi);
            if (device != null) {
                device.rssi = rssi;
            } else {
                device = new BtDevice(name, address, rssi, bluetoothDevice);
                add(device);
                mDevices.put(address, device);
            }
            // The rssi of an existing entry may have changed in place, so the whole list is sorted
            // again to keep the strongest first.
            sort(BtDevice.RSSI_COMPARATOR);
        }
    }

    public void setSelectedDevice(int position) {
        mSelectedDevice = getItem(position);
        notifyDataSetChanged();
    }

    public BluetoothDevice getSelectedDevice() {
        return (mSelectedDevice != null) ? mSelectedDevice.device : null;
    }

    /**
     * Empties the adapter list and both maps together, so a device seen before is added afresh on
     * its next sighting.
     */
    public void clearCache() {
        clear();
        mDevices.clear();
        mSeenBtAddrs.clear();
    }

    static final class ViewHolder {
        TextView name;

        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.name);
        }
    }

    /**
     * A bluetooth device representation for the adapter.
     */
    static final class BtDevice {
        /**
         * Sorts by descending rssi: comparing -40 with -70 gives -70 - (-40) = -30, so -40 comes
         * first. UNKNOWN_RSSI, the largest short, sorts ahead of every real reading, and a
         * difference of two shorts cannot overflow an int.
         */
        public static final Comparator<BtDevice> RSSI_COMPARATOR =
                new Comparator<BtDevice>() {
                    @Override
                    public int compare(BtDevice lhs, BtDevice rhs) {
                        return rhs.rssi - lhs.rssi;
                    }
                };
        final String name;
        final String addr;
        final BluetoothDevice device;
        short rssi;
        /**
         * Stays 0 when the device reports no Bluetooth class; 0 is outside all three ranges below,
         * so getIconRes picks the generic icon.
         */
        int majorClass;

        BtDevice(String name, String addr, short rssi, BluetoothDevice device) {
            this.name = name;
            this.addr = addr;
            this.rssi = rssi;
            this.device = device;
            if (device.getBluetoothClass() != null) {
                majorClass = device.getBluetoothClass().getMajorDeviceClass();
            }
        }

        /**
         * Inclusive range check on the raw value; e.g. 1800 gives true and 1813 gives false.
         */
        public static boolean isWatchDevice(int majorClass) {
            return majorClass >= 1792 && majorClass <= 1812;
        }

        public static boolean isPhoneDevice(int majorClass) {
            return majorClass >= 512 && majorClass <= 532;
        }

        public static boolean isComputerDevice(int majorClass) {
            return majorClass >= 256 && majorClass <= 280;
        }

        /**
         * Tries the watch, phone and computer ranges in turn; the ranges do not overlap, and
         * anything outside them gets the generic radar icon.
         */
        public int getIconRes() {
            if (isWatchDevice(majorClass)) {
                return R.drawable.ic_radar_watch;
            } else if (isPhoneDevice(majorClass)) {
                return R.drawable.ic_radar_phone;
            }else if (isComputerDevice(majorClass)) {
                return R.drawable.ic_radar_pc;
            } else {
                return R.drawable.ic_radar_other;
            }
        }

        @Override
        public String toString() {
            return String.format(
                    "device=[%s] addr=[%s] name=[%s] rssi=%s", device, addr, name, rssi);
        }

        /**
         * Matches on name only, so two devices sharing a name both count as checked; a null name
         * or a null selection gives false.
         */
        public boolean isChecked(BtDevice selectedDevice) {
            return name != null && selectedDevice != null && name.equals(selectedDevice.name);
        }
    }


}
