package com.bravolin.rcontrol;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bravolin.amara.callback.ChannelsCallback;
import com.bravolin.amara.callback.GetEPGCallback;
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
import com.bravolin.amara.callback.SetGuestMessageReadCallback;
import com.bravolin.amara.data.ChannelsReply;
import com.bravolin.amara.data.EPGReply;
import com.bravolin.amara.data.GuestBillReply;
import com.bravolin.amara.data.GuestMessageCountReply;
import com.bravolin.amara.data.GuestMessageReadReply;
import com.bravolin.amara.data.GuestMessageReply;
import com.bravolin.amara.data.GuestServiceReply;
import com.bravolin.amara.data.MovieListReply;
import com.bravolin.amara.data.MoviePriceReply;
import com.bravolin.amara.data.SimpleReply;
import com.bravolin.rcontrol.utils.CoverHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/* This repository application service provides data for various UI fragments.
 * It maintains individual timeouts and bundles requests for this app.
 *
 * Therefore, it manages data for
 *          Programlist
 *          EPG
 *          TViconMap
 *          MovieList
 *          Covers
 *          MoviePrice
 *          Bill
 *          isLoading
 *          GuestService
 *
 * */

/* This class is responsible to retrieve data from Amaracloud and update all LiveData Objects
 * Data presentation is handled in their own Fragment observers
 *
 * Because we do not recreate this DataRepository every time:
 * This Repository should not use resources of one UI only - e.g. hide the spinner indicator
 * */

@SuppressWarnings("WeakerAccess")
public class DataRepository {
    /**
     * DataRepository keeps one instance for the whole app, so its caches, timestamps and LiveData
     * outlive any single Fragment. A UI-only resource held here would outlive its screen.
     */
    private static final String TAG = "DataRepository";

    public static final String SHARED_PREF_TAG = "com.bravolin.rcontrol";
    public static final String SP_KEY = "sp_key";

    private String lastToken;

    // have a map of photos
    private HashMap<String, Drawable> tviconMap = new HashMap<String, Drawable>();

    /* Epg cache - id, epgReply. Status CALLING marks a request still pending.
       updateEPG() will check if EPG needs updating. */
    private HashMap<String, EPGReply> epgMap = new HashMap<String, EPGReply>();
    /**
     * Marker status for an epgMap entry whose request is in flight. A second updateEPG() for the
     * same guid returns early, and the first callback's put() replaces the marker.
     */
    public  static final String CALLING = "CALLING";
    /**
     * Initialised to "now", but getProgramlist() still loads on first use because programlist has
     * no value yet. The same holds for the other last* dates below.
     */
    private Date lastTV = new Date();  // last time we got the tv channels

    private final Application application;
    private static DataRepository instance;

    /* App colors, used in individual adapters for backgrounds. */
    private int appPrimaryColor;
    private int appAccentColor;
    private int appBackgroundColor;
    private int appDarkPrimaryColor;
    private int appLightPrimaryColor;
    private int appTextIconsColor;
    private int appPrimaryTextColor;
    private int appSecondaryTextColor;
    private int appDividerColor;

    /* Used to block the UI */
    private MutableLiveData<Boolean> isLoading;

    /* ***************************** LiveData for UI  ***************************** */
    /* Represents the Program List - Live helps to connect component to Fragment */
    /* The ProgramList represents TV */
    private MutableLiveData<ChannelsReply.ProgramList> programlist;

    /* HashMap of TV icons */
    private MutableLiveData<HashMap<String, Drawable>> tvIcons;
    private MutableLiveData<HashMap<String, EPGReply>> epgData;

    /* MoviesList */
    private MutableLiveData<ArrayList<MovieListReply.Movie>> movieList;

    /* Covers of movies.   We keep them in a map as well. */
    private MutableLiveData<HashMap<String, Drawable>> covers;  // holds all EMS covers by EMS numbers

