/*
 * An abstract callback whose one method receives the MoviePriceReply.
 */
package com.bravolin.amara.callback;

import com.bravolin.amara.data.MoviePriceReply;

public abstract class GetMoviePriceCallback {

	public abstract void onPostSuccess(MoviePriceReply moviePrice);


}
