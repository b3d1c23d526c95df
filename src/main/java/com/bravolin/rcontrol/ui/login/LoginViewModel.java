package com.bravolin.rcontrol.ui.login;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bravolin.amara.callback.PairRoomCallback;
import com.bravolin.amara.data.GeoHotel;
import com.bravolin.amara.data.LoginResult;
import com.bravolin.amara.data.SessionData;
import com.bravolin.rcontrol.Amara;
import com.bravolin.rcontrol.DataRepository;
import com.bravolin.rcontrol.ccproxy.CCProxyAPI;
import com.bravolin.rcontrol.ccproxy.CCProxyCallback;
import com.bravolin.rcontrol.ccproxy.CCProxyReply;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class handles the login events, saving and updating the session token
 */
public class LoginViewModel extends AndroidViewModel {

    private final static String TAG = "LoginViewModel";

    private final DataRepository dataRepository;

    private LiveData<Boolean> isLoading;
    private MutableLiveData<String> token = new MutableLiveData<>();
    private MutableLiveData<Boolean> authenticated;
    private MutableLiveData<Boolean> scanError;
    private MutableLiveData<SessionData> sessionData;  // from server login result or cached
    private MutableLiveData<GeoHotel> geoHotel;  // from server login result or cached
    private MutableLiveData<Bundle> extras;  // from QR url, if available
    private MutableLiveData<Boolean> ccPaired;  // confirmation of CCPproxy pairing status

    private final static String BRAVOLIN_URL = "m.vendor.example";

    public LoginViewModel(Application application) {
        super(application);
        // authenticated and scanError start at false and extras at null, so observers get a
        // defined first value. sessionData, geoHotel and ccPaired hold no value until a login or
        // pairing reply sets them.
        authenticated = new MutableLiveData<Boolean>(false);
        sessionData = new MutableLiveData<SessionData>();
        geoHotel = new MutableLiveData<GeoHotel>();
        scanError =  new MutableLiveData<Boolean>(false);
        extras = new  MutableLiveData<Bundle>(null);
        ccPaired  = new MutableLiveData<Boolean>();

        dataRepository = DataRepository.getInstance(application);
        String lastToken;
        // This is the repository's shared loading flag, so a loading state set by any screen shows
        // here too.
        isLoading = dataRepository.getIsLoading();
        // if we have a stored token, try to authenticate, otherwise set not authenticated
        lastToken = dataRepository.getLastToken();
        // sets data and issues a notifyChange to observers
        authenticated.setValue(false);
        // With no stored token no request is sent, so the loading flag is cleared here. Otherwise
        // the stored token is sent again, and authenticated stays false until the reply.
        if (lastToken == null) {
            Log.d(TAG, "lastToken is null");
            dataRepository.setIsLoading(false);
        } else {
            login(dataRepository.getLastToken());
        }
    }

    public LiveData<String> getToken() {
        return token;
    }

    public LiveData<Boolean> getAuthenticated() {
        return authenticated;
    }

    public LiveData<SessionData> getSessionData() {
        return sessionData;
    }

    public LiveData<GeoHotel> getGeoHotel() {
        return geoHotel;
    }

    public LiveData<Boolean> getIsLoading() {
        return isLoading;
    }

    public LiveData<Boolean> getScanError() {
        return scanError;
    }

    public void setScanError(boolean value) {
        Log.d(TAG,"setScanError "+value);
        scanError.setValue(value);
    }

    public LiveData<Bundle>  getExtras() {
        return extras;
    }

    public void setExtras(Bundle b) {
        extras.setValue(b);
    }

    public LiveData<Boolean> getIsCCPaired() { return ccPaired; }

    /**
     * Asks the Amara API to resolve the token into a hotel room and user.
     * Results are returned asynchronously and stored into the observer properties
     */
    public void login(final String sessionToken) {
        // The callback clears the loading flag again, so a later start without a session does not
        // wait for this login.
        dataRepository.setIsLoading(true);
        Amara.API().login(sessionToken, new PairRoomCallback() {
            @Override
            public void onPostSuccess(LoginResult rs) {
                dataRepository.setIsLoading(false);
                // Only the result code "OK" counts as success. Any other code removes the stored
                // token, so the next start does not retry it.
                if ("OK".equals(rs.resultCode)) {
                    // The token returned by the server replaces the one that was sent, and it is
                    // kept for the next start.
                    dataRepository.setLastToken(rs.sessionData.token);
                    token.setValue(rs.sessionData.token);
                    authenticated.setValue(true);
                    sessionData.setValue(rs.sessionData);
                    geoHotel.setValue(rs.geoHotel);
                } else  {
                    dataRepository.setLastToken(null);
                    authenticated.setValue(false);
                }
            }
        });
    }

