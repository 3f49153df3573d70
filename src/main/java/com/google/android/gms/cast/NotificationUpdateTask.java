/*
 * A Runnable that holds a cast display service and its notification settings from construction
 * and, when run, hands both to the service class's static method access$9100.
 */
package com.google.android.gms.cast;

final class NotificationUpdateTask implements Runnable {
    private CastRemoteDisplayLocalService service;
    private CastRemoteDisplayLocalService.NotificationSettings settings;

    NotificationUpdateTask(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings notificationSettings) {
        this.service = service;
        settings = notificationSettings;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.access$9100(this.service, this.settings);
    }
}
