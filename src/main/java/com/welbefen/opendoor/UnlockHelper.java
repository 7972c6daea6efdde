/*
 * Runs one Bluetooth LE door-unlock attempt. It scans for devices advertising either of two names,
 * picks one whose building number passes the filter, connects over GATT and writes a list of
 * 18-byte code packets one at a time, then reports one integer result to a listener on the main
 * thread. Scanner callbacks, GATT callbacks, the adapter-state receiver and the public calls
 * mostly post messages to UnLockHandler on a private HandlerThread, so the steps of an attempt run
 * in order there. Codes flow from unLock through getBytesPackage and filterPackage into codeList
 * and dataSend, and each confirmed write in onDataSent moves codeIndex on until onDataRev receives
 * the reply. init() must run before the scan and unlock calls, and release() undoes it.
 */
package com.welbefen.opendoor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.welbefen.opendoor.scanners.BleScanner;
import com.welbefen.opendoor.scanners.BleScannerJ;
import com.welbefen.opendoor.scanners.BleScannerL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UnlockHelper implements BleGattCallback.BleCallback, BleScanner.ScanCallback {
    private static final String TAG = UnlockHelper.class.getSimpleName();

    /**
     * All delays below are milliseconds passed to Handler.sendEmptyMessageDelayed.
     * TIME_WAIT_FOR_SEND limits the whole write phase of one connection, and TIME_WAIT_FOR_SCAN
     * limits a scan.
     */
    private static final int TIME_WAIT_FOR_SEND = 15 * 1000;
    private static final int TIME_DELAY_TO_SCAN = 200;
    private static final int TIME_WAIT_RESULT = 3 * 1000;
    private static final int TIME_BLE_WAIT = 2 * 1000;
    private static final int TIME_RETRY_TO_SEND = 100;
    private static final int TIME_WAIT_FOR_INIT = 80;
    private static final int TIME_WAIT_FOR_SCAN = 10 * 1000;
    /**
     * This is the starting value of firstSentWait, which BLE_WAIT_OUT doubles for packet 0: 200,
     * 400, 800, 1600, then 3200 is not below TIME_BLE_WAIT, so packet 0 is written four times
     * before the link is dropped.
     */
    private static final int TIME_WAIT_FIRST_SENT_FIRST = 200;

    /**
     * It is volatile because unLock sets it on the caller's thread and sentResult may clear it on
     * a callback thread, while the handler thread reads it.
     */
    private volatile boolean isUnlocking = false;

    /**
     * onDeviceFound compares these with the device name or the advertised local name. They are
     * public and non-final, so they can be changed before a scan.
     */
    public static String DEVICENAME1 = "Keyfobdemo";
    public static String DEVICENAME2 = "AjbBle";
    private BluetoothAdapter btAdapter;
    private BleScanner mScanner;
    private BleGattCallback ble;
    /**
     * Holds the building numbers a device must match. scanFilter treats an empty set as accepting
     * every device.
     */
    private HashSet<String> scanFilters = new HashSet<>();
    private List<byte[]> codeList;
    /**
     * Holds the building numbers cut from codes longer than 23 characters. While it is non-empty,
     * filterPackage narrows codeList to the chosen device's building, and then it clears the list.
     */
    private ArrayList<String> codesNum = new ArrayList<String>();
    /**
     * Set when a named device was seen but its building number failed the filter. SCAN_TIME_OUT
     * then reports 8 instead of 5.
     */
    private boolean hasDevices = false;
    private HashSet<BellDevice> devices = new HashSet<>();

    private Activity mActivity;
    private BluetoothState bluetoohState;
    /**
     * Records whether the adapter was on at init, so closeBluetooth turns it off only if this
     * helper turned it on.
     */
    private boolean btIsEnable;
    private UnLockHandler unlockhandler;
    private Handler mainHandler;
    /**
     * Holds the device chosen by the current scan. While it is null, CONNECT_BLE waits for a scan
     * result instead of connecting.
     */
    private BluetoothDevice mDevice;
    private HandlerThread unlockThread;
    private UnLockCallBack callBack;
    private int codeIndex;
    private int lead = 0;
    /**
     * Holds the signal strength of mDevice, which later advertisements must beat to replace it.
     */
    private int rssi;
    private String hostCode;
    private String targetNum;
    /**
     * Maps a building number to its packets, with the packet flagged 1 placed last. Codes without
     * a number are grouped under the empty string.
     */
    private HashMap<String, ArrayList<byte[]>> keyMap = new HashMap<>();
    private int firstSentWait = TIME_WAIT_FIRST_SENT_FIRST;
    /**
     * Holds the packet currently being written. onDataSent sets it to null after the last packet
     * is confirmed, and BLE_DISCONNECT uses that to choose between result 7 and a reconnect.
     */
    byte[] dataSend;

    public UnlockHelper(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Chooses the scanner by API level: BleScannerL on 21 and up, BleScannerJ on 18 to 20, and
     * null below 18. Callers check mScanner for null before they use it.
     */
    public static BleScanner getScanner(BleScanner.ScanCallback callback, BluetoothAdapter btAdapter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new BleScannerL(callback, btAdapter);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new BleScannerJ(callback, btAdapter);
        } else {
            return null;
        }
    }


    /**
     * Registered in init for adapter state changes. When the adapter reports STATE_ON, for example
     * after enable() in startBleScan, it starts the scan 200 ms later. The -1 default means an
     * intent without the extra never matches.
     */
    class BluetoothState extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            LogUtils.i(TAG, "BluetoothAdapter.STATE: " + state);
            if (state == BluetoothAdapter.STATE_ON) {
                unlockhandler.sendEmptyMessageDelayed(UnLockHandler.BLE_START_SCAN, TIME_DELAY_TO_SCAN);
            }
        }
    }

    /**
     * Bound to the looper of the "ble" HandlerThread, so every message below is handled one at a
     * time on that thread.
     */
    class UnLockHandler extends Handler {

        private final static int SENT_DATA = 0;
        private final static int BLE_DISCONNECT = 1;
        private final static int BLE_INIT_OK = 2;
        private final static int CONNECT_BLE = 3;
        private final static int DEVICE_FOUND = 4;
        private final static int SCAN_TIME_OUT = 5;
        private final static int SEND_TIME_OUT = 6;
        private final static int BLE_WAIT_OUT = 7;
        private final static int BLE_START_SCAN = 8;
        private final static int BLE_CONNECT_ERROR = 9;
        private final static int ENABLE_NOTIFICATION = 10;

        private boolean isFirstFound = true;

        public UnLockHandler(Looper looper) {
            super(looper);
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case BLE_START_SCAN:
                    if (mScanner != null) {
                        isFirstFound = true;
                        LogUtils.i(TAG, "start scan!");
                        mScanner.startScan();
                    }
                    break;
                // An accepted write arms BLE_WAIT_OUT as the deadline for onDataSent or onDataRev,
                // which both remove it. A rejected write is retried after 100 ms. The message is
                // ignored once the attempt has ended or ble has been closed.
                case SENT_DATA:
                    if (isUnlocking && ble != null) {
                        if (ble.sendData(dataSend)) {

                            if (codeIndex == 0) {
                                sendEmptyMessageDelayed(BLE_WAIT_OUT, firstSentWait);
                            } else {
                                sendEmptyMessageDelayed(BLE_WAIT_OUT, TIME_BLE_WAIT);
                            }
                        } else {
                            sendEmptyMessageDelayed(SENT_DATA, TIME_RETRY_TO_SEND);
                        }
                    }
                    break;
                case BLE_DISCONNECT:
                    // Pending timers from the lost link are dropped, so they cannot resend or
                    // disconnect on the next connection.
                    removeMessages(BLE_WAIT_OUT);
                    removeMessages(SENT_DATA);
                    if (isUnlocking) {
                        LogUtils.e(TAG, "ble disconnected when unlocking !");
                        if (dataSend == null) {
                            LogUtils.e(TAG, "data had send, do not receive result");
                            sentResult(7);
                        } else {
                            // Not every packet was confirmed, so the sequence restarts at packet 0
                            // and reconnects to the same mDevice.
                            codeIndex = 0;
                            dataSend = codeList.get(codeIndex);
                            sendEmptyMessage(CONNECT_BLE);
                            LogUtils.e(TAG, "try reconnect !");
                        }
                    }
                    break;
                case BLE_INIT_OK:
                    // Each new connection starts again with the 200 ms first-packet wait.
                    // SEND_TIME_OUT gives the write phase 15 s, and onDataSent removes it after
                    // the last packet.
                    firstSentWait = TIME_WAIT_FIRST_SENT_FIRST;
                    sendEmptyMessage(SENT_DATA);
                    sendEmptyMessageDelayed(SEND_TIME_OUT, TIME_WAIT_FOR_SEND);
                    break;
                case CONNECT_BLE:
                    // filterPackage returns false while no device is chosen. The 10 s scan
                    // deadline is then armed, and DEVICE_FOUND cancels it and posts CONNECT_BLE
                    // again.
                    if (filterPackage()) {
                        // The connect runs on a new thread so the handler thread stays free. An
                        // existing BleGattCallback is closed and reused, otherwise one is created
                        // with this helper as its callback.
                        new Thread() {
                            public void run() {
                                if (ble == null) {
                                    ble = new BleGattCallback(getInstance());
                                } else {
                                    ble.close();
                                }
                                ble.connectGatt(mActivity, mDevice);
                            }
                        }.start();
                        // STATE_READY cancels this if the link becomes ready within 3 s.
                        sendEmptyMessageDelayed(BLE_CONNECT_ERROR, TIME_WAIT_RESULT);
                    } else {
                        sendEmptyMessageDelayed(SCAN_TIME_OUT, TIME_WAIT_FOR_SCAN);
                    }
                    break;
                case DEVICE_FOUND:
                    removeMessages(SCAN_TIME_OUT);
                    // isFirstFound allows one connect per scan. It is reset in BLE_START_SCAN and
                    // on a connect timeout.
                    if (isUnlocking && isFirstFound) {
                        isFirstFound = false;
                        sendEmptyMessage(CONNECT_BLE);
                    }
                    break;
                // Reports 8 if a named device was rejected by the building filter during the scan,
                // otherwise 5.
                case SCAN_TIME_OUT:
                    stopScan();
                    removeMessages(SCAN_TIME_OUT);
                    if (hasDevices) {
                        sentResult(8);
                    } else {
                        sentResult(5);
                    }
                    break;
                // The write phase did not finish within 15 s of BLE_INIT_OK. sentResult also
                // closes and clears ble.
                case SEND_TIME_OUT:
                    if (ble != null) {
                        ble.disconnect();
                    }
                    removeMessages(SEND_TIME_OUT);
                    removeMessages(SCAN_TIME_OUT);
                    sentResult(6);
                    break;
                case BLE_WAIT_OUT:

                    // A timeout on packet 0 with firstSentWait still below 2000 ms resends the
                    // same packet instead of dropping the link.
                    if (codeIndex == 0) {
                        LogUtils.e(TAG, "ble could had'n initialized, retry!");
                        firstSentWait *= 2;
                        if (firstSentWait < TIME_BLE_WAIT) {
                            sendEmptyMessage(SENT_DATA);
                            break;
                        }
                    }

                    // A disconnect here comes back through STATE_DISCONNECTED as BLE_DISCONNECT.
                    // There it becomes result 7 if every packet had been sent, or a reconnect if
                    // not.
                    LogUtils.e(TAG, "ble response time out, maybe disconnect!");
                    if (ble != null) {
                        ble.disconnect();
                        ble.refreshGattCache();
                    }
                    break;
                case BLE_CONNECT_ERROR:
                    removeMessages(BLE_CONNECT_ERROR);
                    // With the adapter off, the GATT object is dropped and startBleScan tries to
                    // enable the adapter. Both the scan and send deadlines are armed at 10 s, so
                    // the attempt still ends if no device turns up.
                    if (!btAdapter.isEnabled()) {
                        LogUtils.e(TAG, "connect error!");
                        if (ble != null) {
                            ble.close();
                            ble = null;
                        }
                        startBleScan();
                        sendEmptyMessageDelayed(SCAN_TIME_OUT, TIME_WAIT_FOR_SCAN);
                        sendEmptyMessageDelayed(SEND_TIME_OUT, TIME_WAIT_FOR_SCAN);
                    } else {
                        LogUtils.w(TAG, "connect timeout!");
                        // The rescan may pick and connect a device again.
                        mDevice = null;
                        isFirstFound = true;
                        if (mScanner != null) {
                            mScanner.startScan();
                        }
                        sendEmptyMessageDelayed(SCAN_TIME_OUT, TIME_WAIT_FOR_SCAN);
                    }
                    break;
                // If enabling notifications fails, it is tried again every 2 s for as long as ble
                // exists.
                case ENABLE_NOTIFICATION:
                    if (ble != null && !ble.setNotification()) {
                        LogUtils.e(TAG, "open notification fail!");
                        sendEmptyMessageDelayed(ENABLE_NOTIFICATION, TIME_BLE_WAIT);
                    }
                    break;
            }
        }

    }

    /**
     * Adds a building number to the scan filter.<br>
     * Takes effect only when called before startBleScan().
     */
    private boolean addScanFilter(String buildingCode) {
        // Codes longer than 12 characters are cut to their first four, so a 13-character code
        // beginning "0A1B" adds "0A1B", while shorter codes are kept whole. It returns false for a
        // duplicate.
        try {
            if (buildingCode.length() > 12) {
                buildingCode = buildingCode.substring(0, 4);
            }
            return scanFilters.add(buildingCode);
        } catch (IndexOutOfBoundsException e) {
            LogUtils.e(TAG, "illegal building num:" + buildingCode);
        }
        return false;
    }

    /**
     * Clears the scan filter.<br>
     * Takes effect only when called before startBleScan().
     */
    private void clearScanFilter() {
        scanFilters.clear();
    }

    /**
     * Lets the anonymous Thread in CONNECT_BLE pass this helper, because inside that thread "this"
     * is the thread.
     */
    private UnlockHelper getInstance() {
        return this;
    }

    /**
     * Returns false with no chosen device. It returns true without change when no code carried a
     * building number, or when the device gave no number or "0000". For "BB" only the first packet
     * is sent. Otherwise it uses keyMap's list for targetNum. If that list is missing, it resets
     * the filter to the known numbers and rescans, returning false.
     */
    private synchronized boolean filterPackage() {
        if (mDevice == null) {
            return false;
        }
        if (codesNum.isEmpty()) {
            return true;
        }
        if (targetNum != null && !"0000".equals(targetNum)) {
            List<byte[]> codes = new ArrayList<>();
            if ("BB".equals(targetNum)) {
                codes.add(codeList.get(0));
            } else {
                codes = keyMap.get(targetNum);
                if (codes == null || codes.isEmpty()) {
                    LogUtils.e(TAG, "开锁码与楼栋号混乱");
                    scanFilters.clear();
                    scanFilters.addAll(codesNum);
                    mDevice = null;
                    targetNum = null;
                    startBleScan();
                    return false;
                }
            }

            // For example, codes A1 and A2 for "0A1B" and C1 for "0C2D" with targetNum "0A1B" give
            // codeList [A2, A1]. Clearing codesNum makes a later reconnect keep this narrowed
            // list.
            codeList = codes;
            byte[] data = codes.get(codes.size() - 1);
            data[0] = 1;
            dataSend = codeList.get(0);
            codesNum.clear();
            return true;
        }
        return true;
    }

    /**
     * Each code's first 23 characters are URL-safe Base64, and its decoded bytes 0 to 16 become
     * packet bytes 1 to 17. Any characters after the 23rd are its building number. Codes of 23
     * characters or fewer fall under the empty number.
     */
    private List<byte[]> getBytesPackage(String[] source) {
        List<byte[]> mList = new ArrayList<>();
        if (source != null && source.length > 0) {
            keyMap.clear();
            for (String code : source) {
                if (code != null) {
                    int len = code.length();
                    String num = "";
                    if (len > 23) {
                        num = code.substring(23);
                        codesNum.add(num);
                        code = code.substring(0, 23);
                    }
                    byte[] temp = Base64.decode(code, Base64.URL_SAFE);
                    byte[] data = new byte[18];
                    System.arraycopy(temp, 0, data, 1, 17);
                    // Byte 0 is a flag, and 1 marks the last packet of a sequence. mList holds a
                    // copy, so the flags of keyMap's lists and of mList don't change each other.
                    data[0] = 0;
                    mList.add(data.clone());
                    // The first packet of a building gets flag 1, and later ones are inserted in
                    // front of it. Codes A1 then A2 for "0A1B" give [A2, A1] with A1 flagged,
                    // while mList keeps input order.
                    if (keyMap.containsKey(num)) {
                        keyMap.get(num).add(0, data);
                    } else {
                        ArrayList<byte[]> codes = new ArrayList<>();
                        data[0] = 1;
                        codes.add(data);
                        keyMap.put(num, codes);
                    }
                }
            }
            if (mList.size() > 0) {
                // Only the final packet of the full list is flagged, so with one code that single
                // packet carries flag 1.
                mList.get(mList.size() - 1)[0] = 1;
            }
        }

        return mList;
    }

    /**
     * "0000" always passes. Otherwise a number passes when the filter is empty or contains it, so
     * with filter {"0A1B"}, "0A1B" passes and "0C2D" does not.
     */
    private boolean scanFilter(String deviceNum) {
        if ("0000".equals(deviceNum)) {
            return true;
        }
        return !(!scanFilters.isEmpty() && !scanFilters.contains(deviceNum));
    }

    /**
     * Returns the values from the last accepted advertisement: lead as a decimal string, and
     * targetNum, which may be null.
     */
    public HashMap<String, String> getLead() {
        HashMap<String, String> leadMap = new HashMap<>();
        leadMap.put("lead", "" + lead);
        leadMap.put("housecode", targetNum);
        leadMap.put("hostCoding", hostCode);
        return leadMap;
    }

    /**
     * Callable from any thread. It closes the GATT link, posts the result to the main looper,
     * creating that handler on first use, and ends the attempt so unLock can be called again.
     */
    private void sentResult(final int result) {
        if (ble != null) {
            ble.close();
            ble = null;
        }
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onUnlockResult(result);
                }
            }
        });

        isUnlocking = false;
    }

    private void stopScan() {
        LogUtils.d(TAG, "stop scan");
        if (mScanner != null) {
            mScanner.stopScan();
        }
    }

    /**
     * Drops every pending message so no timer fires after closing, and turns the adapter off only
     * if it was off at init.
     */
    public void closeBluetooth() {
        if (unlockhandler != null) {
            unlockhandler.removeCallbacksAndMessages(null);
        }
        if (ble != null) {
            ble.close();
            ble = null;
        }
        if (btAdapter != null && !btIsEnable) {
            btAdapter.disable();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean init() {
        if (!mActivity.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        unlockThread = new HandlerThread("ble");
        unlockThread.start();
        unlockhandler = new UnLockHandler(unlockThread.getLooper());

        BluetoothManager systemService = (BluetoothManager) mActivity
                .getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = systemService.getAdapter();

        bluetoohState = new BluetoothState();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mActivity.registerReceiver(bluetoohState, filter);

        mScanner = getScanner(this, btAdapter);
        btIsEnable = btAdapter.isEnabled();
        return true;
    }

    @Override
    public void onDataRev(byte[] data) {
        // Any reply cancels the response deadline. A reply shorter than 3 bytes is then ignored
        // and leaves the attempt waiting. Otherwise byte 2 picks the result: 1 and 2 pass through,
        // and 0 or any other value gives 0.
        unlockhandler.removeMessages(UnLockHandler.BLE_WAIT_OUT);
        if (data == null || data.length < 3) {
            return;
        }
        LogUtils.i(TAG, "onDataRev:" + Hex.encodeHexStr(data));
        if (ble != null) {
            ble.disconnect();
        }
        switch (data[2]) {
            case 0:
                sentResult(0);
                break;
            case 1:
                sentResult(1);
                break;
            case 2:
                sentResult(2);
                break;
            default:
                sentResult(0);
                break;
        }

    }

    @Override
    public void onDataSent(byte[] data, int result) {
        // Every write report cancels the pending BLE_WAIT_OUT, and the cases below decide what
        // comes next.
        unlockhandler.removeMessages(UnLockHandler.BLE_WAIT_OUT);
        switch (result) {
            case BleGattCallback.SENT_OK:

                // The written bytes must equal dataSend. On a mismatch the same packet is written
                // again at once, and codeIndex does not advance.
                if (!Arrays.equals(data, dataSend)) {
                    LogUtils.e(TAG, "--result:" + Hex.encodeHexStr(data));
                    LogUtils.e(TAG, "data verify failure!");
                    unlockhandler.sendEmptyMessage(UnLockHandler.SENT_DATA);
                    return;
                }
                codeIndex++;
                if (codeIndex < codeList.size()) {
                    LogUtils.i(TAG, "data send succeed!");
                    dataSend = codeList.get(codeIndex);
                    unlockhandler
                            .sendEmptyMessage(UnLockHandler.SENT_DATA);
                } else {
                    // With every packet written, the overall send deadline is cancelled and the
                    // device gets 3 s to reply before BLE_WAIT_OUT drops the link.
                    LogUtils.i(TAG, "data send finished!");
                    dataSend = null;
                    unlockhandler.removeMessages(UnLockHandler.SEND_TIME_OUT);
                    unlockhandler.sendEmptyMessageDelayed(UnLockHandler.BLE_WAIT_OUT, TIME_WAIT_RESULT);
                }

                break;
            case BleGattCallback.SENT_FAILURE:
                LogUtils.e(TAG, "data send failure!");
                // Failure and congestion retry the same packet after 100 ms. An invalid length
                // retries it at once.
                unlockhandler.sendEmptyMessageDelayed(UnLockHandler.SENT_DATA, TIME_RETRY_TO_SEND);

                break;
            case BleGattCallback.SENT_CONGESTED:
                LogUtils.e(TAG, "data send congested!");
                unlockhandler.sendEmptyMessageDelayed(UnLockHandler.SENT_DATA, TIME_RETRY_TO_SEND);
                break;
            case BleGattCallback.SENT_INVALID_LENGTH:
                LogUtils.e(TAG, "data length invalid!");
                unlockhandler.sendEmptyMessage(UnLockHandler.SENT_DATA);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The name comes from the device or, if that is null, from the local name in the scan
        // record. Advertisements with neither are ignored.
        String name = device.getName();
        if (name == null) {
            ScanRecord data = ScanRecord.parseByte(scanRecord);
            if (data != null) {
                name = data.localName;
            }
            if (name == null) {
                return;
            }
        }

        if (DEVICENAME1.equals(name) || DEVICENAME2.equals(name)) {
            ScanRecord data = ScanRecord.parseByte(scanRecord);
            devices.add(new BellDevice(device, scanRecord));
            // Callbacks that arrive after the first pick replace it only when their signal is
            // strictly stronger. startBleScan and a connect timeout clear mDevice, so the first
            // match of a scan is always taken. A weaker one leaves the chosen device's values alone.
            if (mDevice != null && rssi <= this.rssi) {
                LogUtils.i(TAG, "device RSSI less than before");
                return;
            }
            if (data != null && data.mManufacturer != null) {
                byte[] deviceCode = data.mManufacturer;
                // With 5 bytes of manufacturer data and byte 4 zero, bytes 0 and 1 form the
                // building number as four uppercase hex digits, so 0x0A, 0x1B give "0A1B". Byte 3
                // then sets lead to 1 or 2. With byte 4 equal to 0xBB, the filter is skipped and
                // lead becomes 3. hostCode is the hex of all five bytes.
                if (deviceCode.length == 5) {
                    if (deviceCode[4] == 0) {
                        String deviceNum = String.format("%02X%02X",
                                deviceCode[0], deviceCode[1]);
                        if (!scanFilter(deviceNum)) {
                            LogUtils.w(TAG, "found device but building code unmatched: " + deviceNum);
                            hasDevices = true;
                            return;
                        }
                        targetNum = deviceNum;
                        if (deviceCode[3] == 0) {
                            lead = 1;
                        } else {
                            lead = 2;
                        }
                    } else if (deviceCode[4] == (byte) 0xBB) {
                        lead = 3;
                        targetNum = "BB";
                    }
                    hostCode = Hex.encodeHexStr(deviceCode);
                } else if (deviceCode.length == 11) {
                    if (deviceCode[2] != 4) {
                        return;
                    }
                    byte[] temp = new byte[]{deviceCode[5],
                            deviceCode[8], deviceCode[4],
                            deviceCode[7], deviceCode[3],
                            deviceCode[6],};
                    String deviceNum = new String(
                            Hex.encodeHex(temp, BleConstants.HEX_DIGITS));
                    if (!scanFilter(deviceNum)) {
                        LogUtils.w(TAG, "found device but building code unmatched: " + deviceNum);
                        hasDevices = true;
                        return;
                    }
                    targetNum = deviceNum;
                    hostCode = deviceNum;

                } else {
                    targetNum = null;
                    hostCode = "";
                }
            } else {
                // Without manufacturer data, lead becomes 0, so getLead reports no building.
                lead = 0;
                targetNum = null;
                hostCode = "";
            }
            // Removing any queued BLE_START_SCAN keeps the scan from restarting after it is
            // stopped here for the connect.
            unlockhandler.removeMessages(UnLockHandler.BLE_START_SCAN);
            LogUtils.i(TAG, "found device: " + device.getAddress());
            LogUtils.i(TAG, "device RSSI: " + rssi);
            LogUtils.i(TAG, "device building num: " + targetNum);
            stopScan();
            mDevice = device;
            this.rssi = rssi;
            unlockhandler.sendEmptyMessage(UnLockHandler.DEVICE_FOUND);
        }
    }

    @Override
    public void onStateChange(int state) {
        switch (state) {
            case BleGattCallback.STATE_DISCONNECTED:
                unlockhandler.sendEmptyMessage(UnLockHandler.BLE_DISCONNECT);
                break;
            // Becoming ready cancels the 3 s connect-error timer and starts writing 10 ms later.
            case BleGattCallback.STATE_READY:
                LogUtils.i(TAG, "ble become ready");
                unlockhandler.removeMessages(UnLockHandler.BLE_CONNECT_ERROR);
                unlockhandler.sendEmptyMessageDelayed(
                        UnLockHandler.BLE_INIT_OK, 10);
                break;
            // Notifications are enabled 80 ms after the services are found.
            case BleGattCallback.STATE_SERVICES_FOUND:
                unlockhandler.sendEmptyMessageDelayed(
                        UnLockHandler.ENABLE_NOTIFICATION, TIME_WAIT_FOR_INIT);
                break;

            default:
                break;
        }
    }

    /**
     * Stops the scan, closes the link, unregisters the receiver and stops the handler thread. The
     * helper then needs init again before further use.
     */
    public void release() {
        stopScan();
        closeBluetooth();

        if (bluetoohState != null) {
            mActivity.unregisterReceiver(bluetoohState);
            bluetoohState = null;
        }

        if (unlockThread != null) {
            unlockThread.quit();
            unlockThread.interrupt();
            unlockThread = null;
        }
    }

    public void setOnUnlockListener(UnLockCallBack callBack) {
        this.callBack = callBack;

    }

    /**
     * Adds the code's first four characters to the existing filter. A code shorter than four
     * characters is only logged, and the scan still starts.
     */
    public void startBleScan(String code) {
        try {
            String num = code.substring(0, 4);
            scanFilters.add(num);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startBleScan();
    }


    /**
     * Codes longer than 23 characters carry a building number after the 23rd character.
     * Null entries are skipped.
     */
    public void unLock(String[] codes) {
        // keyMap and codesNum, filled here, are used by filterPackage when the connection begins.
        unLock(getBytesPackage(codes));
    }

    public void unLock(List<byte[]> codes) {
        // A call made while an attempt is running is ignored. An empty or null list reports 3.
        if (isUnlocking) {
            return;
        }
        isUnlocking = true;
        if (codes == null || codes.size() <= 0) {
            LogUtils.e(TAG, "empty code");
            sentResult(3);
            isUnlocking = false;
            return;
        }

        codeList = codes;
        codeIndex = 0;
        dataSend = codes.get(codeIndex);
        // CONNECT_BLE connects at once if a scan has already chosen a device, otherwise it waits
        // up to 10 s for one.
        unlockhandler.sendEmptyMessage(UnLockHandler.CONNECT_BLE);


    }

    /**
     * Replaces the whole filter with the given codes before scanning. A null or empty set leaves
     * it empty, which accepts every building.
     */
    public void startBleScan(Set<String> buildingCodes) {
        clearScanFilter();
        if (buildingCodes != null && !buildingCodes.isEmpty()) {
            String[] codes = buildingCodes.toArray(new String[]{});
            for (String code : codes) {
                addScanFilter(code);
            }
        }
        startBleScan();
    }

    public void startBleScan() {
        LogUtils.i(TAG, "building code filter: " + scanFilters.toString());
        // Clears the results of the previous scan, so the first matching advertisement of this
        // scan is taken.
        hasDevices = false;
        mDevice = null;
        devices.clear();

        // If the adapter is off, the scan is started later by BluetoothState when STATE_ON
        // arrives. If enable() is refused, the system screen asking the user to turn Bluetooth on
        // is opened on the main thread.
        if (!btAdapter.isEnabled()) {
            boolean enable = btAdapter.enable();
            if (!enable) {
                LogUtils.e(TAG, "enable ble failure");
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent openIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        mActivity.startActivity(openIntent);
                    }
                });
            }
        } else {
            unlockhandler.sendEmptyMessage(UnLockHandler.BLE_START_SCAN);
        }

    }

}
