/* Stand-in for the hybrid runtime's web view interface: only the members the app calls. */
package io.dcloud.common.DHInterface;

import android.app.Activity;

public interface IWebview {
    Activity getActivity();

    String getOriginalUrl();

    void evalJS(String js);
}
