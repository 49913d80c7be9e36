/*
 * Bean linking a conference to a moderator as two strings, with accessors for both. It converts
 * both fields in place through SqlEscaper in either direction and makes shallow copies.
 */
package com.ixberel.emsm;

import com.ixberel.wps.Bean;

import unnamed.SqlEscaper;

public class ConfMod implements Cloneable, Bean
{
    
    public
    String conference,moderator;
    
    public String getConference() {
        return conference;
    }
    public void setConference(String conference) {
        this.conference = conference;
    }
    public void setModerator(String moderator) {
        this.moderator = moderator;
    }
    public String getModerator() {
        return moderator;
    }
    
    /**
     * Overwrites both fields with their converted values; utf82iso does the opposite over the same
     * pair.
     */
    public void iso2utf8(){
        conference=SqlEscaper.toUtf8(conference);
        moderator=SqlEscaper.toUtf8(moderator);
    }
    
    public void utf82iso(){
        conference=SqlEscaper.toIso(conference);
        moderator=SqlEscaper.toIso(moderator);
    }
    
    /**
     * Object.clone copies the two string references; since the class implements Cloneable, the
     * catch branch is not reached.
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
