/*
 * Receives the pairing result from CCProxyAPI, whether it succeeded or failed.
 */
package com.bravolin.rcontrol.ccproxy;

public abstract class CCProxyCallback {
    public abstract void onPostSuccess(CCProxyReply reply);
}
