/*
 * Conference bean whose newInstance gives each inherited field a starting value. It also converts
 * ten of the text fields in place between two encodings through SqlEscaper. The conversions cover
 * name, topic, accessCode, description, password, ppassword, homePage, onlineImg, offlineImg and
 * mod. They leave confType, timezone, audioSpeed and type unchanged. clone makes a shallow copy.
 */
package com.ixberel.emsm;

import com.ixberel.wps.Bean;
import com.ixberel.wps.Conference;

import java.util.GregorianCalendar;

import unnamed.SqlEscaper;

public class WPConference extends Conference implements Cloneable, Bean
{
    public static WPConference newInstance()
    {
        WPConference c=new WPConference();
        c.name="";
        c.topic="";
        c.accessCode="";
        c.description="";
        c.usermax=6000;
        c.password="";
        c.ppassword="";
        c.homePage="http://www.google.com";
        c.onlineImg="";
        c.offlineImg="";
        c.confType="MCONFERENCING";
        c.pushSpeed=384;
        c.shareSpeed=10000;
        c.mod="";
        c.audioBuffer=5;
        c.sharedFolderSize=1024000;
        c.timezone="GMT";
        // Each call gets a new GregorianCalendar at the current time; expireTime below gets a
        // separate one.
        c.startTime=new GregorianCalendar();
        c.duration=30;
        c.expireTime=new GregorianCalendar();
        c.repeat=false;
        c.repeatInterval=1;
        c.alwaysHappen=true;
        c.audioSpeed="NGSM";
        c.adminState=1;
        c.type="SCHEDULED";
        c.cap=4095;
        return c;
    }
    /**
     * Reassigns ten string fields with their converted values; the fixed setting strings are not
     * touched.
     */
    public void iso2utf8(){
        name=SqlEscaper.toUtf8(name);
        topic=SqlEscaper.toUtf8(topic);
        accessCode=SqlEscaper.toUtf8(accessCode);
        description=SqlEscaper.toUtf8(description);
        password=SqlEscaper.toUtf8(password);
        ppassword=SqlEscaper.toUtf8(ppassword);
        homePage=SqlEscaper.toUtf8(homePage);
        onlineImg=SqlEscaper.toUtf8(onlineImg);
        offlineImg=SqlEscaper.toUtf8(offlineImg);
        mod=SqlEscaper.toUtf8(mod);
    }
    
    /**
     * Runs the opposite conversion over the same ten fields in the same order.
     */
    public void utf82iso(){
        name=SqlEscaper.toIso(name);
        topic=SqlEscaper.toIso(topic);
        accessCode=SqlEscaper.toIso(accessCode);
        description=SqlEscaper.toIso(description);
        password=SqlEscaper.toIso(password);
        ppassword=SqlEscaper.toIso(ppassword);
        homePage=SqlEscaper.toIso(homePage);
        onlineImg=SqlEscaper.toIso(onlineImg);
        offlineImg=SqlEscaper.toIso(offlineImg);
        mod=SqlEscaper.toIso(mod);
    }
  
    /**
     * Object.clone copies references, so the copy and the original share the same startTime and
     * expireTime calendar objects, and calling set on one changes both. Because the class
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
