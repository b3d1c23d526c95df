/*
 * Implements AmaraInterface by turning each call into a request to the cloud REST backend, through
 * a Retrofit proxy of CloudServicesInterface built once in the constructor. A successful login
 * stores the session token, room number, TV number and TV list in fields, and later calls read
 * these fields and send them with the service key. Requests are enqueued asynchronously, and
 * results come back through the caller's callback by onPostSuccess. For calls with a reply object,
 * HTTP error statuses and transport failures are replaced by a locally built reply that is marked
 * "ERR" or left at its defaults. Image downloads hand back raw bytes only on success and otherwise
 * just log, while sendKeyCode, switchTV and sendGCMregistration only log their outcome.
 */
package com.bravolin.amara;

import android.util.Log;

import com.bravolin.amara.callback.AsyncCallback;
import com.bravolin.amara.callback.ChannelsCallback;
import com.bravolin.amara.callback.GetEPGCallback;
import com.bravolin.amara.callback.GetEPGallCallback;
import com.bravolin.amara.callback.GetGuestBillCallback;
import com.bravolin.amara.callback.GetGuestMessageCountCallback;
import com.bravolin.amara.callback.GetGuestMessagesCallback;
import com.bravolin.amara.callback.GetMovieCoverCallback;
import com.bravolin.amara.callback.GetMoviePriceCallback;
import com.bravolin.amara.callback.GetMoviesListCallback;
import com.bravolin.amara.callback.GuestServiceOrderCallback;
import com.bravolin.amara.callback.GuestServicesCallback;
import com.bravolin.amara.callback.GuestServicesIconCallback;
import com.bravolin.amara.callback.OrderMovieCallback;
import com.bravolin.amara.callback.PairRoomCallback;
import com.bravolin.amara.callback.SetGuestMessageReadCallback;
import com.bravolin.amara.data.ChannelsReply;
import com.bravolin.amara.data.EPGReply;
import com.bravolin.amara.data.EPGallReply;
import com.bravolin.amara.data.GuestBillReply;
import com.bravolin.amara.data.GuestMessageCountReply;
import com.bravolin.amara.data.GuestMessageReadReply;
import com.bravolin.amara.data.GuestMessageReply;
import com.bravolin.amara.data.GuestServiceReply;
import com.bravolin.amara.data.LoginResult;
import com.bravolin.amara.data.MovieListReply;
import com.bravolin.amara.data.MoviePriceReply;
import com.bravolin.amara.data.RequestReply;
import com.bravolin.amara.data.SimpleReply;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

//
// Implementation of the Amara API to be talking to the cloud Services
//
public class CloudServicesApi implements AmaraInterface
{
    /**
     * Base URL of the backend, which the system property "amara.b2b" can replace. Retrofit rejects
     * a base URL that does not end in "/", so a replacement must keep the trailing slash.
     */
    private static final String B2B = System.getProperty("amara.b2b", "https://cloud.example/B2B/rest/auth/api/v2/");
    /**
     * Platform code that sendGCMregistration sends with the push registration id.
     */
    private static final String osAndroid = "AND";
    private static final String osIOS = "IOS";
    private static final String TAG = "CloudServicesApi";
    /**
     * Session token from the last login whose result code was "OK", and null until then. Only
     * isLoggedIn checks for null before sending it.
     */
    private String token;
    /**
     * Room number from the session. Most calls send it so the backend can tell which room the
     * request is for.
     */
    private String roomNo;
    /**
     * TV number used by sendKeyCode, switchTV and orderMovie. Login sets it to the room number,
     * and setTvNo can point it at another TV afterwards.
     */
    private String tvNo;
    /**
     * TV list exactly as the session data gives it. It is not parsed here and is only handed out
     * by getTvList.
     */
    private String tvList;
    /**
     * Retrofit proxy that every request goes through. It is set once in the constructor.
     */
    private CloudServicesInterface service;
    /**
     * Gson instance shared by the response converter and by the verbose logging of replies, so
     * logged JSON follows the same naming and date rules.
     */
    private Gson gson;
    /**
     * Key passed to the constructor. It is the first argument of every backend call except
     * getChannelLogo.
     */
    private String service_key ="";

