/*
 * Holds a channel number and channel name as strings, set only through the constructor.
 */
package com.welbefen.smarthome.entity;

public class ChannelRecord {
    public String num_channel;
    public String name_channel;

    public ChannelRecord(String numChannel, String nameChannel){
        this.num_channel = numChannel;
        this.name_channel = nameChannel;
    }
}
