// Stand-in for the host NMS's plug-in API: only the members that the plug-in and the example call.
package com.veraxsystems.eNetworkManagementSystem.core.dto;

public class IPDeviceDTO {
    private DeviceDTO nmsDevice;

    public DeviceDTO getNmsDevice() {
        return nmsDevice;
    }

    public void setNmsDevice(DeviceDTO nmsDevice) {
        this.nmsDevice = nmsDevice;
    }
}
