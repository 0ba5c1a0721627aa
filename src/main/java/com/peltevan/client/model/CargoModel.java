/*
 * Holds one shipment's tracking snapshot: the constructor fills every field once, in declaration
 * order, and the getters read them back. Being Serializable, an instance can be passed or stored
 * whole. KM_HRs is the one public field, so it is the only value that can change after
 * construction.
 */
package com.peltevan.client.model;

import java.io.Serializable;

public class CargoModel implements Serializable{
	private String LastUpdate;//最後更新日期
	private String TrackingNumber;//貨運追蹤號碼
	private String Status;//當前物流狀況
	private String CurrentLoc;//現在位置
	private double KMleft;//尚餘里程
	/**
	 * Coordinates are kept as strings, not numbers, so a caller that needs numeric values must
	 * parse them itself.
	 */
	private String Latitude;//緯度
	private String Longitude;//經度
	private String CarNum;//車牌號碼
	private String CorpName;//物流商
	private String Contact;//物流商聯絡人
	private String Mobile;//物流商行動電話
	private String CustomerId;//寄貨人、收貨人
	/**
	 * Public and writable, unlike the other fields, so it can change after construction; getKM_HRs
	 * reads this same field.
	 */
	public int KM_HRs;//車速
	private String Location_From;//啟運地
	private String Location_To;//目的地
	private String Memo;//物流狀態判讀

	/**
	 * Takes sixteen positional arguments with many adjacent Strings, so two swapped values still
	 * compile; keep call sites in this exact order. KM_HRs is the only int and KMleft the only
	 * double.
	 */
	public CargoModel(String LastUpdate, String TrackingNumber, String Status, String CurrentLoc, double KMleft, String Latitude, String Longitude,
					  String CarNum, String CorpName, String Contact, String Mobile, String CustomerId, int KM_HRs, String Location_From, String Location_To, String Memo) {
		this.LastUpdate = LastUpdate;
		this.TrackingNumber = TrackingNumber;
		this.Status = Status;
		this.CurrentLoc = CurrentLoc;
		this.KMleft = KMleft;
		this.Latitude = Latitude;
		this.Longitude = Longitude;
		this.CarNum = CarNum;
		this.CorpName= CorpName;
		this.Contact = Contact;
		this.Mobile = Mobile;
		this.CustomerId = CustomerId;
		this.KM_HRs = KM_HRs;
		this.Location_From = Location_From;
		this.Location_To = Location_To;
		this.Memo = Memo;
	}

	public String getLastUpdate() {
		return LastUpdate;
	}

	public String getTrackingNumber() {
		return TrackingNumber;
	}

	public String getStatus() {
		return Status;
	}

	public String getCurrentLoc() {
		return CurrentLoc;
	}

	public double getKMleft() {
		return KMleft;
	}

	public String getLatitude() {
		return Latitude;
	}

	public String getLongitude() {
		return Longitude;
	}

	public String getCarNum() {
		return CarNum;
	}

	public String getCorpName() {
		return CorpName;
	}

	public String getContact() {
		return Contact;
	}

	public String getMobile() {
		return Mobile;
	}

	public String getCustomerId() {
		return CustomerId;
	}

	public String getLocation_From() {
		return Location_From;
	}

	public String getLocation_To() { return Location_To; }

	public int getKM_HRs() {
		return KM_HRs;
	}

	public String getMemo() {
		return Memo;
	}
}
