/*
 * Parsed unlock-code download: success flag, message and code list.
 */
package com.welbefen.opendoor.bean;

import java.util.List;

public class LoadUnlockCodeRsp {
	public String msg;
	public List<String> unLockCodes;
	public boolean success;
}
