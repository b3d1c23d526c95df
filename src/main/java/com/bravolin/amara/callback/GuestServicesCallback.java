/*
 * An abstract callback that receives the guest services as a mutable ArrayList of
 * GuestServiceReply.
 */
package com.bravolin.amara.callback;

import com.bravolin.amara.data.GuestServiceReply;

import java.util.ArrayList;

public abstract class GuestServicesCallback {

	public abstract void onPostSuccess(ArrayList<GuestServiceReply> services);


}
