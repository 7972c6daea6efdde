package com.welbefen.opendoor;

import com.welbefen.opendoor.bean.LoadUnlockCodeRsp;

/**
 * Receives DownLoadTask's parsed result on the UI thread; null when the download or parsing failed.
 */
public interface ResponseCallback {
	void onPostNetReq(LoadUnlockCodeRsp rsp);
}
