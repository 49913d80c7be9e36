/*
 * A Conference subclass whose factory fills every inherited setting with fixed defaults; the
 * constructor itself sets nothing.
 */
package com.ixberel.tss;

import com.ixberel.wps.Bean;
import com.ixberel.wps.Conference;

import java.util.GregorianCalendar;

public class TSConference extends Conference implements Bean {

	public TSConference() {
	}
	
	/**
	 * Both startTime and expireTime are separate GregorianCalendars holding the moment of the
	 * call, and the duration is 30.
	 */
	public static TSConference newInstance() {
		TSConference conf = new TSConference();
		conf.name = "";
		conf.topic = "";
		conf.accessCode = "";
		conf.description = "";
		conf.usermax = 6000;
		conf.password = "";
		conf.ppassword = "";
		conf.homePage = "http://www.google.com";
		conf.onlineImg = "";
		conf.offlineImg = "";
		conf.confType = "MCONFERENCING";
		conf.pushSpeed = 384;
		conf.shareSpeed = 10000;
		conf.mod = "";
		conf.audioBuffer = 5;
		conf.sharedFolderSize = 100000000L;
		conf.timezone = "GMT";
		conf.startTime = new GregorianCalendar();
		conf.duration = 30L;
		conf.expireTime = new GregorianCalendar();
		conf.repeat = false;
		conf.repeatInterval = 1;
		conf.alwaysHappen = true;
		conf.audioSpeed = "NGSM";
		conf.adminState = 1;
		conf.type = "SCHEDULED";
		conf.cap = 4095;
		
		return conf;
	}
}
