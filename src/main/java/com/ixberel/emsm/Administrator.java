/*
 * Administrator account bean with a name, a password and a private second password. It also
 * converts those strings in place between two encodings through SqlEscaper and makes shallow
 * copies. getDefaultInstance returns "admin" with a password that is a random 128-bit number
 * written in decimal. reset sets all three fields to empty strings.
 */
package com.ixberel.emsm;

import com.ixberel.wps.Bean;

import unnamed.SqlEscaper;

public class Administrator implements Cloneable, Bean
{
    public
    String name;
    public
    String password;
    private
    String password2;
    
    public static Administrator getDefaultInstance()
    {
        Administrator admin=new Administrator();
        admin.name="admin";
        admin.password=new java.math.BigInteger(128, new java.security.SecureRandom()).toString(); // no one knows it
        return admin;
    }
    public void reset()
    {
        name="";
        password="";
        password2="";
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
    
    /**
     * Replaces each of the three fields, including the private password2, with its converted
     * value, so the bean itself changes. utf82iso runs the opposite conversion over the same
     * fields.
     */
    public void iso2utf8(){
        name=SqlEscaper.toUtf8(name);
        password=SqlEscaper.toUtf8(password);
        password2=SqlEscaper.toUtf8(password2);
    }
    
    public void utf82iso(){
        name=SqlEscaper.toIso(name);
        password=SqlEscaper.toIso(password);
        password2=SqlEscaper.toIso(password2);
    }
    
    /**
     * Object.clone copies the field references. Because the class implements Cloneable, the catch
     * branch is not reached. Strings cannot change, so reassigning a field on the copy leaves the
     * original unchanged.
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