    /**
     * The only constructor, and it makes no request. Nothing is sent until one of the
     * AmaraInterface methods is called.
     */
    public CloudServicesApi (String service_key)
    {
        this.service_key = service_key;
        // IDENTITY keeps JSON keys equal to the Java field names, so the field resultCode reads
        // the key "resultCode". The date pattern has no time-zone part.
        gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        // Create a client with log level
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();

        // BASIC logs only the request and response lines (method, URL, status, size), not headers
        // or bodies.
        interceptor.level(HttpLoggingInterceptor.Level.BASIC);

        // Redirects are followed, including those that switch between http and https.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();

        // Both the converter and the client are fixed here, so every reply body is parsed by the
        // Gson instance above.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(B2B)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build();
        // Retrofit builds the proxy from the annotated methods of CloudServicesInterface.
        service = retrofit.create(CloudServicesInterface.class);
    }

    /**
     * Private, so only a successful login can replace the session token.
     */
    private void setToken(String _token){this.token = _token;}
    @Override
    public String getTvNo() { return this.tvNo; }
    @Override
    public void setTvNo(String _tvNo){this.tvNo = _tvNo;}
    @Override
    public String getRoomNo() { return this.roomNo; }
    /**
     * Private, so only a successful login can set the room number.
     */
    private void setRoomNo(String _roomNo){this.roomNo = _roomNo;}
    @Override
    public String getTvList() { return this.tvList; }
    private void setTvList(String _tvList){this.tvList = _tvList;}

    //
    // AmaraInterface implementation
    //

    @Override
    public void login(String token, final PairRoomCallback callback)
    {
        Log.i(TAG,"login");
        // A null token is answered at once with an "ERR" reply and no request is sent. The result
        // still arrives through onPostSuccess, so callers must check resultCode and not expect a
        // separate error path.
        if (token == null) {
            LoginResult reply = new LoginResult();
            reply.resultCode = "ERR";
            reply.resultText = "No token";
            callback.onPostSuccess(reply);
            return;
        }

        // The token given by the caller goes out with the service key. Any earlier session stays
        // in the fields until an "OK" reply replaces it.
        Call<LoginResult> call = service.loginMe(this.service_key,token);
        // enqueue returns at once, so login returns before the session is stored. Calls made right
        // after it still see the previous token and room.
        call.enqueue(new Callback<LoginResult>() {
                    @Override
                    public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                        LoginResult reply;
                        // An HTTP error status gives a locally built "ERR" reply carrying the
                        // status message, and the stored session is left unchanged.
                        if (!response.isSuccessful()) {
                            Log.e(TAG,"login failed "+response.toString());
                            reply = new LoginResult();
                            reply.resultCode = "ERR";
                            reply.resultText = response.message();
                            callback.onPostSuccess(reply);
                        } else {
                            // On a 2xx status the parsed body is used as the reply, whatever
                            // result code it carries.
                            reply = response.body();
                            Log.v(TAG,"login result "+reply.resultCode);
                            // This stores the session used by every later request. The server's
                            // token replaces the one given to login, and its room number is sent
                            // with most calls. A reply with another result code has no session.
                            if ("OK".equals(reply.resultCode)) {
                                setToken(reply.sessionData.token);
                                setRoomNo(reply.sessionData.roomNumber);
                                // The TV number starts out equal to the room number.
                                setTvNo(reply.sessionData.roomNumber);
                                setTvList(reply.sessionData.tvList);
                            }
                            callback.onPostSuccess(reply);
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResult> call, Throwable t) {
                        Log.e(TAG,"login failed to call backend");
                        LoginResult reply = new LoginResult();
                        reply.resultCode = "ERR";
                        reply.resultText = "failed to call backend";
                        callback.onPostSuccess(reply);
                    }
                });
    }

