// Stand-in for the host NMS's plug-in API: only the members that the plug-in and the example call.
package com.veraxsystems.eNetworkManagementSystem.core.discovery;

import com.veraxsystems.eNetworkManagementSystem.core.discovery2.dto.CredentialLessDiscoveredResponseDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.IPDeviceDTO;

import java.util.Collection;

public interface ICredentialLessDiscover {
    Collection<CredentialLessDiscoveredResponseDTO> credentialLessDiscover(IPDeviceDTO host);
}
