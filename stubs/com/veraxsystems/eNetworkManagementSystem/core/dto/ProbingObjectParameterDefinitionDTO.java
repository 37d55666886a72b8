// Stand-in for the host NMS's plug-in API: only the members that the plug-in and the example call.
package com.veraxsystems.eNetworkManagementSystem.core.dto;

public class ProbingObjectParameterDefinitionDTO {
    private final String name;

    /** The type, default value and required flag are not read by anything here. */
    public ProbingObjectParameterDefinitionDTO(String name, String type, String defaultValue, boolean required) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
