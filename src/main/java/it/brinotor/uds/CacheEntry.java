package it.brinotor.uds;

import java.io.Serializable;
import java.util.UUID;

/**
 * One job of the UDS sync queue: an op code (UdsConstants.OP_*), the item it is about, and for
 * a sync the object type, the sync type and the item's modification date. Each entry has its
 * own job UUID and counts its attempts. Serializable, as the queue is saved to a file.
 */
public class CacheEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String jobUUID = UUID.randomUUID().toString();
	private final short opCode;
	private final String itemUUID;
	private short objType = -1;
	private short syncType = -1;
	private double modDate;
	private int attempts;

	public CacheEntry(short opCode, String itemUUID) {
		this.opCode = opCode;
		this.itemUUID = itemUUID;
	}

	public CacheEntry(short opCode, short objType, short syncType, String itemUUID, double modDate) {
		this(opCode, itemUUID);
		this.objType = objType;
		this.syncType = syncType;
		this.modDate = modDate;
	}

	public String getJobUUID() {
		return jobUUID;
	}

	public short getOpCode() {
		return opCode;
	}

	public String getItemUUID() {
		return itemUUID;
	}

	public short getObjType() {
		return objType;
	}

	public void setObjType(short objType) {
		this.objType = objType;
	}

	public short getSyncType() {
		return syncType;
	}

	public void setSyncType(short syncType) {
		this.syncType = syncType;
	}

	public double getModDate() {
		return modDate;
	}

	/** Counts one more attempt and returns the count. */
	public synchronized int incrementAttempt() {
		return ++attempts;
	}

	@Override
	public String toString() {
		return "CacheEntry[" + jobUUID + " op=" + opCode + " item=" + itemUUID + " objType=" + objType
				+ " syncType=" + syncType + " modDate=" + modDate + " attempts=" + attempts + "]";
	}
}
