/*
 * Pairs a group id with the channel states it sets, keeping the given list, as one part of a
 * scene's content.
 */
package com.welbefen.smarthome.entity;

import java.util.ArrayList;

public class SceneContent {

    int id_group;
    ArrayList<ChannelState> info_content;

    public SceneContent(int id,ArrayList<ChannelState> content){
        id_group=id;
        this.info_content=content;
    }
}
