/* Stand-in for the hybrid runtime's Application class, named in the manifest. */
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
    private static DCloudApplication self;

    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
    }

    public static DCloudApplication self() {
        return self;
    }
}
