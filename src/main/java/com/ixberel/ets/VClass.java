/*
 * Builds VClass conference presets: newInstance fills each field it sets on a fresh instance with
 * fixed defaults, with conference type TRAINING3 and type SCHEDULED.
 */
package com.ixberel.ets;

import com.ixberel.wps.Bean;
import com.ixberel.wps.Conference;

import java.util.GregorianCalendar;

public class VClass extends Conference implements Bean {

public static VClass newInstance() {
	VClass conf = new VClass();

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
	conf.confType = "TRAINING3";
	conf.pushSpeed = 384;
	conf.shareSpeed = 10000;
	conf.mod = "";
	conf.audioBuffer = 5;
	conf.sharedFolderSize = 1024000L;
	conf.timezone = "GMT";
	// Start and expire times both take the moment of the call, so they are equal until a caller
	// sets them.
	conf.startTime = new GregorianCalendar();
	conf.duration = 30L;
	conf.expireTime = new GregorianCalendar();
	conf.repeat = false;
	conf.repeatInterval = 1;
	conf.alwaysHappen = true;
	conf.audioSpeed = "NGSM";
	conf.adminState = 1;
	conf.type = "SCHEDULED";
	conf.cap = 0x0fff;

	return conf;
}

}
