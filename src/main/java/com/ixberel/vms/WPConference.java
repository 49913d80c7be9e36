/*
 * Builds conference beans with preset defaults: newInstance assigns every field it lists before
 * returning, so a caller gets a conference ready to edit instead of one with null fields.
 */
package com.ixberel.vms;

import com.ixberel.wps.Bean;
import com.ixberel.wps.Conference;

import java.util.GregorianCalendar;

public class WPConference extends Conference implements Bean {

	public static WPConference newInstance(){
		WPConference c = new WPConference();
        // Text fields start as empty strings rather than null.
        c.name = ""; 
        c.topic = ""; 
        c.accessCode = ""; 
        c.description=""; 
        c.usermax=6000; 
        c.password=""; 
        c.ppassword=""; 
        c.homePage = "http://www.google.com";
        c.onlineImg=""; 
        c.offlineImg=""; 
        c.confType="MCONFERENCING"; 
        c.pushSpeed=384; 
        c.shareSpeed=10000; 
        c.mod=""; 
        c.audioBuffer=5; 
        c.sharedFolderSize = 1024000L;
        c.timezone = "GMT";
        // Start and expiry are both set to the moment of creation, so expiry equals start until a
        // caller changes it.
        c.startTime = new GregorianCalendar();
        c.duration = 30L;
        c.expireTime = new GregorianCalendar();
        c.repeat = false;
        c.repeatInterval = 1;
        c.alwaysHappen = true;
        c.audioSpeed = "NGSM";
        c.adminState = 1;
        c.type = "SCHEDULED";
        c.cap = 4095;

        	return c;
			
		}
}
