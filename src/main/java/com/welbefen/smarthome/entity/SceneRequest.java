/*
 * Request body for one scene in a family: id, name, picture and the content for each group.
 */
package com.welbefen.smarthome.entity;

import java.util.ArrayList;

public class SceneRequest{
    public String req_token;
    public String username;
    public int id_family;
    public int info_id;
    public String info_name;
    public int picture;
    public ArrayList<SceneContent> scene_content;
}
