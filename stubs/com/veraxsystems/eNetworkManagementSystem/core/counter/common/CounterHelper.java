// Stand-in for the host NMS's plug-in API: only the members that the plug-in and the example call.
package com.veraxsystems.eNetworkManagementSystem.core.counter.common;

import com.veraxsystems.eNetworkManagementSystem.core.dto.CounterTemplateDTO;

import java.util.HashMap;
import java.util.Map;

public class CounterHelper {
    /**
     * Builds a template for the counter module named counterType. The parameter map is copied,
     * since a caller may clear and refill its map for the next template. The thresholds, units,
     * interval and flags are not used by this stand-in.
     */
    public static CounterTemplateDTO makeCounterTemplateMultiParams(String name, int counterType1, int counterType2,
            int counterInverse, float thresholdWarning, float thresholdCritical, float thresholdWarningMin,
            float thresholdCriticalMin, int thresholdMinType, String multiplier, String unit, int interval,
            String counterType, Map<String, String> params, boolean flag1, boolean flag2) {
        CounterTemplateDTO template = new CounterTemplateDTO();
        template.setName(name);
        template.setCounterType(counterType);
        template.setParams(new HashMap<String, String>(params));
        return template;
    }
}
