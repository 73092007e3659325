/*
 * getRootReason runs two checks in order: the build's tag string, then a fixed list of su
 * locations. It returns a text for the first hit. isDeviceRooted is just a non-null test on that
 * result.
 */
package com.jalretia;

import android.os.Build;

import java.io.File;

/**
 * Root detection. Callers use it as Utilities.Companion (the shape of a Kotlin companion object).
 */
public class Utilities {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private static final String[] SU_PATHS = {
                "/system/bin/su",
                "/system/xbin/su",
                "/sbin/su",
                "/su/bin/su",
                "/system/app/Superuser.apk"
        };

        private Companion() {
        }

        public boolean isDeviceRooted() {
            return getRootReason() != null;
        }

        /**
         * Names the check that found the device rooted, null when none did.
         */
        public String getRootReason() {
            String tags = Build.TAGS;
            // Build.TAGS can be null, hence the guard; a hit here returns before any file is
            // checked.
            if (tags != null && tags.contains("test-keys")) {
                return "Build tags contain test-keys";
            }
            for (String path : SU_PATHS) {
                // The first existing path wins, e.g. /sbin/su present gives "Found /sbin/su".
                if (new File(path).exists()) {
                    return "Found " + path;
                }
            }
            return null;
        }
    }
}