    /* MoviePrice - The MoviePrice comes as a string */
    private MutableLiveData<String> moviePrice;

    /* we store the current total description here */
    private MutableLiveData<ArrayList<GuestBillReply.BillItems>> billItems;
    /* status is loading or complete */
    private MutableLiveData<String> billStatus;
    private MutableLiveData<String> billTotal;

    /* Guest Mail or messages (composed of list of MailItems) */
    private MutableLiveData<ArrayList<GuestMessageReply.MailItems>> mailItems;
    private MutableLiveData<Integer> messageCount;
    private MutableLiveData<Integer> messagePending;

    /* keep guestServices */
    private MutableLiveData<ArrayList<GuestServiceReply>> guestServices;
    /* map of icons - since these coming from the web, we need dynamic retrieval and caching */
    private MutableLiveData<HashMap<String, Drawable>> gsIcons;
    private HashMap<String, Drawable> gsiconMap = new HashMap<String, Drawable>();

    private Date lastMovies = new Date();
    private Date lastBill = new Date();
    private Date lastMail = new Date();
    private Date lastGService = new Date();

    /**
     * The colors are resolved once from the Application's resources, so every adapter gets the
     * same values. Resources that change later are not picked up.
     */
    protected DataRepository(final Application application) {
        this.application = application;
        /* Start with disabled waiting Spinner */
        isLoading = new MutableLiveData<Boolean>(false);

        // Set the values here for app supported colors, so that every fragment view can use it
        Resources res = application.getResources();
        appPrimaryColor = res.getColor(R.color.colorPrimary);
        appAccentColor = res.getColor(R.color.colorAccent);
        appBackgroundColor = res.getColor(R.color.bravolin_white);
        appDarkPrimaryColor = res.getColor(R.color.colorPrimaryDark);
        appLightPrimaryColor = res.getColor(R.color.colorPrimary);
        appTextIconsColor = res.getColor(R.color.bravolin_white);
        appPrimaryTextColor = res.getColor(R.color.colorPrimaryText);
        appSecondaryTextColor = res.getColor(R.color.colorSecondaryText);
        appDividerColor = res.getColor(R.color.list_divider);

        programlist = new MutableLiveData<ChannelsReply.ProgramList>();

        // tvIcons, epgData, covers and gsIcons wrap the same map instances the fetch code mutates.
        // Observers always see the live map, and each setValue() only serves as the change signal.
        tvIcons = new MutableLiveData<HashMap<String, Drawable>>(tviconMap);

        epgData = new MutableLiveData<HashMap<String, EPGReply>>(epgMap);

        movieList = new MutableLiveData<ArrayList<MovieListReply.Movie>>();

        // coverMap is declared further down, but field initializers run before the constructor
        // body, so it is already non-null here.
        covers = new MutableLiveData<HashMap<String, Drawable>>(coverMap);

        moviePrice = new MutableLiveData<String>("");

        billItems = new MutableLiveData<ArrayList<GuestBillReply.BillItems>>();
        // start with loading bill
        billStatus = new MutableLiveData<String>("loading");
        billTotal = new MutableLiveData<String>("");

        mailItems = new MutableLiveData<ArrayList<GuestMessageReply.MailItems>>();
        messageCount = new MutableLiveData<Integer>(0);
        messagePending = new MutableLiveData<Integer>(0);

        guestServices = new MutableLiveData<ArrayList<GuestServiceReply>>();
        gsIcons = new MutableLiveData<HashMap<String, Drawable>>(gsiconMap);

    }

    /**
     * Not synchronized. Only the first caller's Application is kept; later arguments are ignored.
     */
    public static DataRepository getInstance(Application application) {
        if (instance == null) {
            instance = new DataRepository(application);
        }
        return instance;
    }

    public LiveData<Boolean> getIsLoading() {
        return isLoading;
    }

