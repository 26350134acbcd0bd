/*
 * Represents a user who is checked against and loaded from database tables named by the
 * environment's properties, with default table names when a property is missing. authenticate
 * compares a stored hash of the user id and password. populate fills the names, privileges and
 * business unit from a join of users and groups. Privilege checks search '+'-delimited strings,
 * where an exclusion in the user's own string overrides a grant from the user or the group.
 */
package com.pelmenix.orch;

import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.utils.db.DBAccess;
import com.pelmenix.utils.db.Rset;
import com.pelmenix.utils.exceptions.cciException;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;

public class cciUser implements Serializable {
  private String userid = "";
  private String firstname = "";
  private String lastname = "";
  private String user_privileges = "";
  private String group_privileges = "";
  private String businessUnit = "";
  /**
   * Chooses the environment used for database and property lookups; set it before calling
   * authenticate or populate.
   */
  private String applicationName = "global";

  // doubles single quotes so a value cannot end its SQL string literal
  private static String escapeSql(String value)
  {
    if(value == null) return null;
    return value.replace("'", "''");
  }

  // the stored form of a password: SHA-256 of the user id, a colon and the password, in hex
  public static String hashPassword(String userid, String password) throws Exception
  {
    // Padding to 64 hex digits keeps the leading zeros that BigInteger drops, e.g. a digest
    // starting with byte 0x0a still begins "0a".
    return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest((userid + ":" + password).getBytes("UTF-8"))));
  }

  // a column's text, or "" where it is null
  private static String orEmpty(String value)
  {
    return value == null ? "" : value;
  }
  
  public boolean authenticate(String userid, String password) throws cciException
  {
    try{
      DBAccess d = cciOrchestra.getEnv(applicationName).db("orchestra_model_db");
      String orchestraUserTable = cciOrchestra.getEnv(applicationName).get_property("orchestra_user_table");
      if(orchestraUserTable == null) orchestraUserTable = "orchestra_users";
      // True as soon as one row matches both the user id and the stored hash; no field of this
      // object changes.
      Rset rs = d.execute_query("select userId from " + orchestraUserTable + " where  userId='" + escapeSql(userid) + "' and user_password = '" + hashPassword(userid, password) + "'", new HashMap());
      if(!rs.next())return false;
      else return true;
    }catch(Exception e)
    {
        throw new cciException(e);
    }
  }

  public boolean populate(String id) throws cciException
  {
    // Set before the query, so it stays changed even when no row is found and false is returned.
    userid = id;
    try{
      DBAccess d = cciOrchestra.getEnv(applicationName).db("orchestra_model_db");
      String orchestraUserTable = cciOrchestra.getEnv(applicationName).get_property("orchestra_user_table");
      if(orchestraUserTable == null) orchestraUserTable = "orchestra_users";
      String orchestraGroupTable = cciOrchestra.getEnv(applicationName).get_property("orchestra_group_table");
      if(orchestraGroupTable == null) orchestraGroupTable = "orchestra_groups";
      // Inner join on groupId, so a user whose group row is missing is not found.
      Rset rs = d.execute_query("select userId,u.groupId, user_firstname, user_lastname,u.user_privilege,g.group_privilege,u.user_businessunit from " +
                                orchestraGroupTable +
                                " g," +
                                orchestraUserTable +
                                " u where g.groupId=u.groupId and userId='" + escapeSql(userid) + "'", new HashMap());

      if(!rs.next())
      {
        return false;
      }
      // Columns are read by their position in the select list.
      firstname = orEmpty(rs.getString(3));
      lastname = orEmpty(rs.getString(4));
      user_privileges = orEmpty(rs.getString(5));
      group_privileges = orEmpty(rs.getString(6));
      businessUnit = orEmpty(rs.getString(7));
      return true;
    }catch(Exception e)
    {
      throw new cciException(e);
    }
  }

  public void set_firstname(String firstname)
  {
    this.firstname = firstname;
  }

  public void set_lastname(String lastname)
  {

    this.lastname = lastname;
  }

  public void set_userid(String userid)
  {
    this.userid = userid;
  }

  public void set_user_privileges(String userPrivileges)
  {
    this.user_privileges = userPrivileges;
  }

  public void setGroup_privileges(String groupPrivileges)
  {
    this.group_privileges = groupPrivileges;
  }

  public String get_firstname()
  {
    return firstname;
  }

  public String get_lastname()
  {
    return lastname;
  }

  public String get_userid()
  {
    return userid;
  }

  public String get_user_privileges()
  {
    return user_privileges;
  }

  public String get_group_privileges()
  {
    return group_privileges;
  }

  public String get_businessUnit()
  {
    return businessUnit;
  }

  public boolean has_privilege(String privilege)
  {
    // The exclusion is checked first: user "+x-edit+" with group "+edit+" gives false, while
    // "+edit+" in either string alone gives true. The surrounding pluses keep "edit" from matching
    // "+editor+".
    if(user_privileges.indexOf("+x-" + privilege + "+") >= 0 )return false;
    if(user_privileges.indexOf("+" + privilege + "+") >= 0)return true;
    if(group_privileges.indexOf("+" + privilege + "+") >= 0)return true;
    return false;
  }
  
  public boolean hasPrivilege(String privilege) {
    // Unlike has_privilege, null strings set through the setters become "" before the search; the
    // rules that follow are the same.
    if (user_privileges == null) {
      user_privileges = "";
    }

  if (group_privileges == null) {
      group_privileges = "";
    }

  if (user_privileges.indexOf("+x-" + privilege + "+") >= 0) {
      return false;
    }

  if (user_privileges.indexOf("+" + privilege + "+") >= 0) {
      return true;
    }

  if (group_privileges.indexOf("+" + privilege + "+") >= 0) {
      return true;
    }

  return false;
  }
  
  public String getUserId() {
    return userid;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  public String getApplicationName() {
    return this.applicationName;
  }
  
}
