/*
 * Holds one defect record as six plain String properties, each read and written through a getter
 * and setter with no validation or conversion, so any field never set stays null.
 */
package com.midavik.objects;

public class Defects {

	private String id;
	/**
	 * A plain String with no link to an InspectionCategory object, so any match with
	 * InspectionCategory.getCategoryId is by value alone.
	 */
	private String categoryId;
	private String defAbbr;
	private String defectLevel;
	private String defect;
	private String comment;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setDefAbbr(String defAbbr) {
		this.defAbbr = defAbbr;
	}

	public String getDefAbbr() {
		return defAbbr;
	}

	public void setDefectLevel(String defectLevel) {
		this.defectLevel = defectLevel;
	}

	public String getDefectLevel() {
		return defectLevel;
	}

	public void setDefect(String defect) {
		this.defect = defect;
	}

	public String getDefect() {
		return defect;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getComment() {
		return comment;
	}

}