    @Override
    public void isLoggedIn(final AsyncCallback callback)
    {
        Log.i(TAG,"isLoggedIn");
        // A request is sent only after a successful login has set both token and room. Otherwise
        // the reply is a fresh RequestReply with resultCode left at its default, "ERR".
        if (token != null && roomNo != null) {
            // The stored room is checked on the backend. A 2xx answer is passed to the caller
            // unchanged, so the server's resultCode decides whether the session counts as logged
            // in.
            Call<RequestReply> call = service.getRoom(this.service_key,token, roomNo);
            call.enqueue(new Callback<RequestReply>() {
                @Override
                public void onResponse(Call<RequestReply> call, Response<RequestReply> response) {
                    RequestReply reply;
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "isLoggedIn failed " + response.toString());
                        reply = new RequestReply();
                        reply.resultCode = "ERR";
                        // Unlike login, the reply text holds the full response description
                        // (status, message and URL), not just the message.
                        reply.reply = response.toString();
                        callback.onPostSuccess(reply);
                    } else {
                        reply = response.body();
                        // The reply is logged as JSON at verbose level through the same Gson
                        // instance that parsed it.
                        Log.v(TAG, gson.toJson(reply));
                        callback.onPostSuccess(reply);
                    }
                }

                @Override
                public void onFailure(Call<RequestReply> call, Throwable t) {
                    Log.e(TAG, "isLoggedIn failed to call backend");
                    RequestReply reply = new RequestReply();
                    reply.resultCode = "ERR";
                    reply.reply = "failed to call backend";
                    callback.onPostSuccess(reply);
                }
            });
        } else {
            RequestReply reply = new RequestReply();
            callback.onPostSuccess(reply);
        }
    }

    @Override
    public void sendKeyCode(final String keyCode)
    {
        Log.i(TAG,"sendKeyCode "+keyCode);
        // Sent with the current room and TV numbers. Only the key code comes from the caller, and
        // the caller gets no result.
        Call<RequestReply> call = service.sendKeyCode(this.service_key,token,this.getRoomNo(), this.getTvNo(), keyCode);
        call.enqueue(new Callback<RequestReply>() {
            // onResponse also runs for HTTP error statuses, so "done" is logged even when the
            // server refused the key.
            @Override
            public void onResponse(Call<RequestReply> call, Response<RequestReply> response) {
                // The reply is not needed
                Log.v(TAG,"sendKeyCode done "+keyCode);
            }

            @Override
            public void onFailure(Call<RequestReply> call, Throwable t) {
                Log.e(TAG,"sendKeyCode failed "+t.getMessage());
            }
        });
    }

    @Override
    public void switchTV(final String prog)
    {
          Log.i(TAG,"switchTV "+prog);
        // The programme value goes to the backend unchanged, with the current room and TV numbers.
        Call<RequestReply> call = service.switchTV(this.service_key,token,this.getRoomNo(), this.getTvNo(), prog);
        call.enqueue(new Callback<RequestReply>() {
            @Override
            public void onResponse(Call<RequestReply> call, Response<RequestReply> response) {
                // The reply is not needed
                Log.d(TAG,"switchTV done "+prog);
            }

            @Override
            public void onFailure(Call<RequestReply> call, Throwable t) {
                Log.e(TAG,"switchTV failed "+t.getMessage());
            }
        });
    }

    @Override
    public void getEPG(String channel, final GetEPGCallback callback)
    {
        Log.i(TAG,"getEPG "+channel);
        // The EPG request sends only the key, token and channel, not the room.
        Call<EPGReply> call = service.getEPG(this.service_key,token,channel);
        call.enqueue(new Callback<EPGReply>() {
            @Override
            public void onResponse(Call<EPGReply> call, Response<EPGReply> response) {
                EPGReply reply;
                // On an HTTP error the reply is a default EPGReply with no "ERR" marker, so
                // callers can only detect the failure from its empty fields.
                if (!response.isSuccessful()) {
                    reply = new EPGReply();
                    Log.e(TAG,response.toString());
                } else {
                    reply = response.body();
                }
                callback.onPostSuccess(reply);
            }

            @Override
            public void onFailure(Call<EPGReply> call, Throwable t) {
                // A transport failure also gives an empty default reply, the same as an HTTP
                // error.
                Log.e(TAG,"getEPG failed to call backend ",t);
                EPGReply reply = new EPGReply();
                callback.onPostSuccess(reply);
            }
        });
    }

    @Override
    public void getEPGall(final GetEPGallCallback callback)
    {
        Log.i(TAG,"getEPGall");
        // The full EPG request needs no channel or room, only the key and token.
        Call<EPGallReply> call = service.getEPGall(this.service_key,token);
        call.enqueue(new Callback<EPGallReply>() {
            @Override
            public void onResponse(Call<EPGallReply> call, Response<EPGallReply> response) {
                EPGallReply reply;
                // As in getEPG, an HTTP error gives an EPGallReply with no "ERR" marker.
                if (!response.isSuccessful()) {
                    reply = new EPGallReply();
                    Log.e(TAG,response.toString());
                } else {
                    reply = response.body();
                }
                callback.onPostSuccess(reply);
            }

            @Override
            public void onFailure(Call<EPGallReply> call, Throwable t) {
                Log.e(TAG,"getEPG failed to call backend ",t);
                EPGallReply reply = new EPGallReply();
                callback.onPostSuccess(reply);
            }
        });
    }

    @Override
    public void getMovies(final GetMoviesListCallback callback)
    {
        Log.i(TAG,"getMovies");
        // The movie list is asked for per room, so a room number must already be set by login.
        Call<MovieListReply> call = service.getMovies(this.service_key, token,this.getRoomNo());
        call.enqueue(new Callback<MovieListReply>() {
            @Override
            public void onResponse(Call<MovieListReply> call, Response<MovieListReply> response) {
                MovieListReply reply;
                // On an HTTP error the reply is an empty default MovieListReply.
                if (!response.isSuccessful()) {
                    reply = new MovieListReply();
                    Log.e(TAG,response.toString());
                } else {
                    reply = response.body();
                }
                callback.onPostSuccess(reply);
            }

            @Override
            public void onFailure(Call<MovieListReply> call, Throwable t) {
                Log.e(TAG,"getMovies failed to call backend ",t);
                MovieListReply reply = new MovieListReply();
                callback.onPostSuccess(reply);
            }
        });
    }

    @Override
    public void getMovieCover(String coverId, final GetMovieCoverCallback callback) {
        Log.i(TAG,"getMovieCover "+coverId);
        // The callback is called only when the cover downloads. On an HTTP error, a read error or
        // a transport failure it is never called, so callers must not wait for it.
        Call<ResponseBody> call = service.getMovieCover(this.service_key,token, coverId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        // Get the image and call call-back
                        byte[] buffer = response.body().bytes();
                        callback.onPostSuccess(buffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // On an HTTP error the error body is read as text and logged at debug
                        // level.
                        Log.d("TAG", "getMovieCover response error: " + response.errorBody().string());}
                    catch (IOException e) {e.printStackTrace();}
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("TAG", "Image download error: " + t.getLocalizedMessage());
            }
        });
    }

    @Override
    public void getMoviePrice(String movieId, final GetMoviePriceCallback callback)
    {
        Log.i(TAG,"getMoviePrice "+movieId);
        // The price is asked for per room and movie, so the same movie can be priced differently
        // for different rooms.
        Call<MoviePriceReply> call = service.getMoviePrice(this.service_key,token,this.getRoomNo(),movieId);
        call.enqueue(new Callback<MoviePriceReply>() {
            @Override
            public void onResponse(Call<MoviePriceReply> call, Response<MoviePriceReply> response) {
                MoviePriceReply reply;
                // An HTTP error sets status to "ERR".
                if (!response.isSuccessful()) {
                    Log.e(TAG, response.toString());
                    reply = new MoviePriceReply();
                    reply.status = "ERR";
                } else {
                    reply = response.body();
                }
                callback.onPostSuccess(reply);
            }

            @Override
            public void onFailure(Call<MoviePriceReply> call, Throwable t) {
                Log.e(TAG, "failed to get price "+t.getMessage());
                // A transport failure gives a default reply with status not set, unlike an HTTP
                // error.
                MoviePriceReply reply = new MoviePriceReply();
                callback.onPostSuccess(reply);
            }
        });
    }

    @Override
    public void orderMovie(String movieId, final OrderMovieCallback callback)
    {
        Log.i(TAG,"orderMovie "+movieId);
        // The order sends the room, the current TV number and the movie id, so setTvNo must be
        // called first if the movie should go to a TV other than the one login chose.
        Call<SimpleReply> call = service.orderMovie(this.service_key,token,this.getRoomNo(), this.getTvNo(), movieId);
        call.enqueue(new Callback<SimpleReply>() {
            @Override
            public void onResponse(Call<SimpleReply> call, Response<SimpleReply> response) {
                SimpleReply reply;
                // Here both HTTP errors and transport failures give a reply with status "ERR".
                if (!response.isSuccessful()) {
                    Log.e(TAG, "orderMovie failed "+response.toString());
                    reply = new SimpleReply();
                    reply.status = "ERR";
                } else {
                    reply = response.body();
                    Log.v(TAG, gson.toJson(reply));
                }
                callback.onPostSuccess(reply);
            }

            @Override
            public void onFailure(Call<SimpleReply> call, Throwable t) {
                Log.e(TAG, "failed to order movie "+t.getMessage());
                SimpleReply reply = new SimpleReply();
                reply.status = "ERR";
                callback.onPostSuccess(reply);
            }
        });
    }

    @Override
    public void getBill(final GetGuestBillCallback callback)
    {
        Log.i(TAG,"getBill");
        // The bill is asked for per room.
        Call<GuestBillReply> call = service.getBill(this.service_key,token,this.getRoomNo());
        call.enqueue(new Callback<GuestBillReply>() {
            @Override
            public void onResponse(Call<GuestBillReply> call, Response<GuestBillReply> response) {
                GuestBillReply reply;
                // An HTTP error gives an "ERR" reply and, unlike most other methods, is not
                // logged.
                if (!response.isSuccessful()) {
                    reply = new GuestBillReply();
                    reply.status = "ERR";
                } else {
                    reply = response.body();
                }
                callback.onPostSuccess(reply);
            }

            @Override
            public void onFailure(Call<GuestBillReply> call, Throwable t) {
                Log.e(TAG, "failed to getBill "+t.getMessage());
                GuestBillReply reply = new GuestBillReply();
                reply.status = "ERR";
                callback.onPostSuccess(reply);
            }
        });
    }

    @Override
    public void getChannels(String media, final ChannelsCallback callback) {
        Log.i(TAG,"getChannels "+media);
        // The media must not be null, because it is lower-cased before the request, e.g. "TV"
        // becomes "tv".
        Call<ChannelsReply> call = service.getChannels(this.service_key,token, this.getRoomNo(), media.toLowerCase());
        call.enqueue(new Callback<ChannelsReply>() {
            @Override
            public void onResponse(Call<ChannelsReply> call, Response<ChannelsReply> response) {
                ChannelsReply reply;
                // An HTTP error and a transport failure both give a ChannelsReply with status
                // "ERR", so callers can't tell them apart.
                if (!response.isSuccessful()) {
                    Log.e(TAG, response.toString());
                    reply = new ChannelsReply();
                    reply.status = "ERR";
                } else {
                    reply = response.body();
                }
                callback.onPostSuccess(reply);
            }

            @Override
            public void onFailure(Call<ChannelsReply> call, Throwable t) {
                Log.e(TAG,"failed to call backend");
                ChannelsReply reply = new ChannelsReply();
                reply.status = "ERR";
                callback.onPostSuccess(reply);
            }
        });
    }

    @Override
    public void getChannelLogo(String coverId, final GetMovieCoverCallback callback) {
        Log.i(TAG,"getChannelLogo "+coverId);
        // Unlike every other call, no key or token is sent. The target is built from the LOGOS
        // constant, the id and ".png", so the id "12" asks for LOGOS + "12.png".
        Call<ResponseBody> call = service.getChannelLogo(CloudServicesInterface.LOGOS + coverId + ".png");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // Bytes are passed on only for a 2xx status whose content-type starts with
                // "image", such as "image/png". A 2xx reply of another type is logged instead.
                if (response.isSuccessful() && response.headers().get("content-type").startsWith("image")) {
                    try {
                        // Get the image and call call-back
                        byte[] buffer = response.body().bytes();
                        callback.onPostSuccess(buffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // For a 2xx reply that is not an image, the body is logged; for an error
                        // status, the error body is logged.
                        Log.e("TAG", "response error: " + (response.isSuccessful() ? response.body() : response.errorBody()).string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure is only logged, and the callback is not called.
                Log.e("TAG", "Image download error: " + t.getLocalizedMessage());
            }

        });
    }

    @Override
    public void getMessageCount(final GetGuestMessageCountCallback callback)
    {
        Log.i(TAG,"getMessageCount");
        // The message count is asked for per room.
        Call<GuestMessageCountReply> call = service.getMessageCount(this.service_key,token,this.getRoomNo());
        call.enqueue(new Callback<GuestMessageCountReply>() {
            @Override
            public void onResponse(Call<GuestMessageCountReply> call, Response<GuestMessageCountReply> response) {
                GuestMessageCountReply reply;
                // An HTTP error and a transport failure both give a reply with status "ERR".
                if (!response.isSuccessful()) {
                    reply = new GuestMessageCountReply();
                    reply.status = "ERR";
                } else {
                    reply = response.body();
                }
                callback.onPostSuccess(reply);
            }

            @Override
            public void onFailure(Call<GuestMessageCountReply> call, Throwable t) {
                Log.e(TAG, "failed to getBill "+t.getMessage());
                GuestMessageCountReply reply = new GuestMessageCountReply();
                reply.status = "ERR";
                callback.onPostSuccess(reply);
            }
        });
    }

    @Override
    public void getMessages(final GetGuestMessagesCallback callback)
    {
        Log.i(TAG,"getMessages");
        // The messages are asked for per room, using the same key and token as the count.
        Call<GuestMessageReply> call = service.getMessages(this.service_key,token,this.getRoomNo());
        call.enqueue(new Callback<GuestMessageReply>() {
            @Override
            public void onResponse(Call<GuestMessageReply> call, Response<GuestMessageReply> response) {
                GuestMessageReply reply;
                // An HTTP error gives a reply with status "ERR" and no messages.
                if (!response.isSuccessful()) {
                    reply = new GuestMessageReply();
                    reply.status = "ERR";
                } else {
                    reply = response.body();
                }
                callback.onPostSuccess(reply);
            }

            @Override
            public void onFailure(Call<GuestMessageReply> call, Throwable t) {
                Log.e(TAG, "failed to getBill "+t.getMessage());
                GuestMessageReply reply = new GuestMessageReply();
                reply.status = "ERR";
                callback.onPostSuccess(reply);
            }
        });
    }

    @Override
    public void setMessageRead(String messageId, final SetGuestMessageReadCallback callback)
    {
        Log.i(TAG,"setMessageRead "+messageId);
        // Here the message id is passed before the room number, unlike the movie calls where the
        // room comes first.
        Call<GuestMessageReadReply> call = service.setMessageRead(this.service_key,token,messageId,this.getRoomNo());
        call.enqueue(new Callback<GuestMessageReadReply>() {
            @Override
            public void onResponse(Call<GuestMessageReadReply> call, Response<GuestMessageReadReply> response) {
                GuestMessageReadReply reply;
                // Both kinds of failure give status "ERR", so callers can't tell whether the
                // message was marked read.
                if (!response.isSuccessful()) {
                    reply = new GuestMessageReadReply();
                    reply.status = "ERR";
                } else {
                    reply = response.body();
                }
                callback.onPostSuccess(reply);
            }

            @Override
            public void onFailure(Call<GuestMessageReadReply> call, Throwable t) {
                Log.e(TAG, "failed to getBill "+t.getMessage());
                GuestMessageReadReply reply = new GuestMessageReadReply();
                reply.status = "ERR";
                callback.onPostSuccess(reply);
            }
        });
    }

    @Override
    public void sendGCMregistration(String registrationId)
    {
        Log.i(TAG,"sendGCMregistration");
        // The push registration id is sent with the "AND" platform code and the session token. It
        // does not send the room.
        Call<SimpleReply> call = service.sendGCMregistration(this.service_key,token,osAndroid,registrationId);
        call.enqueue(new Callback<SimpleReply>() {
            @Override
            public void onResponse(Call<SimpleReply> call, Response<SimpleReply> response) {
                // The outcome is only logged. No callback exists, so callers never learn whether
                // registration worked.
                if (!response.isSuccessful()) {
                    Log.e(TAG, "GCM registration failed "+response.toString());
                } else {
                    Log.d(TAG,"GCM registered");
                }
            }

            @Override
            public void onFailure(Call<SimpleReply> call, Throwable t) {
                Log.e(TAG,"GCM registration failed ",t);
            }
        });
    }

    @Override
    public void getGuestServices(String lang, final GuestServicesCallback callback) {
        Log.i(TAG,"getGuestServices");
        // The room is read straight from the field here, which gives the same value as getRoomNo.
        Call<List<GuestServiceReply>> call = service.getGuestservices(this.service_key, token, roomNo, lang);
        call.enqueue(new Callback<List<GuestServiceReply>>() {
            @Override
            public void onResponse(Call<List<GuestServiceReply>> call, Response<List<GuestServiceReply>> response) {
                // Replies are copied into a new ArrayList. An HTTP error leaves it empty, so an
                // empty result can mean either no services or a failed request.
                ArrayList<GuestServiceReply> services = new ArrayList<>();
                if (!response.isSuccessful()) {
                    Log.e(TAG,"No guest services available");
                } else {
                    for (GuestServiceReply service : response.body()) {
                        services.add(service);
                    }
                }
                callback.onPostSuccess(services);
            }

            // On transport failure callers get an empty list too.
            @Override
            public void onFailure(Call<List<GuestServiceReply>> call, Throwable t) {
                Log.e(TAG,"getGuestServices failed ",t);
                callback.onPostSuccess(new ArrayList<GuestServiceReply>());
            }
        });
    }

    @Override
    public void getGuestServiceIcon(String iconId, final GuestServicesIconCallback callback) {
        Log.i(TAG, "getGuestServiceIcon");
        // Unlike channel logos, icons are fetched with the service key and session token.
        Call<ResponseBody> call = service.getGuestserviceIcon(this.service_key, token, iconId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // The same rules as getChannelLogo apply: a 2xx image reply is required, and
                // otherwise the body is logged and the callback is not called.
                if (response.isSuccessful() && response.headers().get("content-type").startsWith("image")) {
                    try {
                        // Get the image and call call-back
                        byte[] buffer = response.body().bytes();
                        callback.onPostSuccess(buffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Log.e("TAG", "response error: " + (response.isSuccessful() ? response.body() : response.errorBody()).string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure is only logged, and the callback is not called.
                Log.e("TAG", "Image download error: " + t.getLocalizedMessage());
            }

        });
    }

    @Override
    public void orderGuestService(int serviceId, String lang, String guestMessage, final GuestServiceOrderCallback callback) {
        Log.i(TAG, "orderGuestService");
        // The order sends the room, the numeric service id, the language and the guest's free-text
        // message.
        Call<SimpleReply> call = service.orderGuestservice(this.service_key, token, this.getRoomNo(), serviceId, lang, guestMessage);
        call.enqueue(new Callback<SimpleReply>() {
            @Override
            public void onResponse(Call<SimpleReply> call, Response<SimpleReply> response) {
                // The body is ignored and status comes only from the HTTP status. Any 2xx counts
                // as "OK", whatever the server wrote in the body.
                SimpleReply reply = new SimpleReply();
                if (response.isSuccessful()) {
                    reply.status = "OK";
                } else {
                    reply.status = "ERR";
                }
                callback.onPostSuccess(reply);
            }

            @Override
            public void onFailure(Call<SimpleReply> call, Throwable t) {
                // A transport failure gives "ERR" without logging anything.
                SimpleReply reply = new SimpleReply();
                reply.status = "ERR";
                callback.onPostSuccess(reply);
            }
        });
    }
}
