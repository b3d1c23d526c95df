/*
 * An abstract callback that receives the movie list as a MovieListReply.
 */
package com.bravolin.amara.callback;

import com.bravolin.amara.data.MovieListReply;

public abstract class GetMoviesListCallback {

	public abstract void onPostSuccess(MovieListReply movies);


}
