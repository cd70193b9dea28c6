/*
 * Exercises the authentication index screen and the face screen against the local server. setUp
 * grants camera, audio, storage and phone-state permissions and opens the index screen with type
 * "1". next fills in the account and name, presses next, waits for the button to be enabled again,
 * and returns the activity that was started, or null. printed captures console output so tests can
 * assert that the ID number and name never appear in it. takeFace drives AuthenticationActivity
 * from the button press, through a generated camera result, to the server's alert.
 */
package com.zenrelix.shebao.dandong;

import static com.zenrelix.shebao.dandong.TestSupport.await;
import static com.zenrelix.shebao.dandong.TestSupport.awaitAlert;
import static com.zenrelix.shebao.dandong.TestSupport.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import cn.cloudwalk.libproject.OcrCameraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The qualification authentication: ID card OCR, qualification check and face step. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    private AuthenticationIndexActivity index;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        index = Robolectric.buildActivity(AuthenticationIndexActivity.class, new Intent().putExtra("type", "1")).setup().get();
    }

    private Intent next(String account, String name) throws Exception {
        ((EditText) index.findViewById(R.id.account_et)).setText(account);
        ((EditText) index.findViewById(R.id.name_et)).setText(name);
        View nextButton = index.findViewById(R.id.next_btn);
        nextButton.performClick();
        // The button being enabled again is taken as the end of the server check.
        await(nextButton::isEnabled);
        // Null when the check opened no other screen, as in the rejected and the
        // already-authenticated cases.
        return shadowOf(index).getNextStartedActivity();
    }

    @Test
    public void idCardPhotoFillsAccountAndName() throws Exception {
        index.findViewById(R.id.iv_idfront).performClick();
        Intent camera = shadowOf(index).getNextStartedActivity();
        // The camera intent is passed to the OCR activity, which produces the result the index
        // screen then receives.
        Activity ocr = Robolectric.buildActivity(OcrCameraActivity.class, camera).setup().get();
        EditText account = index.findViewById(R.id.account_et);
        String printed = printed(() -> {
            shadowOf(index).receiveResult(camera, shadowOf(ocr).getResultCode(), shadowOf(ocr).getResultIntent());
            await(() -> account.getText().length() > 0);
            return null;
        });
        // The recognized ID data must fill the fields without being printed.
        assertFalse(printed, printed.contains("210602195003150012") || printed.contains("张三"));
        assertEquals("210602195003150012", account.getText().toString());
        assertEquals("张三", ((EditText) index.findViewById(R.id.name_et)).getText().toString());
    }

    @Test
    public void qualifiedPersonGoesOnToTheFaceStep() throws Exception {
        Intent[] started = new Intent[1];
        String printed = printed(() -> started[0] = next("210602195003150012", "张三"));
        assertFalse(printed, printed.contains("210602195003150012") || printed.contains("张三"));
        Intent face = started[0];
        assertEquals(AuthenticationActivity.class.getName(), face.getComponent().getClassName());
        // The face screen needs the card type and type, because it sends both with the photo.
        assertEquals("0200", face.getStringExtra("cardType"));
        assertEquals("1", face.getStringExtra("type"));
    }

    @Test
    public void alreadyAuthenticatedAsksFirst() throws Exception {
        // This person is already authenticated, so next starts nothing and asks first. Pressing
        // the negative button still continues to the face step.
        assertEquals(null, next("21060219620715002X", "李四"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the work posted by the click run before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("李四", shadowOf(index).getNextStartedActivity().getStringExtra("userName"));
    }

    @Test
    public void unqualifiedAndInvalidInputShowMessages() throws Exception {
        // The server has no record of this person, and its own message appears in the alert.
        assertEquals(null, next("210602197801010035", "王五"));
        assertEquals("未查询到该人员的参保信息！", awaitAlert(null));

        // Reset so that awaitAlert sees only the dialog from the next step.
        ShadowAlertDialog.reset();
        ((EditText) index.findViewById(R.id.account_et)).setText("A123456");
        ((EditText) index.findViewById(R.id.name_et)).setText("张三");
        // With the default card type, an account that is not an ID number fails locally, before
        // any request.
        index.findViewById(R.id.next_btn).performClick();
        assertEquals(index.getString(R.string.account_fail), awaitAlert(null));

        // another card type is not held to the ID number rule
        ((Spinner) index.findViewById(R.id.type_sp)).setSelection(1);
        ShadowAlertDialog.reset();
        next("A123456", "张三");
        assertEquals("未查询到该人员的参保信息！", awaitAlert(null));
    }

    @Test
    public void facePhotoIsCheckedByTheServer() throws Exception {
        // The same account with a different name gets the not-found reply, so both of the server's
        // texts reach the alert.
        assertEquals("认证成功！", takeFace(new Intent().putExtra("account", "210602195003150012").putExtra("userName", "张三")));
        ShadowAlertDialog.reset();
        assertEquals("未查询到该人员信息！", takeFace(new Intent().putExtra("account", "210602195003150012").putExtra("userName", "李四")));
    }

    private String takeFace(Intent extras) throws Exception {
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class,
                extras.putExtra("cardType", "0200").putExtra("type", "1")).setup().get();
        activity.findViewById(R.id.face_btn).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 120x160 bitmap in one solid colour plays the camera thumbnail that the activity reads
        // from the data extra.
        Bitmap photo = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(230, 190, 160));
        // Returned as the "data" extra, the key onActivityResult reads for ACTION_IMAGE_CAPTURE.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        return awaitAlert(null);
    }
}
