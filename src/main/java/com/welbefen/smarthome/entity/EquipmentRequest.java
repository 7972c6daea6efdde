/*
 * Holds a request's token, user, terminal code and equipment list, all set once by the constructor
 * and never changed by the class's own members.
 */
package com.welbefen.smarthome.entity;

public class EquipmentRequest {

    public EquipmentRequest(String req_token, String username, String terminal_code, EquipmentList equipment_list) {
        super();
        this.req_token = req_token;
        this.username = username;
        this.terminal_code = terminal_code;
        this.equipment_list = equipment_list;
    }

    private String req_token;
    private String username;
    private String terminal_code;
    private EquipmentList equipment_list;
}
