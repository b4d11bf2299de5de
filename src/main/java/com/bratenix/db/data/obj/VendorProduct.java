/*
 * Holds one vendor's product as text fields, all starting empty, with getters, setters and
 * Parcelable support. Only seven fields travel through a Parcel: writeToParcel and readFields
 * handle the same ones in the same order, and the rest come back empty on the receiving side.
 */
package com.bratenix.db.data.obj;

import android.os.Parcel;
import android.os.Parcelable;

public class VendorProduct implements Parcelable {
	
	/**
	 * Price and stock are kept as strings, so no number parsing happens here; setters store
	 * whatever is passed, null included.
	 */
	public String vendorId = "", vendorName = "", productId = "", productCode = "", category = "", brand = "", model = "", code = "";
	public String currency = "", description = "", unit = "", price = "", stock = "", imageUrl = "", serialNumber = "", barcode = "";
	
	public VendorProduct(){
		reset();
	}
	
	/**
	 * Sets all sixteen text fields to empty, the same values the field initializers give.
	 */
	private void reset(){
		this.code = "";
		this.description = "";
		this.vendorName = ""; 
	    this.vendorId = ""; 
	    this.productId = "";
	    this.productCode = ""; 
	    this.category = ""; 
	    this.brand = ""; 
	    this.model = "";
	    this.serialNumber = "";
	    this.price =  ""; 
	    this.currency = "";
	    this.unit = "";
	    this.stock = "";
	    this.imageUrl = "";
	    this.barcode = "";
	}
	
	/**
	 * Reads in exactly writeToParcel's order: productId, productCode, vendorName, vendorId,
	 * barcode, currency, imageUrl; if the two orders differed, strings would land in the wrong
	 * fields.
	 */
	private void readFields(Parcel source) {
		productId = source.readString();
		productCode = source.readString();
		vendorName = source.readString();
		vendorId = source.readString();
		barcode = source.readString();
		currency = source.readString();
		imageUrl = source.readString();
	}
	
	/**
	 * No file descriptors are written, so the flags are 0.
	 */
	public int describeContents() {
		return 0;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	public void setImageUrl(String url) {
		this.imageUrl = url;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getVendorId() {
		return vendorId;
	}
	public String getVendorName() {
		return vendorName;
	}
	public String getUnit() {
		return unit;
	}
	public String getCurrency() {
		return currency;
	}
	public String getPrice() {
		return price;
	}
	public String getCategory() {
		return category;
	}
	public String getBrand() {
		return brand;
	}
	public String getBarcode() {
		return barcode;
	}
	public String getStock() {
		return stock;
	}
	public String getDescription() {
		return description;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public String getCode() {
		return code;
	}
	public String getProductCode() {
		return productCode;
	}
	public String getProductId() {
		return productId;
	}
	public String getModel() {
		return model;
	}
	public void setVendorId(String vendorId) {
		this.vendorId = vendorId;
	}
	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	/**
	 * Fields not written here, such as price, stock and description, are not carried across the
	 * parcel and read back as the empty initializer value.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(productId);
		dest.writeString(productCode);
		dest.writeString(vendorName);
		dest.writeString(vendorId);
		dest.writeString(barcode);
		dest.writeString(currency);
		dest.writeString(imageUrl);
	}
	public void setBrand(String brand) {
		this.brand = brand;
	}
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}
	public void setStock(String stock) {
		this.stock = stock;
	}
	/**
	 * Skips reset; the field initializers already set the unread fields to empty before readFields
	 * runs.
	 */
	public VendorProduct(Parcel source) {
		readFields(source);
	}
	/**
	 * Required by the Parcelable contract; newArray returns an array of nulls for the framework to
	 * fill.
	 */
	public static final Parcelable.Creator<VendorProduct> CREATOR =
			new Parcelable.Creator<VendorProduct>() {
		public VendorProduct createFromParcel(Parcel source) {
			return new VendorProduct(source);
		}
		public VendorProduct[] newArray(int size) {
			return new VendorProduct[size];
		}
	};
}
