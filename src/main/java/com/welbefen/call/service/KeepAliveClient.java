/*
 * Opens the TCP keep-alive connection for the call service and passes the socket to a
 * ConnectListener. The address arrives as "host,tcpPort,udpPort" text, either directly through
 * applyConfig or setAddress, or from an HTTP proxy that FetchAndConnectTask queries with the house
 * code. Every attempt runs on the single-thread executor, so attempts run one at a time. Each
 * attempt ends in connectTo, which sends one 26-byte registration packet per usable row of
 * tb_house. The listener hears the outcome either way: the open socket and the CallParams on
 * success, two nulls on failure.
 */
package com.welbefen.call.service;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.welbefen.call.util.ByteUtils;
import com.welbefen.call.util.CallConfig;
import com.welbefen.call.util.CallParams;
import com.welbefen.call.util.CommandConstants;
import com.welbefen.smarthome.dbmanager.DbHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keep-alive network client
 */
public class KeepAliveClient{
    private static final String TAG = "KeepAliveClient";
    private static volatile KeepAliveClient instance;
    /**
     * Runs every connect and fetch task in submission order. It is created in getInstance, so
     * getInstance must run before applyConfig or fetchConfig submit work.
     */
    public static ExecutorService executor;

    private ConnectListener listener;
    private Socket socket = null;
    private DataOutputStream output;
    private String host;
    private int port;
    private int udpPort = 9090;
    private Context context;
    private Cursor cursor = null;

    private DbHelper dbHelper = null;
    private boolean debugMode = false;
    /**
     * Gate for setAddress: while false, addresses passed there are ignored and no attempt is made.
     */
    private boolean shouldConnect = false;

    /**
     * FetchAndConnectTask rewrites this on every run, from baseUrl or from the welbefen.host
     * system property, before it is read.
     */
    private String serverUrl = "http://" + System.getProperty("welbefen.host", "203.0.113.10") + ":6767/proxyserver/ProxyServlet";
    private String baseUrl = "";

    /**
     * Replaced by each attempt and handed to the listener with the socket on success.
     */
    private CallParams config = null;

