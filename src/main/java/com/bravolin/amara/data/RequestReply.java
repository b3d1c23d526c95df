/*
 * A generic reply: the result code defaults to ERR and the reply text to empty.
 */
package com.bravolin.amara.data;

public class RequestReply {
    public String resultCode = "ERR";
    public String reply = "";
}
