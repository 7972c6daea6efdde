/*
 * Maps each of its three constants to a string equal to its own name through a static EnumMap
 * filled when the class loads.
 */
package com.welbefen.smarthome.dbmanager;

import java.util.EnumMap;

public enum FieldTypeEnum {
	TEXT,String,NOTNULL;
	
	static EnumMap<FieldTypeEnum, String> enumMap = new EnumMap<FieldTypeEnum, String>(
			FieldTypeEnum.class);
	static {
		enumMap.put(TEXT, "TEXT");
		enumMap.put(String, "String");
		enumMap.put(NOTNULL, "NOTNULL");
	}
	public static String getFieldName(FieldTypeEnum fieldType){
	return	enumMap.get(fieldType);
	}
	
	public FieldTypeEnum[] getValus(){
	return	FieldTypeEnum.values();
	}
}
