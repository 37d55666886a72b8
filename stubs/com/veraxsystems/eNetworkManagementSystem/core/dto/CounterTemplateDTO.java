// Stand-in for the host NMS's plug-in API: only the members that the plug-in and the example call.
package com.veraxsystems.eNetworkManagementSystem.core.dto;

import java.util.Map;

public class CounterTemplateDTO {
    private String name;
    private String counterType;
    private Map<String, String> params;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCounterType() {
        return counterType;
    }

    public void setCounterType(String counterType) {
        this.counterType = counterType;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