    /**
     * Uses postValue so it may be called from any thread. The setValue calls elsewhere in this
     * class must run on the main thread.
     */
    public void setIsLoading(boolean busy) {
        isLoading.postValue(busy);
    }

    public String getLastToken() {
        return lastToken;
    }

    public void setLastToken(String token) {
        lastToken = token;
    }

    /* ********************* ProgramList *********************** */
    public LiveData<ChannelsReply.ProgramList> getProgramlist() {
        Log.d(TAG, "getProgramlist()");
        // Reloads when nothing has arrived yet or the last request started more than an hour ago.
        // lastTV is stamped when the request is sent, not when the reply comes back.
        if (programlist.getValue() == null || Expired(lastTV) > ONE_HOUR_MS) {
            Log.d(TAG, "reload ProgramList");
            isLoading.setValue(true);
            lastTV = new Date();
            Amara.API().getChannels("TV", new ChannelsCallback() {
                @Override
                public void onPostSuccess(ChannelsReply reply) {
                    Log.d(TAG, "ProgramList onPostSuccess");
                    isLoading.setValue(false);
                    // when set, we notify now the TVFragment
                    programlist.setValue(reply.programList);
                    // UI part would like to have data, therefore we send bulk requests
                    sendMissingIconsRequest();
                }
            });
        }
        return programlist;
    }

    public LiveData<HashMap<String, Drawable>> getTvIcons() {
        return tvIcons;
    }

    /* ************ EPG Expiry and Fragment sync ************ */
    /* EPG is retrieved on-demand via updateEPG();
     *   the whole epgMap is set again as LiveData value to trigger observers
     */
    public LiveData<HashMap<String, EPGReply>> getEPG() {
        return epgData;
    }

    /**
     * isOutDated() marks the entry CALLING before the request goes out. Repeated calls for one
     * guid therefore send only one request until the reply replaces the entry. The same map is set
     * again only to notify observers.
     */
    public void updateEPG(final String guid) {
        if (isOutDated(guid)) {
            Amara.API().getEPG(guid, new GetEPGCallback() {
                @Override
                public void onPostSuccess(EPGReply reply) {
                    epgMap.put(guid, reply);       // update epgMap
                    epgData.setValue(epgMap);
                }
            });
        }
    }

    /**
     * Decides whether guid needs a fresh EPG and, when it returns true, marks the entry CALLING as
     * a side effect. A missing guid gets a placeholder entry, and a CALLING entry returns false.
     * An existing reply keeps its old data in the map while it is refetched.
     */
    private boolean isOutDated(final String guid){
        if (!epgMap.containsKey(guid)) {
            Log.v(TAG, "isOutdated: not yet in list "+guid);
            EPGReply reply = new EPGReply();
            reply.status = CALLING;
            epgMap.put(guid, reply);
            return true;
        }

        EPGReply reply = epgMap.get(guid);

        if (CALLING.equals(reply.status)){
            Log.v(TAG, "isOutdated: already calling "+guid);
            // Already in CALL ?  no need - we notify at the end of its call back
            return false;
        }

        // Reply exists
        if (reply.eventlist.events.isEmpty()) {
            Log.v(TAG, "isOutdated: no events " + reply.title);
            reply.status = CALLING;
            return true;
        }
        else if (reply.eventlist.events.size() == 1) {
            Log.v(TAG, "isOutdated: only one event " + reply.title);
            EPGReply.EPGEvent event = reply.eventlist.events.get(0);
            // duration is in minutes. Example: a start of 20:00 with duration 90 gives 20:00 +
            // 5,400,000 ms = 21:30.
            Date endDate = new Date(event.startdatetime.getTime() + event.duration * ONE_MIN_MS);
            if (endDate.getTime() < new Date().getTime()) {
                Log.w(TAG, "isOutdated: event endtime reached " + reply.title);
                reply.status = CALLING;
                return true;
            }
            else {
                return false;
            }
        }
        else {
            // With two or more events, the data is stale once the second event has started,
            // because the first one is then over.
            EPGReply.EPGEvent nextEvent = reply.eventlist.events.get(1);
            if (nextEvent.startdatetime.before(new Date())) {
                Log.v(TAG, "isOutdated: second event already started " + reply.title);
                reply.status = CALLING;
                return true;
            }
            else {
                return false;
            }
        }
    }

