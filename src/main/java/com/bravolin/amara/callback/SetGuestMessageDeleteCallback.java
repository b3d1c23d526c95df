/*
 * An abstract callback for GuestMessageReadReply whose method is protected, not public.
 */
package com.bravolin.amara.callback;

import com.bravolin.amara.data.GuestMessageReadReply;

public abstract class SetGuestMessageDeleteCallback {

	protected abstract void onPostSuccess(GuestMessageReadReply messages);


}
