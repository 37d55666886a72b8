// Stand-in for the host NMS's plug-in API: only the members that the plug-in and the example call.
package com.veraxsystems.eNetworkManagementSystem.core.dto;

public class ProbingObjectParameterDefinitionDTO {
    private final String name;
    private final String type;
    private final String defaultValue;
    private final boolean required;

    public ProbingObjectParameterDefinitionDTO(String name, String type, String defaultValue, boolean required) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.required = required;
    }

    public String getName() {
        return name;
    }
}
