/*
 * Holds only a status, which defaults to ERR until it is set.
 */
package com.bravolin.amara.data;

public class SimpleReply {
    public String status = "ERR";
}
