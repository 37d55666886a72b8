// Stand-in for the host NMS's plug-in API: only the members that the plug-in and the example call.
package com.veraxsystems.eNetworkManagementSystem.utils;

public @interface RawSqlSupport {
    boolean MySQL();

    boolean Oracle();
}
