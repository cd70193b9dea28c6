/*
 * Stand-in for the e-card SDK (a sign-in service): it shows no page; startSdk answers through the callback
 * with a small JSON result made from the address it was started with.
 */
package hc.mhis.paic.com.essclibrary;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;

import essclib.pingan.ai.request.biap.Biap;

import hc.mhis.paic.com.essclibrary.listener.ESSCCallBack;

import org.json.JSONObject;

public class EsscSDK {
    private static EsscSDK instance;

    public static void init(Application application, String platformUrl) {
        Biap.getInstance().setPlatformUrl(platformUrl);
    }

    public static EsscSDK getInstance() {
        if (instance == null)
            instance = new EsscSDK();
        return instance;
    }

    public void startSdk(Activity activity, String url, ESSCCallBack callBack) {
        JSONObject result = new JSONObject();
        try {
            Uri uri = Uri.parse(url);
            result.put("actionType", "validPwd");
            result.put("page", uri.getPath());
            for (String name : uri.getQueryParameterNames()) {
                result.put(name, uri.getQueryParameter(name));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        callBack.onESSCResult(result.toString());
    }

    public void closeSDK() {
    }
}
