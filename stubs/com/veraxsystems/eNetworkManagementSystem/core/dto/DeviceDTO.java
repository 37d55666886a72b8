// Stand-in for the host NMS's plug-in API: only the members that the plug-in and the example call.
package com.veraxsystems.eNetworkManagementSystem.core.dto;

public class DeviceDTO {
    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
