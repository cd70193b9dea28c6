/*
 * Runs the app end to end under Robolectric. The plugin is reached only by name and reflection,
 * and each call passes the page and a JSONArray whose first element is the callback id. await
 * polls page.evaluated, the scripts the plugin has run back on a page, until the expected number
 * of callbacks has arrived. The run ends with the download screen, whose finishing marks a
 * completed download.
 */
package com.zenrelix.shebao.dandong;

import static com.zenrelix.shebao.dandong.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start here (not a test: `mvn test` does not run it): plays the hybrid runtime's part with the server
 * stand-in up. Loads RequestPlugin from its registration, calls it as a page does, and opens the native screens
 * with the extras the pages give, printing each page callback and each screen's title.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SDK.Page page = SDK.openPage(host, "file:///www/index.html");
        Object plugin = SDK.loadFeature(RuntimeEnvironment.getApplication(), "RequestPlugin");
        call(plugin, page, "checkRuntime", "cb_runtime");
        call(plugin, page, "requestFunction", "cb_login", CommonUtil.SERVER_URL + "userlogin", "p",
                "{\"account\":\"210602195003150012\",\"pwd\":\"abc12345\"}", true);
        call(plugin, page, "requestGetMethod", "cb_get", CommonUtil.SERVER_URL + "download/update.apk", false);
        // Three calls are made, so three callback scripts must reach the page before going on.
        await(() -> page.evaluated.size() == 3);

        SDK.Page ecardPage = SDK.openPage(host, "file:///www/ecard_valid.html");
        show(Robolectric.buildActivity(LoginActivity.class).setup().get());
        show(Robolectric.buildActivity(AuthenticationIndexActivity.class, new Intent().putExtra("type", "1")).setup().get());
        show(Robolectric.buildActivity(ValidBusiSeqActivity.class, new Intent().putExtra("aab301", "210600")
                .putExtra("signNo", "SN1001").putExtra("busiSeq", "B20261217").putExtra("pageId", "ecard_valid")).setup().get());
        // The busi-seq screen answers on the ecard page, which was opened first for that reason.
        await(() -> ecardPage.evaluated.size() == 1);
        // The download screen builds its path from external storage, so an external directory must
        // exist before the screen is built.
        ShadowEnvironment.addExternalDir("external");
        Activity update = Robolectric.buildActivity(UpdateDownloadActivity.class, new Intent()
                .putExtra("updateUrl", CommonUtil.SERVER_URL + "download/update.apk").putExtra("fileSizeStr", "268")
                .putExtra("description", "新版本")).setup().get();
        // The screen finishes itself once the file is saved, and the next started activity is the
        // one that opens the file.
        await(update::isFinishing);
        System.out.println("UpdateDownloadActivity: downloaded, opens " + shadowOf(update).getNextStartedActivity());
    }

    private static void call(Object plugin, IWebview page, String method, Object... args) throws Exception {
        // The callback id sits first in the JSONArray, followed by that method's own arguments.
        plugin.getClass().getMethod(method, IWebview.class, JSONArray.class).invoke(plugin, page, new JSONArray(args));
    }

    private static void show(Activity screen) {
        System.out.println(screen.getClass().getSimpleName() + ": " + ((TextView) screen.findViewById(R.id.header_title_tv)).getText());
    }
}
