/*
 * Provides one shared object for the room pairing, TV control, channel and EPG, movie, bill,
 * message and guest service calls. getInstance builds it on the first call, creating a
 * CloudServicesApi from the service key. Every interface method then passes its arguments
 * unchanged to that service and returns whatever it returns. The TV and room numbers are therefore
 * read from the service rather than kept here. Requests that take a callback report their outcome
 * through it, not through a return value.
 */
package com.bravolin.amara;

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

/**
 * Singleton that forwards all calls to the cloud services API.
 */
public class AmaraAPI implements AmaraInterface {

	
	/**
	 * Set once in the constructor and used by every method, so this wrapper adds no behaviour of
	 * its own and acts exactly as the CloudServicesApi built for the first key.
	 */
	private AmaraInterface service = null;
	/**
	 * Null until the first getInstance call, then shared by all callers for the life of the class.
	 */
	private static AmaraAPI instance;
	private String token;
	/**
	 * Protected, so only subclasses and this package can build one directly. Each such instance
	 * gets its own service bound to the service key given here.
	 */
	protected AmaraAPI(String serviceKey) {
		service = new CloudServicesApi(serviceKey);
	}
	/**
	 * The service key is used only when no instance exists yet. Later calls return that first
	 * instance and ignore their argument, so passing a different key has no effect.
	 */
	public static AmaraAPI getInstance(String serviceKey) {
		if(instance == null)
			instance = new AmaraAPI(serviceKey);
		return instance;
	}
	
	@Override
	public void isLoggedIn(AsyncCallback callback) {
		// The login state is reported only through the callback, because this method returns
		// nothing.
		service.isLoggedIn(callback);

	}

	@Override
	public void login(String code, PairRoomCallback callback) {
		// The pairing code is passed as given, and the PairRoomCallback receives the outcome.
		service.login(code, callback);
		
	}

	@Override
	public void setTvNo(String tvNo) {
		// The number is stored by the service, not here, so getTvNo reads back whatever the
		// service holds.
		service.setTvNo(tvNo);
		
	}

	@Override
	public String getTvNo() {
		
		return service.getTvNo();
	}

	@Override
	public String getRoomNo() {
		return service.getRoomNo();
	}

	@Override
	public String getTvList() {
		return service.getTvList();
	}

	@Override
	public void sendKeyCode(String keyCode) {
		service.sendKeyCode(keyCode);
	}

	@Override
	public void switchTV(String prog) {
		service.switchTV(prog);
	}

	@Override
	public void getChannels(String media, ChannelsCallback callback) {
		service.getChannels(media, callback);
	}

	@Override
	public void getChannelLogo(String imageId, GetMovieCoverCallback callback) {
		// Channel logos use the same callback type as movie covers, so one image handler can serve
		// both requests.
		service.getChannelLogo(imageId,callback);
	}

	@Override
	public void getEPG(String channelid, GetEPGCallback callback) {
		service.getEPG(channelid,callback);
	}

	@Override
	public void getEPGall(GetEPGallCallback callback) {
		service.getEPGall(callback);
	}

	@Override
	public void getMovies(GetMoviesListCallback callback) {
		service.getMovies(callback);
		
	}

	@Override
	public void getMovieCover(String imageId, GetMovieCoverCallback callback) {
		service.getMovieCover(imageId,callback);
	}

	@Override
	public void getMoviePrice(String movieId, GetMoviePriceCallback callback) {
		service.getMoviePrice(movieId,callback);
	}
	@Override
	public void orderMovie(String movieId, OrderMovieCallback callback) {
		service.orderMovie(movieId,callback);
	}

	@Override
	public void getBill(GetGuestBillCallback callback) {
		service.getBill(callback);
	}

	@Override
	public void getMessageCount(GetGuestMessageCountCallback callback) {
		service.getMessageCount(callback);
	}

	@Override
	public void getMessages(GetGuestMessagesCallback callback) {
		service.getMessages(callback);
	}

	@Override
	public void setMessageRead(String messageId, SetGuestMessageReadCallback callback) {
		service.setMessageRead(messageId,callback);
	}
	@Override
	public void sendGCMregistration(String regId) {
		service.sendGCMregistration(regId);
	}
	@Override
	public void getGuestServices(String lang, GuestServicesCallback callback) {
		service.getGuestServices(lang,callback);
	}
	@Override
	public void getGuestServiceIcon(String imageId, GuestServicesIconCallback callback) {
		service.getGuestServiceIcon(imageId,callback);
	}
	@Override
	public void orderGuestService(int serviceId, String lang, String guestMessage, GuestServiceOrderCallback callback) {
		// All four arguments are forwarded in the order received.
		service.orderGuestService(serviceId, lang, guestMessage, callback);
	}

}
