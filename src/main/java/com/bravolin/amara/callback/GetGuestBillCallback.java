/*
 * An abstract callback whose one method receives the GuestBillReply.
 */
package com.bravolin.amara.callback;

import com.bravolin.amara.data.GuestBillReply;

public abstract class GetGuestBillCallback {

	public abstract void onPostSuccess(GuestBillReply bill);


}
