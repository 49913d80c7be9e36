package com.ixberel.ums;

import com.ixberel.wps.Bean;

import unnamed.CharsetConverter;

/**
 * Implements Cloneable, so clone copies all fields.
 */
public class User implements Cloneable,Bean {
    
    public String name;
    public String password;
    public String displayName;
    public String email;
    private String password2;

	/**
	 * Sets every field to an empty string.
	 */
	public void reset() {
		name = "";
		displayName = "";
		email = "";
		password = "";
		password2 = "";
	}
	
	/**
	 * Converts all five fields. Calling it twice converts twice, so each direction should be
	 * applied once.
	 */
	public void iso2utf8() {
		name = CharsetConverter.isoToUtf8(name);
		displayName = CharsetConverter.isoToUtf8(displayName);
		email = CharsetConverter.isoToUtf8(email);
		password = CharsetConverter.isoToUtf8(password);
		password2 = CharsetConverter.isoToUtf8(password2);
	}
	
	public void utf82iso() {
		name = CharsetConverter.utf8ToIso(name);
		displayName = CharsetConverter.utf8ToIso(displayName);
		email = CharsetConverter.utf8ToIso(email);
		password = CharsetConverter.utf8ToIso(password);
		password2 = CharsetConverter.utf8ToIso(password2);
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
	 * A shallow copy; the fields are immutable Strings, so the copy's fields can be changed
	 * independently. The class is Cloneable, so the catch is not reached.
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
       	    return null;
        }
    }
}
