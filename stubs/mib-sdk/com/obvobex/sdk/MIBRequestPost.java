/* Stand-in for the MIB SDK, which no registry serves: a POST of a JSON body on the MIB API, sent by launch(body, maxRetry, timeoutSeconds). */
package com.obvobex.sdk;

import android.content.Context;

public abstract class MIBRequestPost extends MIBRequest {

    public MIBRequestPost(Context context, String path) {
        super("POST", path);
    }
}
