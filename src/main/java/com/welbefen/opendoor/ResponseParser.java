/*
 * Converts a downloaded body into a LoadUnlockCodeRsp for DownLoadTask.
 */
package com.welbefen.opendoor;

import com.welbefen.opendoor.bean.LoadUnlockCodeRsp;

public interface ResponseParser {

	LoadUnlockCodeRsp parser(String response);
}