    /* ********** App colors ************** */
    public int getAppPrimaryColor() {
        return appPrimaryColor;
    }

    public int getAppAccentColor() {
        return appAccentColor;
    }

    public int getAppBackgroundColor() {
        return appBackgroundColor;
    }

    public int getAppDarkPrimaryColor() {
        return appDarkPrimaryColor;
    }

    public int getAppLightPrimaryColor() {
        return appLightPrimaryColor;
    }

    public int getAppTextIconsColor() {
        return appTextIconsColor;
    }

    public int getAppPrimaryTextColor() {
        return appPrimaryTextColor;
    }

    public int getAppSecondaryTextColor() {
        return appSecondaryTextColor;
    }

    public int getAppDividerColor() {
        return appDividerColor;
    }

    /* *************** Movie List   *********************** */
    public LiveData<ArrayList<MovieListReply.Movie>> getMovieList()  {
        Log.d(TAG, "getMovieList()");
        // Same one-hour rule as the program list; the timestamp is taken when the request is sent.
        if (movieList.getValue() == null || Expired(lastMovies) > ONE_HOUR_MS) {
            isLoading.setValue(true);
            lastMovies = new Date();
            Amara.API().getMovies(new GetMoviesListCallback() {
                @Override
                public void onPostSuccess(MovieListReply reply) {
                    Log.d(TAG, "MovieList onPostSuccess");
                    isLoading.setValue(false);
                    // when set, we notify now the MovieFragment
                    movieList.setValue(reply.movie);
                    // UI part would like to have data, therefore we send bulk requests
                    sendMissingCoverRequests();
                }
            });
        }
        return this.movieList;
    }

    public LiveData<HashMap<String, Drawable>> getCovers() {
        return this.covers;
    }

    public void updateMoviePrice(String ordernumber) {
        Amara.API().getMoviePrice(ordernumber, new GetMoviePriceCallback() {
            @Override
            public void onPostSuccess(MoviePriceReply reply) {
                // A non-"OK" reply leaves the previous price in place.
                if ("OK".equals(reply.status)) {
                    moviePrice.setValue(reply.value);
                }
            }
        });
    }

    public LiveData<String> getMoviePrice() {
        return this.moviePrice;
    }

    public void orderMovie(String ordernumber) {
        isLoading.setValue(true);
        Amara.API().orderMovie(ordernumber, new OrderMovieCallback() {
            @Override
            public void onPostSuccess(SimpleReply reply) {
                isLoading.setValue(false);
                // Movie order has been sent
            }
        });
    }

    public LiveData<ArrayList<GuestBillReply.BillItems>> getBillItems() {
        // The bill is refreshed at most every two minutes (120,000 ms) through this getter;
        // updateBill() can still be called directly.
        if (billItems.getValue() == null || Expired(lastBill) > 2 * ONE_MIN_MS) {
            updateBill();
        }
        return this.billItems;
    }
    public LiveData<String> getBillStatus() {
        return billStatus;
    }

    /* total amount to pay */
    public LiveData<String> getBillTotal() {
        return billTotal;
    }

    /**
     * isLoading is cleared only when progress equals "complete", ignoring case. Any other progress
     * keeps the spinner up and is published through billStatus. lastBill is stamped right after
     * the request is sent.
     */
    public void updateBill() {
        isLoading.setValue(true);
        Amara.API().getBill(new GetGuestBillCallback() {
            @Override
            public void onPostSuccess(GuestBillReply reply) {
                Log.d(TAG, "getBillItems onPostSuccess");
                // when set, we notify now the MyBillFragment
                billItems.setValue(reply.billItems);
                billTotal.setValue(reply.totalAmount);
                if ("complete".equalsIgnoreCase(reply.progress)) {
                    isLoading.setValue(false);
                }
                Log.d(TAG, "setBillStatus "+reply.progress);
                billStatus.setValue(reply.progress);
            }
        });
        lastBill = new Date();
    }

