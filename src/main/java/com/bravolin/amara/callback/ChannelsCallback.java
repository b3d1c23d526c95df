/*
 * An abstract callback whose one method receives the parsed ChannelsReply.
 */
package com.bravolin.amara.callback;

import com.bravolin.amara.data.ChannelsReply;

public abstract class ChannelsCallback {

	public abstract void onPostSuccess(ChannelsReply channels);


}
