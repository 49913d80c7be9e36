/*
 * Moderator account bean with five strings (name, password, private password2, displayName,
 * email), a seat limit starting at 20 and a disk quota starting at 100000000. reset blanks only
 * the five strings, so both limits keep their current values. iso2utf8 and utf82iso rewrite those
 * same five strings through SqlEscaper in opposite directions, and the numeric limits are never
 * converted. clone makes a shallow copy.
 */
package com.ixberel.emsm;

import com.ixberel.wps.Bean;

import unnamed.SqlEscaper;

public class Moderator implements Cloneable, Bean
{
    
    public
    String name;
    public
    String password;
    private
    String password2;
    public
    String displayName;
    public
    String email;
    /**
     * Starts at 20 for every new instance and is changed only through setSeatLimit.
     */
    public
    int seatLimit=20;
	/**
	 * Is a long, so values above the int range fit.
	 */
	public
	long diskQuota=100000000;
	
   /**
    * Leaves seatLimit and diskQuota as they are.
    */
   public void reset()
    {
        name="";
        displayName="";
        email="";
        password="";
        password2="";
    }
	
	/**
	 * Reassigns each of the five string fields, so the bean changes in place.
	 */
	public void iso2utf8(){
        name=SqlEscaper.toUtf8(name);
        password=SqlEscaper.toUtf8(password);
        password2=SqlEscaper.toUtf8(password2);
        displayName=SqlEscaper.toUtf8(displayName);
        email=SqlEscaper.toUtf8(email);
	
	}
	
	public void utf82iso(){
        name=SqlEscaper.toIso(name);
        password=SqlEscaper.toIso(password);
        password2=SqlEscaper.toIso(password2);
        displayName=SqlEscaper.toIso(displayName);
        email=SqlEscaper.toIso(email);
	}
	
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public String getPassword() {
        return password;
    }
    public String getPassword2() {
        return password2;
    }
    public void setPassword2(String password2) {
        this.password2 = password2;
    }
	public int getSeatLimit()
    {
        return seatLimit;
    }
    public void setSeatLimit(int seatLimit)
    {
        this.seatLimit=seatLimit;
    }
    public void setDiskQuota(long diskQuota)
    {
        this.diskQuota=diskQuota;
    }
	public long getDiskQuota(){
		return diskQuota;
	}
	
   public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public String getDisplayName() {
        return displayName;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
	/**
	 * The primitive limits are copied by value and the strings by reference. Since the class
	 * implements Cloneable, the catch branch is not reached.
	 */
	public Object clone(){
    	try{
    		return super.clone();
    	}catch(CloneNotSupportedException e){
    		e.printStackTrace();
    		return null;
    	}
    }
}
