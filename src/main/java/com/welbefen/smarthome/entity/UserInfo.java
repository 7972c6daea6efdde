/*
 * Holds a user's account, name, id and optional remark. The three-argument constructor leaves
 * remark null, and admin is false from both constructors because nothing here sets it. Only
 * getters are provided.
 */
package com.welbefen.smarthome.entity;

public class UserInfo {

    public UserInfo(String account, String name, String userId) {
        super();
        this.account = account;
        this.name = name;
        this.userId = userId;
    }

    public UserInfo(String account, String name, String userId, String remark) {
        super();
        this.account = account;
        this.name = name;
        this.remark = remark;
        this.userId = userId;
    }

    String account;
    String name;
    String remark;
    String userId;
    boolean admin;


    public String getAccount() {
        return account;
    }


    public String getName() {
        return name;
    }


    public String getRemark() {
        return remark;
    }


    public String getUserId() {
        return userId;
    }

    /**
     * Inner, non-static class, so building one in code needs an enclosing UserInfo; it only holds
     * five public strings.
     */
    public class AccountResult {
        public String username;
        public String msg;
        public String nickname;
        public String phone;
        public String countryCode;
    }
}
