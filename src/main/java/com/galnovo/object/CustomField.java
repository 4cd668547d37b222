/*
 * Describes one field, with its definition attributes and a current value, as public fields that
 * can be read or written directly or through the matching accessors to the same effect. The fields
 * are independent, and no setter checks or converts its input.
 */
package com.galnovo.object;

public class CustomField {

	/**
	 * indx, formID and fieldIndex are separate longs that default to 0; nothing here links one to
	 * another.
	 */
	public long indx;
	public long formID;
	public String fieldName;
	public String fieldType;
	/**
	 * isRequired is false on a new object until setIsRequired(true) is called.
	 */
	public boolean isRequired;
	public String fieldChoices;
	public String fieldFormat;
	public long fieldIndex;

	/**
	 * fieldValue is declared apart from the definition fields above and, like every String field
	 * here, stays null until assigned.
	 */
	public String fieldValue;

	public void setIndx(long indx){
		this.indx = indx;
	}
	
	public long getIndx(){
		return indx;
	}
	
	public void setFormID(long formID){
		this.formID = formID;
	}
	
	public long getFormID(){
		return formID;
	}
	
	public void setFieldName(String fieldName){
		this.fieldName = fieldName;
	}
	
	public String getFieldName(){
		return fieldName;
	}
	
	public void setFieldType(String fieldType){
		this.fieldType = fieldType;
	}
	
	public String getFieldType(){
		return fieldType;
	}
	
	public void setIsRequired(boolean isRequired){
		this.isRequired = isRequired;
	}
	
	public boolean getIsRequired(){
		return isRequired;
	}
	
	public void setFieldChoices(String fieldChoices){
		this.fieldChoices = fieldChoices;
	}
	
	public String getFieldChoices(){
		return fieldChoices;
	}
	
	public void setFieldFormat(String fieldFormat){
		this.fieldFormat = fieldFormat;
	}
	
	public String getFieldFormat(){
		return fieldFormat;
	}	
	
	public void setFieldIndex(long fieldIndex){
		this.fieldIndex = fieldIndex;
	}
	
	public long getFieldIndex(){
		return fieldIndex;
	}
	
	public void setFieldValue(String fieldValue){
		this.fieldValue = fieldValue;
	}
	
	public String getFieldValue(){
		return fieldValue;
	}
}
