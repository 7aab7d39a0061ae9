/*
 * Static HTTP client for the app's server, offering an update check, a latency probe and two
 * banner lists. init must run first, because it reads the URLs from string resources and creates
 * the shared OkHttpClient and Handler. The client uses 20-second connect, write and read timeouts.
 * Every request is enqueued asynchronously and its results are posted through that Handler.
 * Callbacks therefore run on the thread that first called init, which needs a Looper for the
 * no-argument Handler.
 */
package app;

import a.i.taiwantable.R;

import android.content.Context;
import android.os.Handler;

import app.install.AppInstaller;

import model.BannerInfo;
import model.BannerMsg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ServerApi {
    private static String webPinUrl;
    /**
     * Ends with "/spoz/", so endpoint paths are appended without a leading slash.
     */
    private static String apiUrl;
    /**
     * Gets no trailing slash, so the banner paths begin with one.
     */
    public static String baseUrl = "";
    private static OkHttpClient httpClient;
    /**
     * Package-visible so VersionCheckCallback and VersionCheckTask can post through it.
     */
    static Handler handler;

    /**
     * Sends platform and app_name as multipart form fields. currentVersion is not sent;
     * VersionCheckTask compares it with the reply.
     */
    public static void checkUpdate(String appName, int currentVersion, final UpdateCallback callback) {
        String url = apiUrl + "api/get_app_version";
        MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("platform", "android")
                .addFormDataPart("app_name", appName)
                .build();
        Request request = new Request.Builder().url(url).post(requestBody).build();
        httpClient.newCall(request).enqueue(new VersionCheckCallback(callback, appName, currentVersion));
    }

    /**
     * Reports elapsed milliseconds as a string, counted from just before enqueue to the arrival of
     * the response, so queueing time is included. For example, a start at 1000 and a response at
     * 1320 give "320". Any HTTP status counts as a result, and only transport failures or answers
     * later than 5000 ms lead to onError with an empty message.
     */
    public static void measureLatency(final LatencyCallback callback) {
        Request request = new Request.Builder().url(webPinUrl).build();
        final long startTime = System.currentTimeMillis();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError("");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                final long now = System.currentTimeMillis();
                // Only the timing is used; closing the body hands the connection back to the pool.
                response.close();
                // Answers slower than five seconds count as a failure
                if (now <= startTime + 5000) {
                    final long elapsed = now - startTime;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(String.valueOf(elapsed));
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError("");
                        }
                    });
                }
            }
        });
    }

    public static void fetchBannerMessages(Context context,
                                           final BannerMessageCallback callback) {
        String requestUrl = baseUrl
                + "/arcade/api/v1/cGetBannerMessage";
        FormBody formBody = new FormBody.Builder()
                .add("MAC", AppInstaller.getPlaceholderAddress())
                .build();
        Request request = new Request.Builder().url(requestUrl).post(formBody).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                // The body is read here on OkHttp's thread, and only the parsing runs on the
                // handler thread.
                final String rawResponse = responseBody != null ? responseBody.string() : null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Expects {"response": {"bannerMessagedata": [...]}}. Any missing key
                            // makes the whole call end in onError, with no partial list.
                            JSONObject topLevelJSON =
                                    new JSONObject(rawResponse);
                            JSONObject responseJSON =
                                    topLevelJSON.getJSONObject("response");
                            JSONArray messagesArray =
                                    responseJSON.getJSONArray("bannerMessagedata");
                            ArrayList<BannerMsg> messages =
                                    new ArrayList<BannerMsg>();
                            BannerMsg message;
                            JSONObject item;

                            for (int index = 0; index < messagesArray.length(); index++) {
                                // Each element is parsed again from its string form and must have
                                // banner_message_id and content.
                                item = new JSONObject(messagesArray.get(index).toString());
                                message = new BannerMsg(item.getString("banner_message_id"),
                                        item.getString("content"));
                                messages.add(message);
                            }
                            callback.onSuccess(messages);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(e.getMessage());
                        }
                    }
                });
            }
        });
    }

    public static void fetchBannerInfo(Context context,
                                       final BannerInfoCallback callback) {
        String requestUrl = baseUrl
                + "/arcade/api/v1/cGetBannerInfo";
        FormBody formBody = new FormBody.Builder()
                .add("MAC", AppInstaller.getPlaceholderAddress())
                .build();
        Request request = new Request.Builder().url(requestUrl).post(formBody).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                final String rawResponse = responseBody != null ? responseBody.string() : null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject topLevelJSON =
                                    new JSONObject(rawResponse);
                            JSONObject responseJSON =
                                    topLevelJSON.getJSONObject("response");
                            JSONArray bannersArray =
                                    responseJSON.getJSONArray("bannerInfodata");
                            ArrayList<BannerInfo> banners =
                                    new ArrayList<BannerInfo>();
                            BannerInfo banner;
                            JSONObject item;

                            for (int index = 0; index < bannersArray.length(); index++) {
                                item = new JSONObject(bannersArray.get(index).toString());
                                // BannerInfo receives url, banner_info_id and file_path in that
                                // order.
                                banner = new BannerInfo(item.getString("url"), item.getString("banner_info_id"), item.getString("file_path"));
                                banners.add(banner);
                            }
                            callback.onSuccess(banners);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(e.getMessage());
                        }
                    }
                });
            }
        });
    }

    public static void init(Context context) {
        webPinUrl = context.getString(R.string.webPinUrl);
        apiUrl = context.getString(R.string.api_url) + "/spoz/";
        baseUrl = context.getString(R.string.host);
        if (null == handler) {
            handler = new Handler();
        }
        // Calling init again refreshes the three URLs but keeps the existing handler and client.
        if (null == httpClient) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();
        }
    }

    /**
     * Each method gets the app name passed to checkUpdate as its last argument, so one callback
     * can serve several apps.
     */
    public interface UpdateCallback {
        void onUpdate(String url, String version, String extra);

        void onLatest(String extra);

        void onFailure(String error, String extra);

        void onServerError(String error, String extra);
    }

    public interface LatencyCallback {
        void onResult(String rawResult);

        void onError(String error);
    }

    public interface BannerInfoCallback {
        void onSuccess(ArrayList<BannerInfo> banners);
        void onError(String error);
    }

    public interface BannerMessageCallback {
        void onSuccess(ArrayList<BannerMsg> messages);
        void onError(String error);
    }
}
