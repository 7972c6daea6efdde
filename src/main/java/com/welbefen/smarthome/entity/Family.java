/*
 * Pairs a family's id with its name.
 */
package com.welbefen.smarthome.entity;

public class Family {
    public int idFamily;
    public String familyName;
}
