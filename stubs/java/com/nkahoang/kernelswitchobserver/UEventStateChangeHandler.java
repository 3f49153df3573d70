/*
 * Stand-in for KernelSwitchObserver (a device switch watcher): receives a switch's new state.
 */
package com.nkahoang.kernelswitchobserver;

public abstract class UEventStateChangeHandler {
    public abstract void OnUEventStateChange(String newState);
}
