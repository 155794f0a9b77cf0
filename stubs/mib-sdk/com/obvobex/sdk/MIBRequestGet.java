/* Stand-in for the MIB SDK, which no registry serves: a GET on the MIB API. */
package com.obvobex.sdk;

import android.content.Context;

public abstract class MIBRequestGet extends MIBRequest {

    public MIBRequestGet(Context context, String path) {
        super("GET", path);
    }

    public void launch(int maxRetry, int timeoutSeconds) {
        launch(null, maxRetry, timeoutSeconds);
    }
}
