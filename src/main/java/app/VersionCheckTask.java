/*
 * Parses the version-check reply on ServerApi.handler's thread and chooses which UpdateCallback
 * method to call. Malformed JSON ends in onFailure with the parser's message.
 */
package app;

import org.json.JSONException;
import org.json.JSONObject;

class VersionCheckTask implements Runnable {
    final VersionCheckCallback owner;
    final String response;

    VersionCheckTask(VersionCheckCallback owner, String response) {
        this.owner = owner;
        this.response = response;
    }

    @Override
    public void run() {
        try {
            JSONObject topLevelJSON = new JSONObject(response);
            // Any code other than 10000 is reported as a server error, using the reply's message.
            if (topLevelJSON.getInt("code") != 10000) {
                String message = topLevelJSON.getString("message");
                owner.callback.onServerError(message, owner.appName);
                return;
            }
            // Only the first element of data is read; an empty array throws JSONException and ends
            // in onFailure.
            JSONObject versionsJSON = new JSONObject(topLevelJSON.getJSONArray("data").get(0).toString());
            String latestVersion = versionsJSON.getString("version");
            // Versions are compared as integers. With a current version of 11, a latest of "12"
            // calls onUpdate with apk_url, while "11" calls onLatest.
            if (Integer.valueOf(latestVersion) > owner.currentVersion) {
                String apkFilePath = versionsJSON.getString("apk_url");
                owner.callback.onUpdate(apkFilePath, latestVersion, owner.appName);
            } else {
                owner.callback.onLatest(owner.appName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            owner.callback.onFailure(e.getMessage(), owner.appName);
        }
    }
}
