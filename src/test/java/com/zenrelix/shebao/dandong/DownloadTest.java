/*
 * Checks the update download both from UpdateDownloadActivity started directly and from confirming
 * DownLoadDialog's prompt. setUp starts the server and points external storage at one fixed
 * folder. installIntent waits for the activity to finish, then checks that the intent it started
 * has the package MIME type and the app's FileProvider authority. It also compares the saved
 * file's length with the served file. The tests differ in whether the size is known and in how the
 * prompt shows the size.
 */
package com.zenrelix.shebao.dandong;

import static com.zenrelix.shebao.dandong.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.zenrelix.shebao.dandong.download.DownLoadDialog;

import java.io.File;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The update download, from its screen and from the new-version prompt. Its screen is never destroyed: that exits. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The served package that all three tests fetch.
     */
    private static final String URL = CommonUtil.SERVER_URL + "download/update.apk";

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        ShadowEnvironment.addExternalDir("external");
        // one folder for every test: FileProvider keeps its roots for the JVM
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/external").toAbsolutePath());
    }

    /** Waits for the finished download and gives the intent that opens it. */
    private Intent installIntent(Activity activity) throws Exception {
        await(activity::isFinishing);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", open.getType());
        assertEquals("com.zenrelix.shebao.dandong.fileprovider", open.getData().getAuthority());
        // The saved file sits in the package-named download folder that PathUtil builds, and takes
        // its name from the URI's last path segment.
        File saved = new File(android.os.Environment.getExternalStorageDirectory(), "com.zenrelix.shebao.dandong/download/"
                + open.getData().getLastPathSegment());
        // A length equal to the served file's shows that the whole body was written.
        assertEquals(new File("stubs/server/update.apk").length(), saved.length());
        return open;
    }

    @Test
    public void knownSizeDownloadOpensTheInstaller() throws Exception {
        Activity activity = Robolectric.buildActivity(UpdateDownloadActivity.class, new Intent().putExtra("updateUrl", URL)
                .putExtra("fileSizeStr", "268").putExtra("description", "新版本")).setup().get();
        // Taken right after setup, the latest dialog is the screen's progress dialog, which must
        // read 100 once done.
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installIntent(activity).getAction());
        assertEquals(100, progress.getProgress());
    }

    @Test
    public void unknownSizeDownloadOpensTheFile() throws Exception {
        Activity activity = Robolectric.buildActivity(UpdateDownloadActivity.class,
                new Intent().putExtra("updateUrl", CommonUtil.SERVER_URL + "download/chunked/update.apk")).setup().get();
        assertEquals(Intent.ACTION_VIEW, installIntent(activity).getAction());
    }

    @Test
    public void newVersionPromptShowsSizeAndDownloads() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 5242880 bytes is 5 x 1024 x 1024 and shows as 5.00M, while 268 bytes shows with the
        // below-0.01M wording.
        DownLoadDialog.getInstance().showDownLoadDialog(activity, URL, "5242880", "修复问题", null, true);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本5.00M", shadowOf(prompt).getTitle().toString());
        DownLoadDialog.getInstance().showDownLoadDialog(activity, URL, "268", "修复问题", null, true);
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本小于0.01M", shadowOf(prompt).getTitle().toString());
        assertEquals("修复问题", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted, which downloads on the same activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(installIntent(activity).getData().getPath().endsWith(".apk"));
    }
}
