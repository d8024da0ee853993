/*
 * Fields keep the JSON keys' spelling, since Gson maps them by name; a key the JSON lacks leaves
 * false or null.
 */
package com.albelio.loading;

/** The channel's update information, read by Gson. */
public class UpdateResponseBean {
	private boolean need_update;
	private String[] ingore_citys;
	private String update_address;

	public boolean getNeed_update() {
		return need_update;
	}

	public String[] getIngore_citys() {
		return ingore_citys;
	}

	public String getUpdate_address() {
		return update_address;
	}
}
