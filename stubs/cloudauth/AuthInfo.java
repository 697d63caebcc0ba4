// Stand-in for the iCloud sign-in library's cloudauth.AuthInfo: the signed-in session.
package cloudauth;

/**
 * The session of a signed-in account: set after the password check (masked trusted phone), and
 * completed after the second-factor check (service token and the contacts and photos URLs).
 */
public class AuthInfo {

    private final String accountName;
    private final String sessionId;
    private final String maskedPhone;
    private String dsid;
    private String token;
    private String contactsUrl;
    private String photosUrl;

    public AuthInfo(String accountName, String sessionId, String maskedPhone) {
        this.accountName = accountName;
        this.sessionId = sessionId;
        this.maskedPhone = maskedPhone;
    }

    /**
     * Completes the session after the second-factor check.
     */
    public void setSession(String dsid, String token, String contactsUrl, String photosUrl) {
        this.dsid = dsid;
        this.token = token;
        this.contactsUrl = contactsUrl;
        this.photosUrl = photosUrl;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * The trusted phone number as the service shows it (for example "•• 12"), or "".
     */
    public String getMaskedPhone() {
        return maskedPhone == null ? "" : maskedPhone;
    }

    public String getDsid() {
        return dsid;
    }

    /**
     * The service token, sent as "Authorization: Bearer token" on data requests; null until the
     * second factor is verified.
     */
    public String getToken() {
        return token;
    }

    public String getContactsUrl() {
        return contactsUrl;
    }

    public String getPhotosUrl() {
        return photosUrl;
    }

    /**
     * True once the second factor is verified and the service URLs are known.
     */
    public boolean isVerified() {
        return token != null && contactsUrl != null && photosUrl != null;
    }

    @Override
    public String toString() {
        return "AuthInfo{account=" + accountName + ", dsid=" + dsid + ", verified=" + isVerified() + "}";
    }
}