    public LiveData<ArrayList<GuestMessageReply.MailItems>> getMailItems() {
        Log.d(TAG, "getMailItems");
        // Any elapsed millisecond counts as expired, so the mail list is reloaded on practically
        // every call.
        if (mailItems.getValue() == null || Expired(lastMail) > 0L) {
            lastMail = new Date();
            isLoading.setValue(true);
            Amara.API().getMessages(new GetGuestMessagesCallback() {
                @Override
                public void onPostSuccess(GuestMessageReply reply) {
                    Log.d(TAG, "getMessages onPostSuccess");
                    // when set, we notify now the Message Fragment
                    mailItems.setValue(reply.mailItems);
                    isLoading.setValue(false);
                }
            });
        }
        return this.mailItems;
    }

    /**
     * Never throttled: every call sends a request. The reply updates both messageCount and
     * messagePending.
     */
    public LiveData<Integer> getMessageCount() {
        Log.d(TAG, "getMessageCount");

        Amara.API().getMessageCount(new GetGuestMessageCountCallback() {
                @Override
                public void onPostSuccess(GuestMessageCountReply reply) {
                    Log.d(TAG, "getMessageCount onPostSuccess");
                    // when set, we notify now the Message Fragment
                    messageCount.setValue(reply.numMails);
                    messagePending.setValue(reply.numPending);
                }
            });

        return this.messageCount;
    }

    public void setMessageRead(String messageId) {
        Log.d(TAG, "setMessageRead");

        Amara.API().setMessageRead(messageId, new SetGuestMessageReadCallback() {
            @Override
            public void onPostSuccess(GuestMessageReadReply reply) {
                Log.d(TAG, "setMessagesRead onPostSuccess");
            }
        });
    }

    public LiveData<Integer> getMessagePending() {
        return this.messagePending;
    }

    /* Returns all GuestServices available at this hotel
       We throttle this call, since guest services are not easy to change */
    public LiveData<ArrayList<GuestServiceReply>> getGuestServices() {
        Log.d(TAG, "getGuestServices");
        // Guest services are refetched at most every ten minutes (600,000 ms). The language is
        // read from the default locale at request time, so a cached list keeps the language of its
        // last fetch.
        if (guestServices.getValue() == null || Expired(lastGService) > 10 * ONE_MIN_MS) {
            isLoading.setValue(true);
            lastGService = new Date();
            String languageOfUser = Locale.getDefault().getLanguage();

            Amara.API().getGuestServices(languageOfUser, new GuestServicesCallback() {
                @Override
                public void onPostSuccess(ArrayList<GuestServiceReply> reply) {
                    Log.d(TAG, "GuestServiceList onPostSuccess");
                    isLoading.setValue(false);
                    // when set, we notify now the FragmentGuestServices
                    guestServices.setValue(reply);
                    // UI part would like to have data shortly, therefore we send bulk requests as well and trigger again
                    sendMissingGSIconsRequest();
                }
            });
        }
        return this.guestServices;
    }

    public LiveData<HashMap<String, Drawable>> getGsIcons() {
        return this.gsIcons;
    }

    /* Order one guestservice - read its localID */
    public void orderGuestservice(int gscId, String comment) {
        isLoading.setValue(true);
        String languageOfUser = Locale.getDefault().getLanguage();
        // One millisecond after the epoch makes Expired() return a huge value, so the next
        // getGuestServices() always reloads.
        lastGService = new Date(1);
        // Trigger refresh when returning to AllGuestServices

        Amara.API().orderGuestService(gscId, languageOfUser, comment, new GuestServiceOrderCallback() {
            @Override
            public void onPostSuccess(SimpleReply reply) {
                isLoading.setValue(false);
                // Guest service order has been sent
            }
        });

    }

