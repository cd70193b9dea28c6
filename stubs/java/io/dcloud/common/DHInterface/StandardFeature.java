/* Stand-in for the hybrid runtime's native plug-in base class: gives the plug-in the app's context. */
package io.dcloud.common.DHInterface;

import android.content.Context;

import io.dcloud.application.DCloudApplication;

public class StandardFeature {
    protected Context mApplicationContext = DCloudApplication.self();

    public Context getDPluginContext() {
        return mApplicationContext;
    }
}
