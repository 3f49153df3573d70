/*
 * Stand-in for KernelSwitchObserver's GenericHardwareObserver (a device switch watcher, not
 * served by any registry). It finds the kernel switch /sys/class/switch/<name> or throws
 * HardwareNotFoundException; it watches no kernel events, so its handler is never called.
 */
package com.nkahoang.kernelswitchobserver;

import java.io.File;

public class GenericHardwareObserver {
    private final String mHardwareName;
    private UEventStateChangeHandler mHandler;

    public GenericHardwareObserver(String hardwareName) throws HardwareNotFoundException {
        if (!new File("/sys/class/switch/" + hardwareName).exists()) {
            throw new HardwareNotFoundException(hardwareName);
        }
        mHardwareName = hardwareName;
    }

    public void setOnUEventChangeHandler(UEventStateChangeHandler handler) {
        mHandler = handler;
    }

    public String getHardwareName() {
        return mHardwareName;
    }

    public void start() {
    }

    public void stop() {
    }
}
