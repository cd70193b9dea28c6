/* Stand-in for the OCR SDK's ID card result: carries the card image as JPEG bytes in an Intent. */
package cn.cloudwalk.jni;

import java.io.Serializable;

public class IdCardInfo implements Serializable {
    private final byte[] jpgdata;

    public IdCardInfo(byte[] jpgdata) {
        this.jpgdata = jpgdata;
    }

    public byte[] getJpgdata() {
        return jpgdata;
    }
}
