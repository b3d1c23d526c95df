/*
 * An abstract callback that receives the SimpleReply sent after ordering a guest service.
 */
package com.bravolin.amara.callback;

import com.bravolin.amara.data.SimpleReply;

public abstract class GuestServiceOrderCallback {
	
	public abstract void onPostSuccess(SimpleReply reply);
	
}
