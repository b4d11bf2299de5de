/*
 * Enumerates ten search field constants, ALL among them, with no extra state.
 */
package app.search;

public enum SearchField {
	LOCATION_NAME,
	ADDRESS,
	CONTACT,
	PHONE,
	CITY,
	POSTAL,
	CUSTOMER,
	ALL,
	TOOLNUMBER,
	ASSET_NAME;
}
