/*
 * User account bean holding five strings: name, displayName, email, password and a private
 * password2, each with a getter and setter. reset sets all five to empty strings. iso2utf8 and
 * utf82iso pass every one of them through SqlEscaper's conversions in opposite directions and
 * store the results back in the same fields. clone returns a shallow copy made by Object.clone.
 */
package com.ixberel.emsm;

import com.ixberel.wps.Bean;

import unnamed.SqlEscaper;

public class User implements Cloneable, Bean
{
    
    public
    String name;
    public
    String displayName;
    public
    String email;
    public
    String password;
    private
    String password2;
   /**
    * Sets all five fields to empty strings rather than null.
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
     * Converts all five fields, including the private password2, and overwrites each with the
     * result.
     */
    public void iso2utf8(){
        name=SqlEscaper.toUtf8(name);
        displayName=SqlEscaper.toUtf8(displayName);
        email=SqlEscaper.toUtf8(email);
        password=SqlEscaper.toUtf8(password);
        password2=SqlEscaper.toUtf8(password2);        
    }
    
    /**
     * Runs the opposite conversion over the same five fields in the same order.
     */
    public void utf82iso(){
        name=SqlEscaper.toIso(name);
        displayName=SqlEscaper.toIso(displayName);
        email=SqlEscaper.toIso(email);
        password=SqlEscaper.toIso(password);
        password2=SqlEscaper.toIso(password2);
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
     * String fields are shared between copies, but reassigning one on the copy leaves the original
     * unchanged. Because the class implements Cloneable, the catch branch is not reached.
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
