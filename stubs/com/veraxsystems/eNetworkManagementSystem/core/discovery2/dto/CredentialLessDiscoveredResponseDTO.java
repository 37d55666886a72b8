// Stand-in for the host NMS's plug-in API: only the members that the plug-in and the example call.
package com.veraxsystems.eNetworkManagementSystem.core.discovery2.dto;

import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialLessDiscoveredStatus;

import java.util.Collection;

public class CredentialLessDiscoveredResponseDTO {
    private CredentialLessDiscoveredStatus credentialLessDiscoveryStatus;
    private Collection<ManagedObjectSpecificDataDTO> specificParameters;
    private String suggestedObjectName;

    public CredentialLessDiscoveredStatus getCredentialLessDiscoveryStatus() {
        return credentialLessDiscoveryStatus;
    }

    public void setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus credentialLessDiscoveryStatus) {
        this.credentialLessDiscoveryStatus = credentialLessDiscoveryStatus;
    }

    public Collection<ManagedObjectSpecificDataDTO> getSpecificParameters() {
        return specificParameters;
    }

    public void setSpecificParameters(Collection<ManagedObjectSpecificDataDTO> specificParameters) {
        this.specificParameters = specificParameters;
    }

    public String getSuggestedObjectName() {
        return suggestedObjectName;
    }

    public void setSuggestedObjectName(String suggestedObjectName) {
        this.suggestedObjectName = suggestedObjectName;
    }
}
