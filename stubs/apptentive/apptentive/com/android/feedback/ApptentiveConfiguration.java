// Stand-in for the Apptentive SDK, which no registry serves.
package apptentive.com.android.feedback;

/**
 * The app key and signature Apptentive is registered with.
 */
public class ApptentiveConfiguration {
    private final String apptentiveKey;
    private final String apptentiveSignature;

    public ApptentiveConfiguration(String apptentiveKey, String apptentiveSignature) {
        this.apptentiveKey = apptentiveKey;
        this.apptentiveSignature = apptentiveSignature;
    }

    public String getApptentiveKey() {
        return apptentiveKey;
    }

    public String getApptentiveSignature() {
        return apptentiveSignature;
    }
}
