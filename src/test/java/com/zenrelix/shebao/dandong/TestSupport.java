package com.zenrelix.shebao.dandong;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.server.StubServer;

/** Shared by the tests: the server stand-in, and waiting for the app's background tasks. */
class TestSupport {
    static void startServer() throws Exception {
        StubServer.start();
    }

    /** Runs the main looper until the condition holds (the app's AsyncTasks run on real threads). */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for a new alert dialog and gives its message. */
    static String awaitAlert(final AlertDialog before) throws Exception {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Runs the steps and gives what they printed to standard output and to the log. */
    static String printed(Callable<?> steps) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            steps.call();
        } finally {
            System.setOut(out);
        }
        return printed.toString("UTF-8") + ShadowLog.getLogs().stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }
}