    /* The following code supports the old cached images implementation
    * We maintain here now 2 maps - the old one to reuse images found locally
    * and the new one will receive the result of each specific call
    * And then updating and notifying all Fragments */

    private HashMap<String, Drawable> coverMap = new HashMap<String, Drawable>();  // holds all EMS covers by EMS numbers

    /**
     * Durations in milliseconds, compared against Expired().
     */
    private static final long ONE_SEC_MS  = 1000;
    private static final long ONE_MIN_MS  = 1000 * 60;
    private static final long ONE_HOUR_MS  = 1000 * 60 * 60;

    /* This method fills in the missing tv logos. */
    private void sendMissingIconsRequest() {
        Log.d(TAG, "sendMissingIconsRequest");
        /* we filter around the old cache - are there missing TV channel logos ?*/
        tviconMap.clear();

        String[] files = application.fileList();
        for (int i = 0; i < files.length; i++) {
            String filename = files[i];
            /* icons from tv channels have cloudId as file id */

            if (isCloudId(filename) && !tviconMap.containsKey(filename)) {
                File f = application.getFileStreamPath(filename);
                Log.d(TAG, "reusing tvicon previously stored " + filename);
                try {
                    Drawable d = Drawable.createFromPath(f.getAbsolutePath());
                    // A file that doesn't decode gives null; it is removed like an unreadable one.
                    if (d != null) tviconMap.put(filename, d);
                    else f.delete();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    // Removing an unreadable file means the next rebuild no longer finds it, so
                    // that logo is downloaded again.
                    f.delete();
                }
            }
        }

        // cache the logos we need for channels list
        for (final ChannelsReply.Program program : programlist.getValue().program) {
            Log.d(TAG, "program: " + program.name);
            // Programs without a cloudid get no logo.
            if (!TextUtils.isEmpty(program.cloudid)) {
                Log.d(TAG, "--cloudid " + program.cloudid);
                if (!tviconMap.containsKey(program.cloudid)) {
                    // trigger now the download
                    Log.d(TAG, "----calling ...");

                    Amara.API().getChannelLogo(program.cloudid, new GetMovieCoverCallback() {
                        @Override
                        public void onPostSuccess(byte[] image) {
                            if (image != null) {
                                Log.d(TAG, "got logo " + program.cloudid);
                                // Each downloaded image goes through CoverHolder.DirectCache with
                                // the cloudid, and the returned Drawable is what gets put into the
                                // map.
                                Drawable d = CoverHolder.DirectCache(application, image, program.cloudid);
                                tviconMap.put(program.cloudid, d);
                                Log.d(TAG, "filled tviconMap #" + tviconMap.size() );
                                tvIcons.setValue(tviconMap);
                            } else {
                                Log.w(TAG, "Movie cover not retrieved");
                            }
                        }
                    });
                }
            }
        }
    }

