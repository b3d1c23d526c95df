/*
 * An abstract callback that receives the LoginResult returned by pairing.
 */
package com.bravolin.amara.callback;

import com.bravolin.amara.data.LoginResult;

public abstract class PairRoomCallback {

	public abstract void onPostSuccess(LoginResult result);


}