    public void setFirebaseToken(String token) {
        Amara.API().sendGCMregistration(token);
    }

    /**
     * Builds a login session from a scanned URL.
     * Tries to find the token in the query parameters; the token is used as login session token.
     * Also stores the extras, if they are available (TODO: Amara TV).
     * @param scannedUrl A URL read by a QR scanner.
     */
    public void setScannedUrl(String scannedUrl) {

        Bundle b;
        String token;

        // This is null when the URL has no parameter without a key. login is then called with
        // null.
        token = getTokenFromQRData(scannedUrl);
        Log.d(TAG,"found token "+ token);

        try {
            Map<String,String> qp = getQueryParameters(scannedUrl);

            for (String k : qp.keySet()) {
                Log.d(TAG, k + "=" + qp.get(k));
                // extra amara tv "tv"
                if (qp.containsKey("tv")) {
                    b = new Bundle();
                    b.putString("tv", qp.get("tv"));
                    setExtras(b);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // TODO check if contains work parameters, etc
        // directly try to log-in with this token
        login(token);
    }

    /**
     * Returns the value stored under "@", or null. For "x?abc&tv=5" this gives "abc". If there are
     * several parameters without a key, the last one wins.
     */
    private String getTokenFromQRData(String data) {
        String token = null;
        try {
            Map<String, String> qp = getQueryParameters(data);
            if (qp.containsKey("@"))
                token = qp.get("@");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Returns the query parameters encoded into the URL as a map of key to value.
     * key is "@" if no key is found.
     */
    private Map<String,String> getQueryParameters(String url) throws UnsupportedEncodingException {
        String query;
        String decodedKey, decodedValue;
        int separatorIndex;
        HashMap<String, String> qp = new HashMap<>();   // query parameters
        // finds ?
        int qIndex = url.indexOf("?");
        // Only the text after the first "?" is parsed. A URL with no "?" gives an empty map.
        if (qIndex >=0) {
            // +1 to skip ?
            query = url.substring(qIndex + 1);
        } else
        {
            // url unparametric
            return qp;
        }
        // split at all &
        String[] params = query.split("&");
        for (String param : params) {
            separatorIndex = param.indexOf("=");
            // The check is > 0, so a parameter that starts with "=" is also stored whole under
            // "@". For "x?t=1&=ab" the map is {t=1, @==ab}. A repeated key keeps its last value.
            // URLDecoder turns "+" into a space.
            if (separatorIndex > 0) {
                // first is = key
                decodedKey = URLDecoder.decode(param.substring(0, separatorIndex), "UTF-8");
                decodedValue = URLDecoder.decode(param.substring(separatorIndex + 1), "UTF-8");
                qp.put(decodedKey,decodedValue);
            } else {
                // no key, use "@" as key and the full parameter as value
                decodedValue = URLDecoder.decode(param, "UTF-8");
                qp.put("@",decodedValue);
            }
        }
        return qp;
    }

    /**
     * Call this only after a successful login. geoHotel and sessionData are read without a null
     * check.
     */
    public void pairDevice(boolean appleTV) {
        String hotelId = geoHotel.getValue().ident;
        String ccPairingUrl  = sessionData.getValue().ccpairingUrl;
        String pairingCode  = sessionData.getValue().hashId;
        if (TextUtils.isEmpty(ccPairingUrl) || TextUtils.isEmpty(pairingCode) ) {
            Log.e(TAG,"invalid pairing url or code "+ ccPairingUrl+" / "+pairingCode);
            dataRepository.setIsLoading(false);
        } else {
            dataRepository.setIsLoading(true);
            // ccPaired is reset to null first, so observers can tell a pending pairing from the
            // previous result. postValue allows the callback to run on any thread.
            ccPaired.postValue(null);
            CCProxyAPI.getInstance(ccPairingUrl).pairDevice(pairingCode, appleTV, new CCProxyCallback() {
                @Override
                public void onPostSuccess(CCProxyReply r) {
                    ccPaired.postValue(r.success); // tells the view that pairing completed
                    dataRepository.setIsLoading(false);
                }
            });
        }
    }
    
}
