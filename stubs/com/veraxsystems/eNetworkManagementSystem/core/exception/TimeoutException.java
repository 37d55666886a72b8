// Stand-in for the host NMS's plug-in API: only the members that the plug-in and the example call.
package com.veraxsystems.eNetworkManagementSystem.core.exception;

public class TimeoutException extends Exception {
    public TimeoutException(String message) {
        super(message);
    }
}
