/*
 * Pairs a channel's numeric id with its display name.
 */
package com.welbefen.smarthome.entity;

public class ChannelInfo {

    public int idChannel;
    public String nameChannel;
}
