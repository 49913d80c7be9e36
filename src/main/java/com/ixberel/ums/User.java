/*
 * A bean for one user account: name, display name, email and two password fields. reset blanks
 * them, iso2utf8 and utf82iso pass all five strings through SqlEscaper in one direction, and clone
 * gives a shallow copy.
 */
package com.ixberel.ums;

import com.ixberel.wps.Bean;

import unnamed.SqlEscaper;

public class User implements Cloneable,Bean {
    
    public String name;
    public String password;
    public String displayName;
    public String email;
    /**
     * Private unlike the other fields, so it is reached only through its getter and setter.
     */
    private String password2;

	/**
	 * Sets empty strings rather than null for all five fields, password2 included.
	 */
	public void reset() {
		name = "";
		displayName = "";
		email = "";
		password = "";
		password2 = "";
	}
	
	/**
	 * Applies SqlEscaper.toUtf8 to each of the five fields, private password2 included; utf82iso
	 * below does the same with toIso.
	 */
	public void iso2utf8() {
		name = SqlEscaper.toUtf8(name);
		displayName = SqlEscaper.toUtf8(displayName);
		email = SqlEscaper.toUtf8(email);
		password = SqlEscaper.toUtf8(password);
		password2 = SqlEscaper.toUtf8(password2);
	}
	
	public void utf82iso() {
		name = SqlEscaper.toIso(name);
		displayName = SqlEscaper.toIso(displayName);
		email = SqlEscaper.toIso(email);
		password = SqlEscaper.toIso(password);
		password2 = SqlEscaper.toIso(password2);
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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String dn) {
		this.displayName = dn;
	}

	/**
	 * Object.clone copies each field reference; since Strings are immutable, changing a field on
	 * the copy leaves the original as it was.
	 */
	public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
       	    // Should never happen
      	    e.printStackTrace();
       	    // The class implements Cloneable, so super.clone does not throw here and this null is
       	    // not returned.
       	    return null;
        }
    }
}
