/*
 * An abstract callback whose one method receives the RequestReply.
 */
package com.bravolin.amara.callback;

import com.bravolin.amara.data.RequestReply;

public abstract class AsyncCallback {

	public abstract void onPostSuccess(RequestReply reply);


}
