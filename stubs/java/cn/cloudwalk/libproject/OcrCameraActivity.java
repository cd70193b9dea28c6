/*
 * Stand-in for the OCR SDK's camera screen (a camera device and a licensed SDK): it takes no picture and checks
 * no licence; it finishes at once with a plain placeholder card image, saved as JPEG at FILEPATH_KEY's path and
 * handed back as an IdCardInfo under "idCardInfo".
 */
package cn.cloudwalk.libproject;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import cn.cloudwalk.jni.IdCardInfo;
import cn.cloudwalk.libproject.util.ImgUtil;

import java.io.File;
import java.io.FileOutputStream;

public class OcrCameraActivity extends Activity {
    public static final String FILEPATH_KEY = "filepath";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap card = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.rgb(200, 220, 240));
        byte[] jpg = ImgUtil.bitmapToByte(card, Bitmap.CompressFormat.JPEG, 90);
        File file = new File(getCacheDir(), "idcard_front.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent data = new Intent();
        data.putExtra(FILEPATH_KEY, file.getAbsolutePath());
        data.putExtra("idCardInfo", new IdCardInfo(jpg));
        setResult(RESULT_OK, data);
        finish();
    }
}
