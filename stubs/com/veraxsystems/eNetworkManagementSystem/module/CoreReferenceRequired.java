// Stand-in for the host NMS's plug-in API: only the members that the plug-in and the example call.
package com.veraxsystems.eNetworkManagementSystem.module;

public interface CoreReferenceRequired {
    void setCoreReference(ICoreModule coreReference);

    ICoreModule getCoreReference();
}
