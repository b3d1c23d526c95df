/*
 * Sends a device pairing code to a pairing URL over OkHttp and reports the outcome through a
 * CCProxyCallback. One shared instance is kept, and each getInstance call swaps in its URL, so
 * later pairDevice calls go to the most recently given URL. Requests run asynchronously. Every
 * outcome, whether a network failure, an HTTP error or a parse error, ends in onPostSuccess, with
 * success left false unless the reply says otherwise.
 */
package com.bravolin.rcontrol.ccproxy;

import android.util.Log;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

public class CCProxyAPI implements CCProxyInterface {
    private static final String TAG = "CCProxy";
    private static CCProxyAPI instance;

    private OkHttpClient okHttpClient;
    private HttpLoggingInterceptor loggingInterceptor;
    private String ccpairingUrl;

    protected CCProxyAPI(String url) {
        ccpairingUrl = url;

        loggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs full request and response bodies, including the pairing code in the URL.
        loggingInterceptor.level(HttpLoggingInterceptor.Level.BODY);
        okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .build();
    }

    /**
     * Only the first call builds the client; later calls reuse it and just replace the URL.
     */
    public static CCProxyAPI getInstance(String url) {
        if(instance == null) {
            instance = new CCProxyAPI(url);
        }
        instance.ccpairingUrl = url;
        return instance;
    }

    @Override
    public void pairDevice(String code, boolean isAppleTV, final CCProxyCallback ccProxyCallback) {
        // With code "AB12" and isAppleTV true, this appends
        // "?code=AB12&appleTv=true&fromMobile=true" to the pairing URL.
        String cc_proxy = ccpairingUrl+"?code="+code + "&appleTv="+(isAppleTV?"true":"false") + "&fromMobile=true";
        Log.d(TAG, "call ccproxy: " + cc_proxy);
        Request request = new Request.Builder()
                .url(cc_proxy)
                .build();

        // enqueue returns at once; both callbacks below run on an OkHttp worker thread, not the
        // main thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Error
                e.printStackTrace();
                // Network failures reach the caller through the same onPostSuccess method, with
                // success false.
                CCProxyReply ccProxyReply = new CCProxyReply();
                ccProxyReply.success = false;
                ccProxyReply.msg = "CCProxyAPI: onFailure";
                ccProxyCallback.onPostSuccess(ccProxyReply);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // These defaults are what the caller gets for any path that does not overwrite
                // them, such as a non-2xx status.
                CCProxyReply ccProxyReply = new CCProxyReply();
                ccProxyReply.success = false;
                ccProxyReply.msg = "failed to call";
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(Objects.requireNonNull(response.body()).string());
                        // A reply without "success" keeps success false and only logs its message.
                        if (jsonObject.has("success"))
                            ccProxyReply.success = jsonObject.getBoolean("success");
                        else
                            Log.w(TAG, jsonObject.optString("msg"));
                        if (jsonObject.has("msg"))
                            ccProxyReply.msg = jsonObject.getString("msg");
                        else
                            ccProxyReply.msg = "no msg in reply";
                    } catch (JSONException e) {
                        // success keeps whatever value it had when parsing stopped: false, unless
                        // "success" was already read.
                        ccProxyReply.msg = "JSON parsing error";
                        Log.d(TAG, ccProxyReply.msg);
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "unsuccessfull response");
                    // The body is never read on this branch, so closing the response frees the
                    // connection; on the other branch, string() consumes and closes it.
                    response.close();
                }
                ccProxyCallback.onPostSuccess(ccProxyReply);
            }
        });
    }
}
