package com.ixberel.ums;

import com.ixberel.wps.Bean;

public class Administrator implements Bean {
    
    public String name;
    public String password;
    private String password2;
	
	/**
	 * Returns a new object on every call, not a shared instance, with a random password that no one
	 * knows until one is set; password2 stays null until reset or set.
	 */
	public static Administrator getDefaultInstance() {
		Administrator admin = new Administrator();
		admin.name = "admin";
		admin.password = new java.math.BigInteger(128, new java.security.SecureRandom()).toString();
		return admin;
	}
	
	/**
	 * Blanks every field, password2 included.
	 */
	public void reset() {
		name = "";
		password = "";
		password2 = "";
	}

    public String getName() {
        return name;
    }
    
    public void setName(String p) {
       name = p;
    }

    public void setPassword(String p) {
        password = p;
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
