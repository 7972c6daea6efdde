/*
 * Parses a raw BLE advertising payload, which is a run of length-type-value fields, into its
 * flags, local name, TX power, service UUIDs and manufacturer data. Parsing stops at a zero length
 * or at a field that runs past the end of the buffer, and types it does not know are skipped.
 */
package com.welbefen.opendoor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ScanRecord {
	private static final int DATA_TYPE_FLAGS = 0X01;

	private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0X02;
	private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0X03;
	private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0X04;
	private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0X05;
	private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0X06;
	private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0X07;
	private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0X08;
	private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0X09;
	private static final int DATA_TYPE_TX_POWER_LEVEL = 0X0A;

	private static final int DATA_TYPE_SERVICE_DATA = 0X16;
	private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0XFF;

	/**
	 * These defaults (-1, null, Integer.MIN_VALUE, empty list) mark fields that were absent from
	 * the advertisement.
	 */
	int advertiseFlag = -1;
	String localName = null;
	int txPowerLevel = Integer.MIN_VALUE;
	List<UUID> uuids = new ArrayList<UUID>();
	byte[] mManufacturer = null;
	byte[] scanRecord = null;

	public ScanRecord(int advertiseFlag, String localName, int txPowerLevel, byte[] mManufacturer, List<UUID> uuids, byte[] scanRecord){
		this.advertiseFlag = advertiseFlag;
		this.localName = localName;
		this.txPowerLevel = txPowerLevel;
		this.mManufacturer = mManufacturer;
		this.uuids = uuids;
		this.scanRecord = scanRecord;
	}

	/**
	 * Returns null for null input; an empty array gives a record that holds only the defaults.
	 */
	public static ScanRecord parseByte(byte[] adv_data){
		int flag = -1;
		String name = null;
		int txPower = Integer.MIN_VALUE;
		List<UUID> uuids = new ArrayList<UUID>();
		byte[] manufacturer = null;

		if (adv_data == null){
			return null;
		}

		// Advertising fields are little-endian, which matters for the getShort and getLong reads
		// below.
		ByteBuffer buffer = ByteBuffer.wrap(adv_data).order(
				ByteOrder.LITTLE_ENDIAN);

		// Parse advertising buffer, retrieve relevant scan record.
		while (buffer.remaining() > 2) {
			// Length field includes Type byte but not Length byte itself.
			int length = (buffer.get() & 0xFF);
			// A zero length marks the padding that follows the last field.
			if (length == 0x00) {
				break;
			}

			int type = buffer.get() & 0xFF;
			// Example: bytes 02 01 06 give length 2, type 1, dataLength 1, and flag 6.
			int dataLength = length - 1;
			// A truncated field ends the parse, and the fields read before it are kept.
			if (dataLength > buffer.remaining()) {
				break;
			}
			int fieldEnd = buffer.position() + dataLength;
			switch (type) {
			case DATA_TYPE_FLAGS:
				if (dataLength >= 1) {
					flag = buffer.get() & 0xff;
				}
				break;

			case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
			case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
				while (fieldEnd - buffer.position() >= 16) {
					// The 128-bit UUID is stored fully reversed, so the low 64 bits come first.
					long lsb = buffer.getLong();
					long msb = buffer.getLong();
					uuids.add(new UUID(msb, lsb));
				}
				break;

			case DATA_TYPE_LOCAL_NAME_SHORT:
			case DATA_TYPE_LOCAL_NAME_COMPLETE:
				byte[] nameBytes = new byte[dataLength];
				buffer.get(nameBytes);
				// The name bytes are decoded with the platform's default charset.
				name = new String(nameBytes);
				break;

			case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
			case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
				while (fieldEnd - buffer.position() >= 2) {
					// For example, bytes 0F 18 read as 0x180F and give
					// "0000180f-0000-1000-8000-00805f9b34fb".
					uuids.add(UUID.fromString(String.format(
							"%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
				}
				break;
				
			case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
				manufacturer = new byte[dataLength];				
				buffer.get(manufacturer);
				break;

			case DATA_TYPE_TX_POWER_LEVEL:
				if (dataLength >= 1) {
					// Read as a signed byte, so 0xF4 gives -12.
					txPower = buffer.get();
				}
				break;

			default:
				buffer.position(fieldEnd);
				break;
			}
			// Seeking to fieldEnd after every case keeps the parse aligned even when a case reads
			// fewer bytes than the field holds, such as leftover UUID bytes.
			buffer.position(fieldEnd);
		}
		return new ScanRecord(flag, name, txPower,
				manufacturer, uuids, adv_data);
	}


}
