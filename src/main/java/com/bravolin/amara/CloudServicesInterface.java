/*
 * Declares the backend's HTTP endpoints as a Retrofit interface: Retrofit generates the
 * implementation, and each method returns a Call that the caller runs with execute or enqueue to
 * get the typed reply. Every method except getChannelLogo sends the service_key and guest_token
 * headers. Path values replace the matching {name} segments in a relative path, which Retrofit
 * resolves against the base URL set on its builder. Streaming methods hand back a raw
 * ResponseBody, which the caller must read and close.
 */
package com.bravolin.amara;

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

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface CloudServicesInterface {
	
	/**
	 * The credentials travel only in headers, so the POST carries no form fields or body
	 * parameters.
	 */
	@SuppressWarnings("rawtypes")
	@POST("login")
	@Headers({"Content-Type: application/x-www-form-urlencoded" })
	Call<LoginResult> 	loginMe(
		@Header("service_key") String service_key,
		@Header("guest_token") String guest_token
	);
	
	/**
	 * Retrofit URL-encodes roomNo before putting it into the path, so a value containing a slash
	 * cannot add a path segment.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@POST("rooms/{roomNo}")
	Call<RequestReply> getRoom(
		@Header("service_key") String service_key, 
		@Header("guest_token") String guest_token,
		@Path("roomNo")String roomNo
	);
	
	@GET("guestbill/{roomNo}")
	Call<GuestBillReply> getBill(
		@Header("service_key") String service_key, 
		@Header("guest_token") String guest_token,
		@Path("roomNo")String roomNo
	);

	/**
	 * Binding is by name, not by argument order, so roomNo "101" with media "tv" requests
	 * channels/tv/101.
	 */
	@SuppressWarnings({"unchecked" })
	@GET("channels/{media}/{roomNo}")
	Call<ChannelsReply> getChannels(
		@Header("service_key") String service_key, 
		@Header("guest_token") String guest_token,
		@Path("roomNo")String roomNo,
		@Path("media")String media
	);
	
	/**
	 * Fetches the programme guide for one channel by its guid, while getEPGall fetches the guide
	 * without a guid.
	 */
	@GET("epg/{guid}")
	Call<EPGReply> getEPG(
		@Header("service_key") String service_key, 
		@Header("guest_token") String guest_token,
		@Path("guid")String guid
	);
	
	@GET("epg")
	Call<EPGallReply> getEPGall(
		@Header("service_key") String service_key, 
		@Header("guest_token") String guest_token
	);
	
	@Streaming
	@GET("guestservices/icons/{icon}")
	Call<ResponseBody> getGuestserviceIcon(
		@Header("service_key") String service_key, 
		@Header("guest_token") String guest_token,
		@Path("icon")String icon
	);
	
	/**
	 * The reply is parsed as a JSON array, and lang becomes a query parameter: roomNo "101" with
	 * lang "en" requests guestservices/101?lang=en.
	 */
	@GET("guestservices/{roomNo}")
	Call<List<GuestServiceReply>> getGuestservices(
		@Header("service_key") String service_key, 
		@Header("guest_token") String guest_token,
		@Path("roomNo")String roomNo,
		@Query("lang") String lang
	);
	
	@GET("guestmessages/count/{roomNo}")
	Call<GuestMessageCountReply> getMessageCount(
		@Header("service_key") String service_key, 
		@Header("guest_token") String guest_token,
		@Path("roomNo")String roomNo
	);
	
	@GET("guestmessages/{roomNo}")
	Call<GuestMessageReply> getMessages(
		@Header("service_key") String service_key, 
		@Header("guest_token") String guest_token,
		@Path("roomNo")String roomNo
	);
	
	/**
	 * Returns the cover image as a streamed body; the caller reads the bytes and closes it.
	 */
	@Streaming
	@GET("cover/{foreignrefno}")
	Call<ResponseBody> getMovieCover(
		@Header("service_key") String service_key, 
		@Header("guest_token") String guest_token,
		@Path("foreignrefno")String foreignRefNo
	);
	
	/**
	 * Both values are path segments, in the order roomNo then orderNo.
	 */
	@GET("movie/{roomNo}/{orderno}")
	Call<MoviePriceReply> getMoviePrice(
		@Header("service_key") String service_key, 
		@Header("guest_token") String guest_token,
		@Path("roomNo")String roomNo,
		@Path("orderno")String orderNo
	);
	
	@GET("movies/{roomNo}")
	Call<MovieListReply> getMovies(
		@Header("service_key") String service_key, 
		@Header("guest_token") String guest_token,
		@Path("roomNo")String roomNo
	);
	
	/**
	 * The request combines a path, a query and a form body; id is written in decimal, so room
	 * "101", id 7 and lang "en" post guestMessage to guestservices/101/7?lang=en.
	 */
	@FormUrlEncoded
	@POST("guestservices/{roomNo}/{id}")
	@Headers({"Content-Type: application/x-www-form-urlencoded"})
	Call<SimpleReply> orderGuestservice(
		@Header("service_key") String service_key, 
		@Header("guest_token") String guest_token,
		@Path("roomNo")String roomNo,
		@Path("id")int id,
		@Query("lang") String lang,
		@Field("guestMessage") String guestMessage		
	);

	/**
	 * Unlike the other order call, every identifier here goes in the form body as room, tv and
	 * movieId, and none goes in the path.
	 */
	@FormUrlEncoded
	@POST("movie")
	@Headers({"Content-Type: application/x-www-form-urlencoded"})
	Call<SimpleReply> orderMovie(
		@Header("service_key") String service_key, 
		@Header("guest_token") String guest_token,
		@Field("room") String roomNo,
		@Field("tv") String tvNo,
		@Field("movieId") String movieId		
	);

	/**
	 * Posts the os and gcmToken form fields; the path uses the singular guestmessage.
	 */
	@FormUrlEncoded
	@POST("guestmessage/register")
	@Headers({"Content-Type: application/x-www-form-urlencoded" })
	Call<SimpleReply> sendGCMregistration(
		@Header("service_key") String service_key, 
		@Header("guest_token") String guest_token,
		@Field("os") String os,
		@Field("gcmToken") String gcmToken
	);	

	/**
	 * A POST with no body, in which room, TV and key code are all path segments.
	 */
	@POST("tv/keycode/{roomNo}/{tvNo}/{keycode}")
	Call<RequestReply> sendKeyCode(
		@Header("service_key") String service_key, 
		@Header("guest_token") String guest_token,
		@Path("roomNo")String roomNo,
		@Path("tvNo")String tvNo,
		@Path("keycode")String keycode
	);

	/**
	 * Uses PUT, and the channel goes in the final path segment.
	 */
	@PUT("tv/channel/{roomNo}/{tvNo}/{prog}")
	Call<RequestReply> switchTV(
		@Header("service_key") String service_key, 
		@Header("guest_token") String guest_token,
		@Path("roomNo")String roomNo,
		@Path("tvNo")String tvNo,
		@Path("prog")String prog
	);
	
	// Absolute URL, not resolved against the service base URL; the system property amara.logos
	// points it elsewhere
	String LOGOS = System.getProperty("amara.logos", "https://logos.example/public/tvlogos/");
	@Streaming
	@GET
	Call<ResponseBody> getChannelLogo(
		@Url String url
	);	

	/**
	 * This read marker is a GET, with the message id placed ahead of the room in the path.
	 */
	@GET("guestmessage/{id}/{roomNo}")
	Call<GuestMessageReadReply> setMessageRead(
		@Header("service_key") String service_key, 
		@Header("guest_token") String guest_token,
		@Path("id")String id,
		@Path("roomNo")String roomNo
	);	
	
}
