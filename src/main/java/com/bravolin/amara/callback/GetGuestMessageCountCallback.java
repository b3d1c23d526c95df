/*
 * An abstract callback that receives the GuestMessageCountReply.
 */
package com.bravolin.amara.callback;

import com.bravolin.amara.data.GuestMessageCountReply;

public abstract class GetGuestMessageCountCallback {

	public abstract void onPostSuccess(GuestMessageCountReply messages);


}
