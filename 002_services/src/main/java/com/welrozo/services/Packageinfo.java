/*
 * Plain mutable record describing a package: serial number, name, directory and description, each
 * with a getter and a setter.
 */
package com.welrozo.services;

public class Packageinfo
{
	 private int sno;
	 private String packagename;
     private String packagedirectory;
     private String description;
	 
	/**
	 * The no-argument constructor leaves sno at 0 and the three strings null until the setters
	 * fill them.
	 */
	public Packageinfo(){
		
	}
	public Packageinfo(int sno,String packagename,String packagedirectory,String description){
		this.sno=sno;
		this.packagename=packagename;
		this.packagedirectory=packagedirectory;
		this.description=description;
	}
	public int getSno() {
		return sno;
	}
	public void setSno(int sno) {
		this.sno = sno;
	}
	public String getPackagename() {
		return packagename;
	}
	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}
	public String getPackagedirectory() {
		return packagedirectory;
	}
	public void setPackagedirectory(String packagedirectory) {
		this.packagedirectory = packagedirectory;
	}
	/**
	 * The description accessors use a lowercase d after get and set, unlike the other properties.
	 */
	public String getdescription() {
	    return description;
	}
	public void setdescription(String description) {
		 this.description = description;
	}
	

}
