// Stand-in for the Apptentive SDK, which no registry serves.
package apptentive.com.android.feedback;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what the app hands to Apptentive (the configuration, the activity info callback and the
 * engaged events) so a run or a test can read it back.
 */
public class Apptentive {
    private static ApptentiveConfiguration configuration;
    private static ApptentiveActivityInfo activityInfoCallback;
    private static final List<String> engagedEvents = new ArrayList<>();

    public static void register(Application application, ApptentiveConfiguration configuration) {
        Apptentive.configuration = configuration;
    }

    public static void registerApptentiveActivityInfoCallback(ApptentiveActivityInfo apptentiveActivityInfo) {
        activityInfoCallback = apptentiveActivityInfo;
    }

    public static void unregisterApptentiveActivityInfoCallback() {
        activityInfoCallback = null;
    }

    public static void engage(String event) {
        engagedEvents.add(event);
    }

    public static ApptentiveConfiguration getConfiguration() {
        return configuration;
    }

    public static ApptentiveActivityInfo getActivityInfoCallback() {
        return activityInfoCallback;
    }

    public static List<String> getEngagedEvents() {
        return engagedEvents;
    }
}
