/*
 * An abstract callback that receives the guest's messages as a GuestMessageReply.
 */
package com.bravolin.amara.callback;

import com.bravolin.amara.data.GuestMessageReply;

public abstract class GetGuestMessagesCallback {

	public abstract void onPostSuccess(GuestMessageReply messages);


}
