/*
 * An abstract callback that receives a guest service icon as raw bytes.
 */
package com.bravolin.amara.callback;

public abstract class GuestServicesIconCallback {

	public abstract void onPostSuccess(byte[] bytes);


}
