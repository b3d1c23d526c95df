/*
 * Declares the operations a client of the room and guest services can call, together with a set of
 * single-bit feature constants. The methods fall into three groups: getters and setters for the
 * paired TV and room, commands with no result, and requests whose outcome arrives through a typed
 * callback. AmaraAPI implements it by forwarding each call to a CloudServicesApi.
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

public interface AmaraInterface {
	/**
	 * Each constant is a distinct power of two, from 1 up to 1 << 9 = 512, so they can be OR-ed
	 * into one int. For example, AMARA_TV | AMARA_MOVIES = 2 | 4 = 6, and (mask & AMARA_MOVIES) !=
	 * 0 tests a single bit. A new flag would need 1 << 10 to stay disjoint from these.
	 */
	public static final int AMARA_RC = 1;
	public static final int AMARA_TV = 1 << 1;
	public static final int AMARA_MOVIES = 1 << 2;
	public static final int GSERVICE = 1 << 3;
	public static final int SURVEY = 1 << 4;
	public static final int IMAGES_ON_TV = 1 << 5;
	public static final int AMARA_MESSAGES = 1 << 6;
	public static final int AMARA_VIEWBILL = 1 << 7;
	public static final int AMARA_APPLETV = 1 << 8;
	public static final int AMARA_CC = 1 << 9;

	/**
	 * Methods that take a callback return void and deliver their result only through it, while the
	 * getters below return a String directly.
	 */
	public void isLoggedIn(AsyncCallback callback);
	public void login(String code,PairRoomCallback cb);
	public void setTvNo(String tvNo);
	public String getTvNo();
	public String getRoomNo();
	public String getTvList();
	/**
	 * sendKeyCode, switchTV and sendGCMregistration have neither a callback nor a return value, so
	 * a caller gets no result back from them.
	 */
	public void sendKeyCode(String keyCode);
	public void switchTV(String prog);
	public void getChannels(String media, ChannelsCallback callback);
	public void  getChannelLogo(String imageId,GetMovieCoverCallback callback);
	public void  getEPG(String channelid,GetEPGCallback callback);
	public void  getEPGall(GetEPGallCallback callback);
	public void  getMovies(GetMoviesListCallback callback);
	public void  getMovieCover(String imageId,GetMovieCoverCallback callback);
	public void  getMoviePrice(String movieId,GetMoviePriceCallback callback);
	public void  orderMovie(String movieId,OrderMovieCallback callback);
	public void  getBill(GetGuestBillCallback callback);
	public void  getMessageCount(GetGuestMessageCountCallback callback);
	public void  getMessages(GetGuestMessagesCallback callback);
	public void  setMessageRead(String messageId,SetGuestMessageReadCallback callback);
	public void  sendGCMregistration(String regId);
	public void  getGuestServices(String lang, GuestServicesCallback callback);
	public void  getGuestServiceIcon(String imageId, GuestServicesIconCallback callback);
	/**
	 * serviceId is an int, whereas every other identifier parameter in this interface is a String.
	 */
	public void  orderGuestService(int serviceId, String lang, String guestMessage, GuestServiceOrderCallback callback);
}
