package com.welbefen.opendoor;

/**
 * Receives the result of one unlock on the main thread; the codes are listed at
 * UnlockHelper.sentResult.
 */
public interface UnLockCallBack {
	void onUnlockResult(int result);
}
