/*
 * Holds an administrator's name and password, plus a second password field, as a bean with getters
 * and setters; getDefaultInstance builds a default account and reset blanks all three fields to
 * empty strings.
 */
package com.ixberel.vms;

import com.ixberel.wps.Bean;

public class Administrator implements Bean{
    public static Administrator getDefaultInstance(){
        Administrator admin = new Administrator();
        admin.name = "admin";
        // The password is a random non-negative integer below 2^128 written in decimal, so each
        // default instance gets a different one.
        admin.password = new java.math.BigInteger(128, new java.security.SecureRandom()).toString(); // no one knows it
        return admin;
    }
    public void reset(){
        name = "";
        password = "";
        password2 = "";
    }

	public String name;
	public String password;
	private String password2;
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

}
