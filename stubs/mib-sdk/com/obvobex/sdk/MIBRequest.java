/*
 * Stand-in for the MIB SDK, which no registry serves: a request to the MIB API at getEnvUrl() + path,
 * made on a thread of its own and answered on the main thread.
 */
package com.obvobex.sdk;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;

abstract class MIBRequest {

    private static final String TAG = "MIBRequest";
    private static final int DEFAULT_TIMEOUT_SECONDS = 10;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private final String method;
    private final String path;

    MIBRequest(String method, String path) {
        this.method = method;
        this.path = path;
    }

    protected abstract void onResponse(JSONObject response);

    protected abstract void onErrorResponse(MIBException mibe);

    /**
     * Sends the body (none for a GET): tries once, then up to maxRetry more times while no answer
     * comes; a timeout of 0 takes the default.
     */
    public void launch(JSONObject body, int maxRetry, int timeoutSeconds) {
        String url = MIBManager.getInstance().getEnvUrl() + path;
        new Thread(() -> {
            JSONObject response = null;
            MIBException error = null;
            for (int attempt = 0; attempt <= maxRetry; attempt++) {
                try {
                    response = call(url, body, timeoutSeconds > 0 ? timeoutSeconds : DEFAULT_TIMEOUT_SECONDS);
                    error = null;
                    break;
                } catch (MIBException e) {
                    error = e;
                    if (e.getName() == MIBException.Name.MIB_API_ERROR) {
                        break;
                    }
                }
            }
            JSONObject answer = response;
            MIBException failure = error;
            if (failure != null) {
                MIBLog.log(MIBLog.Level.WARN, TAG, method + " " + path + " failed", failure);
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                if (failure == null) {
                    onResponse(answer);
                } else {
                    onErrorResponse(failure);
                }
            });
        }, TAG).start();
    }

    private JSONObject call(String url, JSONObject body, int timeoutSeconds) throws MIBException {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(timeoutSeconds))
                    .header("Content-Type", "application/json")
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() >= 400) {
                throw new MIBException(MIBException.Name.MIB_API_ERROR, "MIB API answered " + response.statusCode(), response.body());
            }
            return new JSONObject(response.body());
        } catch (JSONException e) {
            throw new MIBException(MIBException.Name.MIB_API_ERROR, "MIB API answer is not a JSON object", e.getMessage());
        } catch (HttpTimeoutException e) {
            throw new MIBException(MIBException.Name.MIB_API_TIMEOUT_ERROR, "MIB API timed out", url);
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            throw new MIBException(MIBException.Name.MIB_API_CONNECTION_ERROR, "MIB API unreachable", url);
        }
    }
}
