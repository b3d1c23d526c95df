/*
 * An abstract callback that receives an image as a raw byte array.
 */
package com.bravolin.amara.callback;

public abstract class GetMovieCoverCallback {

	public abstract void onPostSuccess(byte[] bytes);


}
