/*
 * Carries one command record: the server and node it targets, an IP address, an id, who created
 * it, the output file name, the CLI command text, an executed flag, the client and server IPs
 * involved, remarks and a remote user type. Every field is a plain value with a getter and setter,
 * and no method validates or derives anything.
 */
package com.welrozo.services;

class pendingCommands {
	private String servercode;
	private String nodeip;
	private String ipaddress;
    private long id;
    private String recordcreatedby;
    private String outputfilename;
    private String clicommand;
    /**
     * executed is a String rather than a boolean, so its meaning rests on whatever text the code
     * filling it stores.
     */
    private String executed;
    private String commandexecutedby_clientip;
    private String commandexecutedon_serverip;
    private String remarks;
    private String remoteusertype;
    
    /**
     * Leaves every String field null and id at 0 until setters fill them.
     */
    public pendingCommands() {
    	
    }
    
    /**
     * Takes all twelve values by position; the first three are Strings followed by the long id,
     * then eight more Strings, so swapping two adjacent String arguments still compiles and
     * silently stores them in the wrong fields.
     */
    public pendingCommands(String servercode,String nodeip,String ipaddress,long id,String recordcreatedby,String outputfilename,String clicommand,String executed,String commandexecutedby_clientip,String commandexecutedon_serverip,String remarks,String remoteusertype) {
     this.servercode=servercode; 
	 this.nodeip=nodeip;
	 this.ipaddress=ipaddress;
	 this.id = id;
	 this.recordcreatedby=recordcreatedby;
	 this.outputfilename=outputfilename;
	 this.clicommand=clicommand;
	 this.executed=executed;
	 this.commandexecutedby_clientip=commandexecutedby_clientip;
	 this.commandexecutedon_serverip=commandexecutedon_serverip;
	 this.remarks=remarks;
	 this.remoteusertype=remoteusertype;
	}
	public String getServercode() {
		return servercode;
	}
	public void setServercode(String servercode) {
		this.servercode = servercode;
	}
    public String getNodeip() {
		return nodeip;
	}
	public void setNodeip(String nodeip) {
		this.nodeip = nodeip;
	}
	public String getIpaddress() {
		return ipaddress;
	}
	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getRecordcreatedby() {
		return recordcreatedby;
	}
	public void setRecordcreatedby(String recordcreatedby) {
		this.recordcreatedby = recordcreatedby;
	}
	public String getOutputfilename() {
		return outputfilename;
	}
	public void setOutputfilename(String outputfilename) {
		this.outputfilename = outputfilename;
	}
	public String getClicommand() {
		return clicommand;
	}
	public void setClicommand(String clicommand) {
		this.clicommand = clicommand;
	}
	public String getExecuted() {
		return executed;
	}
	public void setExecuted(String executed) {
		this.executed = executed;
	}
	public String getCommandexecutedby_clientip() {
		return commandexecutedby_clientip;
	}
	public void setCommandexecutedby_clientip(String commandexecutedby_clientip) {
		this.commandexecutedby_clientip = commandexecutedby_clientip;
	}
	public String getCommandexecutedon_serverip() {
		return commandexecutedon_serverip;
	}
	public void setCommandexecutedon_serverip(String commandexecutedon_serverip) {
		this.commandexecutedon_serverip = commandexecutedon_serverip;
	}
	public String getRemarks() {
		return remarks;
	}
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
	public String getRemoteusertype() {
		return remoteusertype;
	}
	public void setRemoteusertype(String remoteusertype) {
		this.remoteusertype = remoteusertype;
	}
}
