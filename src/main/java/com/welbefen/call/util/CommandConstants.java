package com.welbefen.call.util;

/**
 * Packets of the keep-alive connection: a 10-byte header {magic 0x0AE0, type (4 bytes), payload
 * length (4 bytes)} and the payload. Server to client: 20010 ssrc, 20001 call, 20008 hang-up,
 * 20015 unlock result. Client to server: the types below.
 */
public class CommandConstants {
    public static final int MAGIC = 2784;
    public static final int TYPE_REGISTER = 10001;
    public static final int TYPE_KEEP_ALIVE = 10002;
    public static final int TYPE_CALL_REPLY = 20002;
    public static final int TYPE_ANSWER = 20003;
    public static final int TYPE_HANG_UP = 20007;
    public static final int TYPE_UNLOCK = 20014;
    public static final int TYPE_MONITOR = 20020;
    public static final int TYPE_FRAME = 20030;

    /** Header of the house registration packet; 16 bytes of house number follow. */
    public static final byte[] CMD_HEAD = header(TYPE_REGISTER, 16);
    public static final byte[] CMD_KEEP_ALIVE = header(TYPE_KEEP_ALIVE, 0);
    public static final byte[] CALL_REPLY_CMD = header(TYPE_CALL_REPLY, 0);
    public static final byte[] ANSWER_CMD = header(TYPE_ANSWER, 0);
    public static final byte[] HANG_UP_CMD = header(TYPE_HANG_UP, 0);
    public static final byte[] UNLOCK_CMD = header(TYPE_UNLOCK, 0);

    public static byte[] header(int type, int length) {
        byte[] head = new byte[10];
        head[0] = (byte) (MAGIC >>> 8);
        head[1] = (byte) MAGIC;
        System.arraycopy(ByteUtils.toBytes(type), 0, head, 2, 4);
        System.arraycopy(ByteUtils.toBytes(length), 0, head, 6, 4);
        return head;
    }
}
