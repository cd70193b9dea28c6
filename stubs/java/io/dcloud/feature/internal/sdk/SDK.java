/*
 * Stand-in for the hybrid runtime's SDK entry: the web views open in the runtime (pages that record and print
 * what they are asked to evaluate) and the loading of native plug-ins from assets/data/dcloud_properties.xml.
 */
package io.dcloud.feature.internal.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Xml;

import io.dcloud.common.DHInterface.IWebview;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class SDK {
    private static final String APP_ID = "shebao_dandong";

    private static final ArrayList<IWebview> webviews = new ArrayList<>();

    public static String obtainCurrentRunnbingAppId() {
        return APP_ID;
    }

    public static ArrayList<IWebview> obtainAllIWebview(String appId) {
        return APP_ID.equals(appId) ? webviews : new ArrayList<IWebview>();
    }

    /** Opens a page of the given address in the runtime. */
    public static Page openPage(Activity activity, String url) {
        Page page = new Page(activity, url);
        webviews.add(page);
        return page;
    }

    /** Creates the plug-in that the registration file names for this feature. */
    public static Object loadFeature(Context context, String feature) throws Exception {
        try (InputStream in = context.getAssets().open("data/dcloud_properties.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "utf-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "feature".equals(parser.getName())
                        && feature.equals(parser.getAttributeValue(null, "name"))) {
                    return Class.forName(parser.getAttributeValue(null, "value")).newInstance();
                }
            }
        }
        throw new ClassNotFoundException("no plug-in registered for " + feature);
    }

    public static class Page implements IWebview {
        private final Activity activity;
        private final String url;
        public final List<String> evaluated = new ArrayList<>();

        Page(Activity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public String getOriginalUrl() {
            return url;
        }

        @Override
        public void evalJS(String js) {
            System.out.println("[" + url + "] " + js);
            evaluated.add(js);
        }
    }
}
