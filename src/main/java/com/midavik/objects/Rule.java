/*
 * Pairs a description with used and available amounts as three unchecked Strings;
 * UserHoursAvailable keeps a list of these.
 */
package com.midavik.objects;

public class Rule {

	private String desc;
	private String used;
	private String available;

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

	public void setUsed(String used) {
		this.used = used;
	}

	public String getUsed() {
		return used;
	}

	public void setAvailable(String available) {
		this.available = available;
	}

	public String getAvailable() {
		return available;
	}

}
