/*
 * Holds one label, with a name, a description, colour text and a sort value, as private fields
 * with plain accessors. Nothing is validated, so hex_color keeps any String it is given.
 */
package com.galnovo.object;

public class ServiceLabel {
	private long indx;
	private String name;
	private String desc;
	private String hex_color;
	private long order;
	
	public void setIndx(long indx){
		this.indx = indx;
	}
	
	public long getIndx(){
		return indx;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getName(){
		return name;
	}
	
	public void setDesc(String desc){
		this.desc = desc;
	}
	
	public String getDesc(){
		return desc;
	}
	
	public void setHexColor(String hex_color){
		this.hex_color = hex_color;
	}
	
	public String getHexColor(){
		return hex_color;
	}
	
	public void setOrder(long order){
		this.order = order;
	}
	
	public long getOrder(){
		return order;
	}
}
