/*
 * Stand-in for the push SDK's com.igexin.sdk.message.GTTransmitMessage: a pass-through push
 * message, built by the GTIntentService stand-in from the intent's "payload" extra.
 */
package com.igexin.sdk.message;

public class GTTransmitMessage {

    private final byte[] payload;

    public GTTransmitMessage(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