    /* This method fills in the missing movie covers. */
    private void sendMissingCoverRequests() {
        Log.d(TAG, "sendMissingCoverRequests");
        /* we filter around the old cache - are there missing movie covers ?*/
        coverMap.clear();

        String[] files = application.fileList();
        for (int i = 0; i < files.length; i++) {
            String filename = files[i];
            Log.d(TAG, "local file " + filename);
            if (isCover(filename) && !coverMap.containsKey(filename)) {
                File f = application.getFileStreamPath(filename);
                Log.d(TAG, "reusing cover previously stored " + filename);
                try {
                    Drawable d = Drawable.createFromPath(f.getAbsolutePath());
                    // A file that doesn't decode gives null; it is removed and fetched again.
                    if (d != null) coverMap.put(filename, d);
                    else f.delete();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    Log.e(TAG, "deleting file...");
                    f.delete();
                }
            }
        }

        // cache all movie covers for all languages
        for (final MovieListReply.Movie movie : movieList.getValue()) {
            Log.d(TAG, "movie: " + movie.id);

            for (final MovieListReply.Movie.Language mm : movie.language) {
                Log.d(TAG, "--orderno: " + mm.orderno);
                if (!coverMap.containsKey(mm.orderno)) {
                    // trigger now the download
                    Log.d(TAG, "----calling ...");

                    Amara.API().getMovieCover(mm.orderno, new GetMovieCoverCallback() {
                        @Override
                        public void onPostSuccess(byte[] image) {
                            if (image != null) {
                                Log.d(TAG, "got cover " + mm.orderno);
                                Drawable d = CoverHolder.DirectCache(application, image, mm.orderno);
                                coverMap.put(mm.orderno, d);
                                Log.d(TAG, "filled coverMap #" + coverMap.size() );
                                covers.setValue(coverMap);
                            } else {
                                Log.w(TAG, "Movie cover not retrieved");
                            }
                        }
                    });
                }
            }
        }
    }

    /* This method fills in the missing guest service icons. */
    private void sendMissingGSIconsRequest() {
        Log.d(TAG, "sendMissingGSIconsRequest");
        /* we filter around the old cache - are there missing GS Icons  ?*/
        gsiconMap.clear();

        String[] files = application.fileList();
        for (int i = 0; i < files.length; i++) {
            String filename = files[i];
            // One single directory for icons and movies
            if (!isCloudId(filename)) {
                isCover(filename);
            }
        }

        // cache the icons we need for the guest services list
        for (final GuestServiceReply gs : guestServices.getValue()) {
            Log.d(TAG, "gs " + gs.title);

            // gsiconMap was emptied above and nothing refills it from local files, so every
            // service icon is requested again on each call.
            if (!gsiconMap.containsKey(gs.icon)) {
                // trigger now the download
                Log.d(TAG, "---- calling ...");

                Amara.API().getGuestServiceIcon(gs.icon, new GuestServicesIconCallback() {
                    @Override
                    public void onPostSuccess(byte[] image) {
                        if (image != null) {
                            Log.d(TAG, "got icon " + gs.icon);
                            Drawable d = CoverHolder.DirectCache(application, image, gs.icon);
                            gsiconMap.put(gs.icon, d);
                            gsIcons.setValue(gsiconMap);
                        }
                    }
                });
            }

        }
    }

    /**
     * A file counts as a TV logo when its whole name parses as an int in 1..9999. Example: "0042"
     * gives 42 and counts, while "0", "-5", "12345" and non-numeric names do not.
     */
    private boolean isCloudId(String filename) {
        try {
            int n = Integer.parseInt(filename);
            Log.d(TAG, "cloudId ? "+ n);
            // if this is a number, it is likely to be a cloudid
            return (n <= 9999) & (n > 0);
        } catch (Exception e) {
        }
        return false;
    }

    /* used for movie Covers: names with at least 8 characters, starting with EMS or numeric */
    private static boolean isCover(String filename) {
        if (filename.length() < 8) return false;
        try {
            if (filename.startsWith("EMS")) return true;

            int n = Integer.parseInt(filename);
            Log.d(TAG, "EMS number "+ n);
            return true;
        } catch (Exception e) {
            // not an movie EMS
            return false;
        }
    }

    /**
     * Returns milliseconds since lastRequested; callers compare it against the *_MS constants. The
     * log shows whole minutes only, e.g. 119,999 ms is logged as 1 min. A clock moved backwards
     * gives a negative value, which never counts as expired.
     */
    private long Expired(Date lastRequested) {
        Date now = new Date();
        long diff = now.getTime() - lastRequested.getTime();
        Log.d(TAG, "Expired "+diff/ONE_MIN_MS+" min");
        return diff;
    }
}
