/*
 * Holds a file name paired with a cdrXML string as a mutable bean; the no-argument constructor
 * leaves both fields null until the setters are called.
 */
package com.welrozo.services;

class cdrData {

	private String fileName;
	private String cdrXML;
	
	public cdrData(){
		
	}
	
	public cdrData(String fileName , String cdrXML){
		this.fileName = fileName;
		this.cdrXML = cdrXML;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getCdrXML() {
		return cdrXML;
	}

	public void setCdrXML(String cdrXML) {
		this.cdrXML = cdrXML;
	}

}
