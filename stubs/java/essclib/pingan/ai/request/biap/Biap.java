/* Stand-in for the e-card SDK's platform addresses: the password-check page of the platform given to init. */
package essclib.pingan.ai.request.biap;

public class Biap {
    private static Biap instance;

    private String platformUrl = "";

    public static Biap getInstance() {
        if (instance == null)
            instance = new Biap();
        return instance;
    }

    public void setPlatformUrl(String platformUrl) {
        this.platformUrl = platformUrl;
    }

    public String getPwdValidate() {
        return platformUrl + "/mobile/pwdValidate.html";
    }
}
