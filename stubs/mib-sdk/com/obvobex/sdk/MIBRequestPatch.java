/* Stand-in for the MIB SDK, which no registry serves: a PATCH of a JSON body on the MIB API, sent by launch(body, maxRetry, timeoutSeconds). */
package com.obvobex.sdk;

import android.content.Context;

public abstract class MIBRequestPatch extends MIBRequest {

    public MIBRequestPatch(Context context, String path) {
        super("PATCH", path);
    }
}
