/*
 * Stand-in for KernelSwitchObserver (a device switch watcher, not served by any registry): no
 * switch of the given name on this device.
 */
package com.nkahoang.kernelswitchobserver;

public class HardwareNotFoundException extends Exception {
    public HardwareNotFoundException(String message) {
        super(message);
    }
}
