package com.welbefen.call.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.welbefen.call.service.KeepAliveClient;
import com.welbefen.smarthome.dbmanager.DbHelper;

/**
 * Settings and state of the intercom: the proxy address, whether the keep-alive service may run,
 * the house numbers it registers (table tb_house), and the start and end of a call.
 */
public class CallConfig {
    public static final String ACTION_CALLING = "com.welbefen.call.action.CALLING.Receiver";
    public static final String ACTION_CALL_END = "com.welbefen.call.action.CALL_END";

    /** Called once by the app: debug mode of the client and the proxy servlet's address. */
    public static void init(Context context, boolean debugMode, String serverUrl) {
        PrefHelper prefs = new PrefHelper(context);
        prefs.putBoolean("connectEnabled", true);
        prefs.putString("serverUrl", serverUrl);
        KeepAliveClient.getInstance().setDebugMode(debugMode);
    }

    public static boolean isConnectEnabled(Context context) {
        return new PrefHelper(context).getBoolean("connectEnabled");
    }

    public static String getServerUrl(Context context) {
        return new PrefHelper(context).getString("serverUrl");
    }

    /** A disabled service stops and does not reconnect (logout, forced logout, timeout). */
    public static void setServiceDisabled(Context context, boolean disabled) {
        new PrefHelper(context).putBoolean("serviceDisabled", disabled);
    }

    public static boolean isServiceDisabled(Context context) {
        return new PrefHelper(context).getBoolean("serviceDisabled");
    }

    public static void setConnected(Context context, boolean connected) {
        new PrefHelper(context).putBoolean("connected", connected);
    }

    public static void setCallActive(Context context, boolean active) {
        new PrefHelper(context).putBoolean("callActive", active);
    }

    /** Forgets the call state after a failed connection. */
    public static void resetState(Context context) {
        PrefHelper prefs = new PrefHelper(context);
        prefs.putBoolean("callActive", false);
        prefs.putBoolean("isCallIn", false);
    }

    /** Each entry is "houseNo,seq"; the rows replace those kept before. */
    public static void setHouseNos(Context context, String[] houses) {
        DbHelper db = new DbHelper(context);
        db.delete("tb_house", null, null);
        for (String house : houses) {
            String[] parts = house.split(",");
            ContentValues values = new ContentValues();
            values.put("House_No", parts[0].trim());
            values.put("House_Seq", parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
            db.insert("tb_house", values);
        }
    }

    /** The first kept house number, or null when none is kept. */
    public static String getHouseNo(Context context) {
        DbHelper db = new DbHelper(context);
        Cursor cursor = db.query("tb_house", new String[]{"House_No"}, null, null, "House_Id");
        String houseNo = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                houseNo = cursor.getString(0);
            }
            cursor.close();
        }
        db.closeDB();
        return houseNo;
    }

    /** The house code the proxy servlet is asked about. */
    public static String getHouseCode(Context context) {
        return getHouseNo(context);
    }

    /** Hands an incoming call to the app's call receiver (AjbCallReceiver). */
    public static void startCall(Context context, String deviceSn, String streamAddress, String houseNo, int ssrc) {
        setCallActive(context, true);
        Intent intent = new Intent(ACTION_CALLING);
        intent.setPackage(context.getPackageName());
        if (streamAddress != null) {
            String[] parts = streamAddress.split(",");
            intent.putExtra("HOST_IP", parts[0]);
            intent.putExtra("PORT", Integer.parseInt(parts[1]));
            intent.putExtra("UDP_PORT", Integer.parseInt(parts[2]));
        }
        intent.putExtra("ssrc", ssrc);
        intent.putExtra("deviceSn", deviceSn);
        intent.putExtra("houseNo", houseNo);
        context.sendBroadcast(intent);
    }

    /** Ends the current call: the answer screen closes. */
    public static void endCall(Context context) {
        setCallActive(context, false);
        Intent intent = new Intent(ACTION_CALL_END);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
