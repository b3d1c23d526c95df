/*
 * An abstract callback that receives the GuestMessageReadReply after a message is marked read.
 */
package com.bravolin.amara.callback;

import com.bravolin.amara.data.GuestMessageReadReply;

public abstract class SetGuestMessageReadCallback {
	
		public abstract void onPostSuccess(GuestMessageReadReply messages);
}
