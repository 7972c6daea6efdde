/*
 * Holds a list of FamilyInfo entries with a version number.
 */
package com.welbefen.smarthome.entity;

import java.util.ArrayList;

public class FamilyMessages {

	public ArrayList<FamilyInfo> familyAllMessages;
	public int version;
	
}
