/*
 * Holds catalogue data that never changes after construction plus two store flags that only
 * classes of this package can set. Identity is the store id alone, so equals, hashCode and
 * Vector.contains match a product across separate catalogue loads whatever its other fields hold.
 */
package it.brinotor.navinapp;

import java.io.Serializable;

/** One product of the catalogue, with what the store says about it (bought, expired). */
public class InAppBillingProduct implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String mStore_ID;
	private final String mProduct_Name;
	private final String mProductInternalType;
	private final String mPrice;
	private final String mRegion_Code;
	private final String mIcon_Local_Path;
	private final boolean mIs_Purchasable;
	private final boolean mFake;
	private boolean mBought;
	private boolean mExpired;

	public InAppBillingProduct(String storeId, String name, String internalType, String price, String regionCode,
			String iconLocalPath, boolean purchasable, boolean fake) {
		mStore_ID = storeId;
		mProduct_Name = name;
		mProductInternalType = internalType;
		mPrice = price;
		// A null region becomes "", so getmRegion_Code never returns null; isForRegion still
		// rejects a null argument on its own.
		mRegion_Code = regionCode == null ? "" : regionCode;
		mIcon_Local_Path = iconLocalPath;
		mIs_Purchasable = purchasable;
		mFake = fake;
	}

	public String getmStore_ID() { return mStore_ID; }
	public String getmProduct_Name() { return mProduct_Name; }
	/** "npl" (Nav Plus), "CHART" or "UPGRADE". */
	public String getmProductInternalType() { return mProductInternalType; }
	public String getmPrice() { return mPrice; }
	public String getmRegion_Code() { return mRegion_Code; }
	public String getmIcon_Local_Path() { return mIcon_Local_Path; }
	public boolean ismIs_Purchasable() { return mIs_Purchasable; }
	/** A placeholder entry of the catalogue, not a real product. */
	public boolean ismFake() { return mFake; }
	public boolean ismBought() { return mBought; }
	public boolean ismExpired() { return mExpired; }

	/**
	 * Package-private, so only navinapp classes, such as the manager while loading, change the
	 * bought and expired flags.
	 */
	void setStoreState(boolean bought, boolean expired) {
		mBought = bought;
		mExpired = expired;
	}

	public boolean isNavPlus() {
		// Case-insensitive, so "NPL" also matches; a null type gives false instead of throwing.
		return "npl".equalsIgnoreCase(mProductInternalType);
	}

	public boolean isChart() {
		return "CHART".equalsIgnoreCase(mProductInternalType);
	}

	/** The navigation module upgrade. */
	public boolean isENM() {
		return InAppProductsManager.getNavModuleStoreID().equals(mStore_ID);
	}

	public boolean isForRegion(String regionCode) {
		return regionCode != null && regionCode.equals(mRegion_Code);
	}

	@Override
	public boolean equals(Object o) {
		// Two entries with the same store id but different price or name are equal.
		return o instanceof InAppBillingProduct && ((InAppBillingProduct) o).mStore_ID.equals(mStore_ID);
	}

	@Override
	public int hashCode() {
		// Built from the same field as equals, so equal products hash alike in sets and maps.
		return mStore_ID.hashCode();
	}
}
