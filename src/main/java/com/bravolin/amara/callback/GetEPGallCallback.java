/*
 * An abstract callback that receives the EPGallReply holding the guide data.
 */
package com.bravolin.amara.callback;

import com.bravolin.amara.data.EPGallReply;

public abstract class GetEPGallCallback {

	public abstract void onPostSuccess(EPGallReply epg);


}
