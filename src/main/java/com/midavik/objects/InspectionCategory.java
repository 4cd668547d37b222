/*
 * Holds category and equipment-type labels with their ids, plus a list of Defects, as a
 * Serializable bean with plain getters and setters and no checks.
 */
package com.midavik.objects;

import java.io.Serializable;
import java.util.List;

public class InspectionCategory implements Serializable {

	private String category, equipmentType, categoryId, equipmentTypeId;
	private List<Defects> defects;

	public void setEquipmentTypeId(String equipmentTypeId) {
		this.equipmentTypeId = equipmentTypeId;
	}

	public String getEquipmentTypeId() {
		return equipmentTypeId;
	}

	public void setEquipmentType(String equipmentType) {
		this.equipmentType = equipmentType;
	}

	public String getEquipmentType() {
		return equipmentType;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return category;
	}

	/**
	 * Keeps the caller's list reference rather than a copy, so later changes to that list show
	 * through getDefects, and passing null makes getDefects return null.
	 */
	public void setDefects(List<Defects> defects) {
		this.defects = defects;
	}

	public List<Defects> getDefects() {
		return defects;
	}

}