    public static KeepAliveClient getInstance(){
        if(instance == null){
            synchronized(KeepAliveClient.class){
                instance = new KeepAliveClient();
            }
        }
        if(executor == null){
            executor = Executors.newSingleThreadExecutor();
        }
        return instance;
    }
    public void setContext(Context context){
        this.context = context;
    }
    public void setDebugMode(boolean debugMode){
        this.debugMode = debugMode;
    }
    /**
     * Connects at once to callinfo's "host,tcpPort,udpPort"; asks the proxy when it is empty or bad
     */
    public void applyConfig(String callinfo){
        if(callinfo!=null && !"".equals(callinfo)){
            try{
                callinfo = callinfo.trim();
                // Fewer than three parts, or a non-numeric port, throws here and the catch falls
                // back to the proxy lookup. Parts after the third are ignored.
                String[] parts = callinfo.split(",");
                this.host = parts[0].trim();
                this.port = Integer.parseInt(parts[1].trim());
                this.udpPort = Integer.parseInt(parts[2].trim());
            } catch (Exception e){
                e.printStackTrace();
                fetchConfig();
                return;
            }
            // The connect runs on the executor thread, so this method returns before the socket is
            // open; the caller learns the outcome only through the listener.
            executor.submit(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    config = new CallParams();
                    config.setHost(host);
                    config.setPort(port);
                    config.setUdpPort(udpPort);
                    config.setStreamAddress(host + "," + port + "," + udpPort);
                    config.setHouseNo(CallConfig.getHouseNo(context));
                    return connectTo(config);
                }
            });
        }else{
            fetchConfig();
        }

    }
    public void setBaseUrl(String baseUrl){
        this.baseUrl = baseUrl;
    }
    public void setListener(ConnectListener listener){
        this.listener = listener;
    }
    public void setShouldConnect(boolean shouldConnect){
        this.shouldConnect = shouldConnect;
    }
    /**
     * Connects to the address ("host,tcpPort,udpPort"; empty asks the proxy), if connecting is enabled
     */
    public void setAddress(String address){
        if(shouldConnect){
            applyConfig(address);
        }
    }
    public void fetchConfig(){
        executor.submit(new FetchAndConnectTask());
    }

    /**
     * Connects to host:port and sends one registration packet per stored house
     * @return int 144 when connected and the packets are sent, 145 on failure (also with no house stored)
     */
    private int connectTo(CallParams config){
        Log.e(TAG, "开始尝试建立连接！。。。");
        try{
            // A new socket for each attempt; this field is what the close after the try acts on.
            socket = new Socket();

            socket.connect(new InetSocketAddress(this.host, this.port), 10000); // 10 s connect timeout
            Log.e(TAG, "keepaliveserver Connection established to-- "+this.host+":"+this.port);
            // get the server's output stream
            output = new DataOutputStream(socket.getOutputStream());
            DbHelper dbHelper = new DbHelper(this.context);
            // Rows come in House_Id order, and packets are written in that same order.
            cursor = dbHelper.queryRaw("select * from tb_house order by House_Id");
            // With no house rows nothing is sent: control leaves the try and reaches the socket
            // close and the null callback below.
            if(null == cursor || cursor.getCount() <= 0){
                Log.e(TAG, "null == cursor || cursor.getCount() <= 0");
                if (null != cursor) {
                    cursor.close();
                    cursor = null;
                }
                dbHelper.close();
            } else {
                Log.i(TAG, "cursor count:" + cursor.getCount());
                //one registration packet for each house
                while (cursor.moveToNext()) {
                    String houseNo = cursor.getString(cursor.getColumnIndex("House_No"));
                    int houseSeq = cursor.getInt(cursor.getColumnIndex("House_Seq"));
                    Log.e(TAG, "houseNo1数据是:" + houseNo);
                    // Rows with a null or empty House_No are skipped and send no packet.
                    if (null != houseNo && houseNo.length() > 0) {
                        //registration packet
                        byte[] cmdHead = CommandConstants.CMD_HEAD;
                        byte[] extend = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
                        byte[] houseByte = ByteUtils.toBytes(houseNo);
                        byte[] houseSeqByte = ByteUtils.toBytes("" + houseSeq);
                        // The packet is always 26 bytes and starts with the first 10 bytes of
                        // CMD_HEAD, so CMD_HEAD must hold at least 10 bytes.
                        byte[] cmds = new byte[26];

                        System.arraycopy(cmdHead, 0, cmds, 0, 10);
                        // A 12-byte house number fills bytes 10–21, with four zero bytes at 22–25.
                        // Any other length copies exactly 14 house bytes to 10–23, the first byte
                        // of the sequence's text to 24 and a zero byte to 25. A house number
                        // shorter than 14 bytes, other than 12, makes arraycopy throw, and the
                        // attempt ends in the catch.
                        if (houseByte.length == 12) {
                            //house number
                            System.arraycopy(houseByte, 0, cmds, 10, 12);
                            //extension
                            System.arraycopy(extend, 0, cmds, 22, 4);
                        } else {
                            //house number
                            System.arraycopy(houseByte, 0, cmds, 10, 14);
                            //house sequence number
                            System.arraycopy(houseSeqByte, 0, cmds, 24, 1);
                            //extension
                            System.arraycopy(extend, 0, cmds, 25, 1);
                        }
                        KeepAliveService.logMessage(TAG + "---->connect start HEX String is:\n\t" + ByteUtils.bytesToHex(cmds) + "  " + (10000 * 3));
                        // Each packet is flushed as soon as it is built, so a write error partway
                        // through leaves the earlier packets already sent.
                        output.write(cmds, 0, cmds.length);
                        output.flush();
                    }
                }
                if (null != cursor) {
                    cursor.close();
                    cursor = null;
                }
                dbHelper.close();
                // The socket stays open and passes to the listener on this path, and the method
                // returns here without closing it.
                listener.onConnected(socket, config);
                return 144;
            }
        } catch (Exception e) {
            e.printStackTrace();
            KeepAliveService.logMessage(TAG + "---->Unexpected I/O error: " + e.toString());
            Log.e(TAG, "---->Unexpected I/O error: " + e.toString());
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
            if (null != dbHelper) {
                dbHelper.close();
                dbHelper = null;
            }
            // Any exception in the connect, the query or a write clears the stored call state and
            // the connected flag before the socket is closed below.
            CallConfig.resetState(context);
            //connected flag cleared
            CallConfig.setConnected(context, false);
        }
        // Reached after the empty-table case or an exception; the socket is closed whether or not
        // its connect succeeded.
        if (null != socket) {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        listener.onConnected(null, null);
        return 145;
    }

    /**
     * Sends an HTTP GET with HttpURLConnection
     * @param uri  the URL
     * @return the response text, or null on failure
     */
    private String httpGet(String uri){
        BufferedReader reader = null;
        String result = null;
        HttpURLConnection conn = null;
        Log.e(TAG, "url="+uri);
        try{
            URL url = new URL(uri);
            conn = (HttpURLConnection)url.openConnection();
            // Ten-second limits apply to connecting and to each read; a timeout throws, and the
            // method then returns null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // HttpURLConnection throws here for an error status such as 404, so such replies also
            // give null.
            InputStream in = conn.getInputStream();

            if(in!=null){
                reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line = "";
                while((line = reader.readLine()) != null){
                    // Each line keeps a trailing newline, which the callers' trim removes; the
                    // reply "h,6081,9091" comes back as "h,6081,9091\n".
                    sb.append(line).append("\n");
                }
                in.close();
                result = sb.toString();
                Log.e(TAG, "ret="+result);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(conn!=null){
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * Asks the proxy for this house's call address, parses the reply as applyConfig does, and
     * connects.
     */
    private class FetchAndConnectTask implements Callable<Integer>{
        @Override
        public Integer call(){
            if(baseUrl!=null && !"".equals(baseUrl)){
                //baseUrl, when set, gives the proxy address
                Log.e(TAG, "debugMode:"+debugMode);
                if(baseUrl.endsWith("/proxyserver/ProxyServlet")){
                    serverUrl = baseUrl;
                }else{
                    serverUrl = baseUrl+"/proxyserver/ProxyServlet";
                }
                Log.e(TAG, "debugURL:"+serverUrl);
            }else{
                //otherwise the default proxy address
                serverUrl = "http://" + System.getProperty("welbefen.host", "203.0.113.10") + ":6767/proxyserver/ProxyServlet";
            }
            String callinfo = httpGet(serverUrl+"?houseCode="+CallConfig.getHouseCode(context));
            // No reply, or an empty one, reports nulls to the listener and returns 147 without
            // connecting.
            if(callinfo==null || "".equals(callinfo)){
                listener.onConnected(null, null);
                return 147;
            }
            try{
                callinfo = callinfo.trim();
                String[] parts = callinfo.split(",");
                host = parts[0].trim();
                port = Integer.parseInt(parts[1].trim());
                udpPort = Integer.parseInt(parts[2].trim());
            }catch (Exception e){
                e.printStackTrace();
                // An unparsable reply also returns 147, and no connection is attempted.
                return 147;
            }
            config = new CallParams();
            config.setHost(host);
            config.setPort(port);
            config.setUdpPort(udpPort);
            config.setStreamAddress(host + "," + port + "," + udpPort);
            config.setHouseNo(CallConfig.getHouseNo(context));
            return connectTo(config);
        }
    }

}
