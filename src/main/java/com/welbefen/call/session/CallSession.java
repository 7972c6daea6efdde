/*
 * Runs one monitor session on its own thread. start spawns a thread that asks the proxy servlet
 * over HTTP for the server, connects over TCP with a 10-second timeout, sends a 26-byte monitor
 * request and then reads packets until stopped. Frame packets are decoded to bitmaps and posted to
 * the main thread, where one ImageView in the callback's video area is created and then updated. A
 * hang-up packet or any error posts onRemoteCancel. stop may be called from any thread: it sets
 * the volatile flag, takes the socket, and sends the hang-up header and closes the socket on a new
 * thread, which also unblocks the reading loop.
 */
package com.welbefen.call.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welbefen.call.util.ByteUtils;
import com.welbefen.call.util.CommandConstants;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

/**
 * Watches a door station: asks the proxy servlet where the house's server is ("host,tcpPort,
 * udpPort"), asks that server for the door's pictures (a monitor packet with the house number)
 * and shows each picture (a frame packet) in the callback's video area until stopped or until the
 * server sends the hang-up packet (20008).
 */
public class CallSession {
    private static final String TAG = "CallSession";
    private final Context context;
    private final CallCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read by the reading loop and by the posted UI runnables; once it is true, frames and
     * remote-cancel reports are dropped.
     */
    private volatile boolean stopped;
    /**
     * Set only after connect succeeds; stop swaps it to null, so a later stop finds nothing to
     * close.
     */
    private volatile Socket socket;
    /**
     * Created on the main thread at the first frame, then reused for every later frame.
     */
    private ImageView frameView;

    public CallSession(Context context, CallCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void start(final String address, final String houseNo) {
        // Reset so that a session can be started again after stop; a stop that comes before the
        // connection exists is handled in watch after connect.
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                watch(address, houseNo);
            }
        }, TAG).start();
    }

    public void stop() {
        stopped = true;
        final Socket s = socket;
        socket = null;
        if (s != null) {
            // network work stays off the main thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        s.getOutputStream().write(CommandConstants.HANG_UP_CMD);
                    } catch (Exception e) {
                        // the door station is gone already
                    }
                    try {
                        s.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, TAG).start();
        }
    }

    private void watch(String address, String houseNo) {
        try {
            // Expects one line of the form "host,tcpPort,udpPort" and uses only the first two
            // fields; a null line or a bad port throws and ends the session through the catch.
            String[] server = proxyLookup(address, houseNo).trim().split(",");
            Socket s = new Socket();
            s.connect(new InetSocketAddress(server[0].trim(), Integer.parseInt(server[1].trim())), 10000);
            socket = s;
            // stop may have run while connect was blocking and socket was still null; calling it
            // again here sends the hang-up and closes the new socket.
            if (stopped) {
                stop();
                return;
            }
            byte[] house = ByteUtils.toBytes(houseNo);
            // A 10-byte header that declares 16 payload bytes, zero-padded to 26. The house
            // number's ASCII bytes go at offset 10, cut to 16 bytes, so "1234" fills bytes 10 to
            // 13 and bytes 14 to 25 stay zero.
            byte[] request = Arrays.copyOf(CommandConstants.header(CommandConstants.TYPE_MONITOR, 16), 26);
            System.arraycopy(house, 0, request, 10, Math.min(house.length, 16));
            OutputStream out = s.getOutputStream();
            out.write(request);
            out.flush();
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[10];
            while (!stopped) {
                in.readFully(head);
                // Header bytes 0-1 hold the magic, which is not checked; bytes 2-5 hold the type
                // and bytes 6-9 the payload length, all big-endian. A negative length throws when
                // the array is created.
                int type = ByteUtils.toInt(Arrays.copyOfRange(head, 2, 6));
                byte[] data = new byte[ByteUtils.toInt(Arrays.copyOfRange(head, 6, 10))];
                // The payload is always read, even for types that are ignored, so the next header
                // starts at the right byte. A socket closed by stop makes this throw.
                in.readFully(data);
                if (type == CommandConstants.TYPE_FRAME) {
                    // decodeByteArray returns null for data it cannot decode; showFrame then does
                    // nothing.
                    showFrame(BitmapFactory.decodeByteArray(data, 0, data.length));
                } else if (type == 20008) {
                    remoteCancel();
                    return;
                }
            }
        } catch (Exception e) {
            // Reached on lookup, connect or read failure, and also after stop closes the socket;
            // in that last case remoteCancel reports nothing because stopped is true.
            Log.e(TAG, "monitor ended: " + e);
            remoteCancel();
        }
    }

    private String proxyLookup(String address, String houseNo) throws Exception {
        // The house number goes into the query string as it is. Both timeouts are 10 seconds, and
        // the connection is disconnected even when reading fails.
        HttpURLConnection conn = (HttpURLConnection) new URL(address + "?houseCode=" + houseNo).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            return reader.readLine();
        } finally {
            conn.disconnect();
        }
    }

    private void showFrame(final Bitmap frame) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (stopped || frame == null) {
                    return;
                }
                RelativeLayout area = callback.getVideoArea();
                // The view fills the area, and FIT_CENTER keeps each picture's aspect ratio.
                if (frameView == null) {
                    frameView = new ImageView(context);
                    frameView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    area.addView(frameView, new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                }
                frameView.setImageBitmap(frame);
            }
        });
    }

    private void remoteCancel() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reports only an end the user did not cause; after stop the callback is skipped.
                if (!stopped) {
                    callback.onRemoteCancel();
                }
            }
        });
    }
}
