/*
 * An abstract callback that receives the EPGReply for a single channel.
 */
package com.bravolin.amara.callback;

import com.bravolin.amara.data.EPGReply;

public abstract class GetEPGCallback {

	public abstract void onPostSuccess(EPGReply epg);


}
