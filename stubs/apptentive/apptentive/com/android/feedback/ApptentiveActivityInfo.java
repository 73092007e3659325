// Stand-in for the Apptentive SDK, which no registry serves.
package apptentive.com.android.feedback;

import android.app.Activity;

/**
 * Gives Apptentive the activity to show its screens on.
 */
public interface ApptentiveActivityInfo {
    Activity getApptentiveActivityInfo();
}
