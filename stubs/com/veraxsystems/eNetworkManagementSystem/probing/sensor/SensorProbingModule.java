// Stand-in for the host NMS's plug-in API: only the members that the plug-in and the example call.
package com.veraxsystems.eNetworkManagementSystem.probing.sensor;

import com.veraxsystems.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.exception.TimeoutException;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialType;

import java.util.Map;

public interface SensorProbingModule {
    Float probe(DeviceDTO device, Long parentMoId, Map<String, Object> params, Integer timeout,
                boolean discoveryLauncher, boolean acquireSingleSample) throws TimeoutException;

    Map<String, Object> getParams(Long managedObjectId, Map<String, Object> queryContext);

    CredentialType getCredentialType();
}
