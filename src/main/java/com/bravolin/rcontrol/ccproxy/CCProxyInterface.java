/*
 * Contract for sending a pairing code and answering through a callback.
 */
package com.bravolin.rcontrol.ccproxy;

public interface CCProxyInterface {
    void pairDevice(String code,
                    boolean isAppleTV,
                    final CCProxyCallback ccProxyCallback);
}
