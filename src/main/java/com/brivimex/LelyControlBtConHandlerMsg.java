/*
 * Pairs an integer key with a payload object, both public and mutable.
 */
package com.brivimex;

public class LelyControlBtConHandlerMsg {
    public int key;
    public Object data;

    public LelyControlBtConHandlerMsg(int key, Object data) {
        this.key = key;
        this.data = data;
    }
}
