/*
 * Describes one report request: its type, name, from and to values, output file path, numeric
 * status and query text, each reached through a getter and setter.
 */
package com.welrozo.services;

class reportrequest {
   /**
    * id and reportstatus are Integer rather than int, so they start as null, and unboxing one into
    * an int before it is set throws NullPointerException.
    */
   private Integer id;
   private String reporttype;
   private String reportname;
   /**
    * reportfrom and reportto are plain Strings, so any date or range format is left to the code
    * that fills them.
    */
   private String reportfrom;
   private String reportto;
   private String reportfilepath;
   private Integer reportstatus;
   private String reportquery;
   
   public Integer getId() {
	return id;
   }
   public void setId(Integer id) {
	this.id = id;
   }
   public String getReporttype() {
	 return reporttype;
   }
   public void setReporttype(String reporttype) {
 	 this.reporttype = reporttype;
   }
   public String getReportname() {
	  return reportname;
   }
   public void setReportname(String reportname) {
 	  this.reportname = reportname;
   }
   public String getReportfrom() {
 	  return reportfrom;
   }
   public void setReportfrom(String reportfrom) {
 	  this.reportfrom = reportfrom;
   }
   public String getReportto() {
 	 return reportto;
   }
   public void setReportto(String reportto) {
	  this.reportto = reportto;
   }
   public String getReportfilepath() {
   	 return reportfilepath;
   }
   public void setReportfilepath(String reportfilepath) {
     this.reportfilepath = reportfilepath;
   }
   public Integer getReportstatus() {
     return reportstatus;
   }
   public void setReportstatus(Integer reportstatus) {
     this.reportstatus = reportstatus;
   }
   public String getReportquery() {
	 return reportquery;
   }
   public void setReportquery(String reportquery) {
	 this.reportquery = reportquery;
   }
   
}
