/*
 * OkHttp callback for ServerApi.checkUpdate that carries the caller's UpdateCallback, app name and
 * current version. Network failures go straight to onFailure through ServerApi.handler. Otherwise
 * the response body is read as a string on OkHttp's thread and handed to VersionCheckTask, which
 * parses it on the handler's thread.
 */
package app;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

class VersionCheckCallback implements Callback {
    final ServerApi.UpdateCallback callback;
    final String appName;
    final int currentVersion;

    VersionCheckCallback(ServerApi.UpdateCallback callback, String appName, int currentVersion) {
        this.callback = callback;
        this.appName = appName;
        this.currentVersion = currentVersion;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        ServerApi.handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(e.getMessage(), appName);
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        ResponseBody responseBody = response.body();
        // The body is read here, on OkHttp's thread, and only the resulting string is posted; a
        // missing body is passed on as null.
        String rawResponse = responseBody != null ? responseBody.string() : null;
        ServerApi.handler.post(new VersionCheckTask(this, rawResponse));
    }
}
