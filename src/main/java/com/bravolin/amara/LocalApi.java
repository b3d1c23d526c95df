/*
 * Implements AmaraInterface with in-memory state only: the room number, TV list and selected TV
 * are plain fields. Only the three getters and setTvNo have bodies. Every request method, such as
 * login, getChannels and orderMovie, returns at once without touching the network or calling its
 * callback. So a caller that waits for onPostSuccess through this class gets no reply.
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

public class LocalApi implements AmaraInterface {

	/**
	 * Nothing in this class assigns roomNo, so getRoomNo returns null.
	 */
	private String roomNo;
	/**
	 * No method here writes tvList, so getTvList also yields null.
	 */
	private String tvList;
	/**
	 * This is the only field with a setter; getTvNo returns whatever setTvNo last stored, or null
	 * before the first call.
	 */
	private String tvNo;

	@Override
	public void login(String code, PairRoomCallback pairAmaraCallback) {
	}

	@Override
	public void isLoggedIn(AsyncCallback getIsLoggedInCallback) {
	}

	@Override
	public void sendGCMregistration(String gCMRegistrationID) {
	}

	@Override
	public void getChannels(String media, ChannelsCallback getChannelsCallback) {
	}

	@Override
	public void getEPG(String channelsGUID, GetEPGCallback getEPGCallback) {
	}

	@Override
	public void getEPGall(GetEPGallCallback getEPGallCallback) {
	}

	@Override
	public void getGuestServices(String lang,
			GuestServicesCallback getGuestServicesCallback) {
	}

	@Override
	public void getGuestServiceIcon(String iconName,
			GuestServicesIconCallback getIconCallback) {
	}

	@Override
	public void getMessageCount(GetGuestMessageCountCallback getMessageCountCallback) {
	}

	@Override
	public void getMessages(GetGuestMessagesCallback getMessagesCallback) {
	}

	@Override
	public void getBill(GetGuestBillCallback getGuestBillCallback) {
	}

	@Override
	public void getMovies(GetMoviesListCallback getMoviesCallback) {
	}

	@Override
	public void getMovieCover(String foreignRefNo, GetMovieCoverCallback getMovieCoverCallback) {
	}

	@Override
	public void getChannelLogo(String cloudId, GetMovieCoverCallback getChannelLogoCallback) {
	}
	
	@Override
	public void getMoviePrice(String orderNo, GetMoviePriceCallback getMoviePriceCallback) {
	}

	@Override
	public void sendKeyCode(String keyCode) {
	}

	@Override
	public void switchTV(String progName) {
	}

	@Override
	public String getRoomNo() {
		return roomNo;
	}

	@Override
	public void orderGuestService(int id, String lang, String guestMessage, GuestServiceOrderCallback callback) {
	}

	@Override
	public void orderMovie(String movieId, OrderMovieCallback callback) {
	}

	/**
	 * The value is stored unchecked, so null or an empty string is accepted and later read back
	 * unchanged through getTvNo.
	 */
	@Override
	public void setTvNo(String tvNo) {
		this.tvNo  = tvNo;
	}

	@Override
	public String getTvList() {
		return tvList;
	}

	@Override
	public String getTvNo() {
		return tvNo;
	}
	
	@Override
	public void setMessageRead(String id, SetGuestMessageReadCallback setGuestMessageReadCallback) {
		
	}

}
