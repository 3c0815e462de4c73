/*
 * Makes class initialization fail when GoogleUtils reports a google-api-client version below
 * 1.31.1. The static block checks once and throws IllegalStateException with the running version
 * in its message. The constructor only passes its builder up.
 */
package unnamed;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;

/**
 * Checks that the version of GoogleUtils is compatible at runtime.
 */
public final class GoogleApiVersionCheck extends AbstractGoogleJsonClient {

    static {
        // Requires google-api-client 1.31.1 or later.
        Integer majorVersion = GoogleUtils.MAJOR_VERSION;
        // For example, 1.31.0 fails, while 1.31.1, 1.32.0 and 2.0.0 pass.
        boolean supported = majorVersion.intValue() == 1
                && (GoogleUtils.MINOR_VERSION.intValue() >= 32
                        || GoogleUtils.MINOR_VERSION.intValue() == 31 && GoogleUtils.BUGFIX_VERSION.intValue() >= 1)
                || majorVersion.intValue() >= 2;
        if (!supported) {
            throw new IllegalStateException(LegacyDataBootstrap.lenientFormat(
                    "You are currently running with version %s of google-api-client. "
                        + "You need at least version 1.31.1 of google-api-client to run version "
                        + "2.0.0 of the Google Drive API library.",
                    new Object[]{GoogleUtils.VERSION}));
        }
    }

    public GoogleApiVersionCheck(AbstractGoogleJsonClient.Builder builder) {
        super(builder);
    }
}
