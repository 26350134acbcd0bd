package com.pelmenix.utils.network;

/**
 * This class will prepare the FTP command script for an Ftp datasource
 *
 */
public class FtpSource   {
	
	private String name  = "" ;
	private String sname = "" ;
	private String uname = "";
	private String pwd   = "";
	
  public String getSName() {  
	return(sname);
  }

  /**
   * Constructor for this Class
   */
  public FtpSource(String name, String sname, String uname, String pwd) {
	this.name= name;
	this.sname  = sname;
	this.uname  = uname;
	this.pwd    = pwd;
  }

  /**
   * This method will prepare a string to connect to the FTP server
   * @param srcDir
   * @param srcFName
   * @param dstDir
   * @param dstFName
   * @return the FTP commands, one per line
   */
  public String getConnectionConfigString(String srcDir, String srcFName, 
  															String dstDir, String dstFName ) {
  	// The user name and the password come first, one per line, before any command.
  	StringBuffer sb = new StringBuffer(500);
  	sb.append(uname);
  	sb.append("\n");
  	sb.append(pwd);
  	sb.append("\n");
  	// A null or empty argument leaves out its command. The cd to srcDir comes before mget, and the
  	// cd to dstDir comes before mput.
  	if (srcDir != null && !srcDir.equals("")) {
  		sb.append("cd "+srcDir);
  		sb.append("\n");
  	}
  	
  	if (srcFName != null && !srcFName.equals("")) {
		sb.append("mget "+srcFName);
		sb.append("\n");
  	}
  	if (dstDir != null && !dstDir.equals("")) {
		sb.append("cd "+dstDir);
		sb.append("\n");
  	}
  	if (dstFName != null && !dstFName.equals("")) {
		sb.append("mput "+dstFName);
		sb.append("\n");
  	}
	// The script always ends with disconnect and then bye; no newline follows bye.
	sb.append("disconnect");
	sb.append("\n");
	sb.append("bye");
  	
  	return sb.toString();
  }
	
}
