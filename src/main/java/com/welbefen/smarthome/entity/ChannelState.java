/*
 * Pairs a channel id with a state value; the package-private fields are set only by the
 * constructor.
 */
package com.welbefen.smarthome.entity;

public class ChannelState {
    int id_channel;
    int state;

    public ChannelState(int id, int state){
        id_channel=id;
        this.state=state;
    }
}
