package com.ixberel.ims;

import com.ixberel.wps.Bean;

public class Administrator implements Bean {

public String name;
public String password;
private String password2;

	public Administrator() {
	}

/**
 * Returns a new instance on every call, with name "admin" and a random password that no one knows
 * until one is set. password2 stays null until it is set or reset.
 */
public static Administrator getDefaultInstance() {
	Administrator adm = new Administrator();
	adm.name = "admin";
	adm.password = new java.math.BigInteger(128, new java.security.SecureRandom()).toString();
	return adm;
}

/**
 * Sets every field to an empty string rather than null, so the getters return "" afterwards.
 */
public void reset() {
    name = "";
    password = "";
    password2 = "";
}

/**
 * Getter for property name.
 * @return Value of property name.
 */
public java.lang.String getName() {
    return name;
}

/**
 * Setter for property name.
 * @param name New value of property name.
 */
public void setName(java.lang.String name) {
    this.name = name;
}

/**
 * Setter for property password.
 * @param password New value of property password.
 */
public void setPassword(java.lang.String password) {
    this.password = password;
}

/**
 * Getter for property password.
 * @return Value of property password.
 */
public java.lang.String getPassword() {
    return password;
}

/**
 * Getter for property password2.
 * @return Value of property password2.
 */
public java.lang.String getPassword2() {
    return password2;
}

/**
 * Setter for property password2.
 * @param password2 New value of property password2.
 */
public void setPassword2(java.lang.String password2) {
    this.password2 = password2;
}

}
