/*
 * Adds nothing to JCommonService; all of its behaviour comes from the JPush superclass.
 */
package com.welbefen.smarthome.push;

import cn.jpush.android.service.JCommonService;

public class AJBPushService extends JCommonService {
}
