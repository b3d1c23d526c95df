/*
 * An abstract callback that receives the SimpleReply sent after ordering a movie.
 */
package com.bravolin.amara.callback;

import com.bravolin.amara.data.SimpleReply;

public abstract class OrderMovieCallback {
	
	public abstract void onPostSuccess(SimpleReply reply);
	
}
