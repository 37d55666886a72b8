// Stand-in for the host NMS's plug-in API: only the members that the plug-in and the example call.
package com.veraxsystems.eNetworkManagementSystem.module;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class Plugin implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Keeps the sensors and counters that a plug-in registers, by category token and name. */
    public static class ModuleManager implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Map<String, Object> modules = new HashMap<String, Object>();

        public void add(String category, Object module, String name) {
            modules.put(category + "/" + name, module);
        }

        public Object get(String category, String name) {
            return modules.get(category + "/" + name);
        }
    }

    protected final ModuleManager sensorManager = new ModuleManager();
    protected final ModuleManager counterManager = new ModuleManager();
    private String pluginName;
    private ICoreModule coreReference;

    public Plugin() {
    }

    public Plugin(String name, String description, String applicationFile, String localeFile, String icon,
                  String smallIcon, ICoreModule coreReference) {
        this.pluginName = name;
        this.coreReference = coreReference;
    }

    public ICoreModule getCoreReference() {
        return coreReference;
    }

    public String getPluginName() {
        return pluginName;
    }

    public ModuleManager getSensorManager() {
        return sensorManager;
    }

    public ModuleManager getCounterManager() {
        return counterManager;
    }

    public abstract String getDeviceClass();

    public abstract String getDeviceType();

    public abstract String getJarFile();

    public abstract Plugin discoverDevice(String address);

    public abstract void initializeSensors();

    public abstract void initializeCounters();
}
