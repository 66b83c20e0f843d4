/*
 * A RecyclerView adapter that keeps a list of Bluetooth devices in memory and shows each one with
 * its stored name (or its own name) and its address. Row taps go to onDeviceClick. Devices come in
 * through addDevice, which skips repeated addresses. They are only removed all at once, by
 * clearDevices.
 */
package com.garlezo.app

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlezo.app.utils.PermissionHelper

class DeviceAdapter(
    private val preferenceManager: PreferenceManager,
    private val onDeviceClick: (BluetoothDevice) -> Unit
) : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {

    private val devices = mutableListOf<BluetoothDevice>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_device, parent, false)
        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val device = devices[position]

        // Reading device.name needs BLUETOOTH_CONNECT from Android 12, and without it nothing in the row is set.
        if (PermissionHelper.canConnectBle(holder.itemView.context)) {
            // Priorité au nom attribué stocké, puis au nom de l'appareil
            val displayName = preferenceManager.getGarlezoName(device.address) ?: device.name

            holder.deviceName.text = displayName
            // This checks the TextView's text rather than displayName, so a null device name and a
            // blank stored name both end up showing the unknown-name string.
            if (holder.deviceName.text.isNullOrBlank()) {
                holder.deviceName.text = holder.itemView.context.getString(R.string.device_unknown_name)
            }
            holder.deviceAddress.text = device.address

            // The listener is reset on each bind, so a recycled row opens the device it now shows.
            holder.itemView.setOnClickListener {
                onDeviceClick(device)
            }
        }
    }

    override fun getItemCount(): Int = devices.size

    fun addDevice(device: BluetoothDevice) {
        // A linear scan finds duplicates by address. New devices are appended, which is why the
        // inserted position is size minus one.
        if (!devices.any { it.address == device.address }) {
            devices.add(device)
            notifyItemInserted(devices.size - 1)
        }
    }

    fun clearDevices() {
        devices.clear()
        notifyDataSetChanged()
    }

    class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val deviceName: TextView = view.findViewById(R.id.textViewDeviceName)
        val deviceAddress: TextView = view.findViewById(R.id.textViewDeviceAddress)
    }
}
