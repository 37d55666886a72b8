// Stand-in for the host NMS's plug-in API: only the members that the plug-in and the example call.
package com.veraxsystems.eNetworkManagementSystem.probing.counter;

import com.veraxsystems.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialType;

import java.util.Map;

public interface CounterProbingModule {
    String probeStatistics(DeviceDTO device, Long managedObjectId, Map<String, Object> params, Integer timeout)
            throws Throwable;

    String[] probeStatisticsGroup(DeviceDTO device, Long managedObjectId, Map<String, Object> params, Integer timeout)
            throws Throwable;

    Map<String, Object> getParams(Long managedObjectId, Map<String, Object> queryContext);

    CredentialType getCredentialType();
}
