/*
 * Sends one plain-text email per call through JavaMail, taking the SMTP host from a SystemManager
 * loaded afresh for each message. The result is true once Transport.send returns, and false after
 * printing the stack trace of any exception, address parse errors included.
 */
package com.ixberel.mcp.util;

import com.ixberel.wps.Bean;
import com.ixberel.wps.SystemManager;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EmailManager implements Bean {
	
	/**
	 * Passes null for cc and bcc, so those headers are left out.
	 */
	public boolean send(String to, String subj, String body, String from) {
		// default: without CC and BCC
		return send(to, subj, body, from, null, null);
	}
	
	public boolean send(String to, String subj, String body, 
			String from, String cc, String bcc) {
		try{
		    //Set the host smtp address
		    Properties props = System.getProperties();
		    SystemManager sysMgr = new SystemManager();
		    // Settings are read again on every send, so a changed SMTP server applies from the
		    // next message.
		    sysMgr.load();
		    props.put("mail.smtp.host", sysMgr.getSmtpServer());
		
	    	// get the default Session
	    	Session session = Session.getInstance(props, null);
	    	session.setDebug(false);
	    	MimeMessage msg = new MimeMessage(session);
	    	
	    	// set from address
	    	if (from != null)
	    		msg.setFrom(new InternetAddress(from));
	    	else
		    	msg.setFrom();
		
	    	// Non-strict parsing accepts a comma-separated list, giving several recipients.
	    	msg.setRecipients(Message.RecipientType.TO,
	    			InternetAddress.parse(to, false));
	    	
			if (cc != null)
				msg.setRecipients(Message.RecipientType.CC,
		                       InternetAddress.parse(cc, false));
			
			if (bcc != null)
				msg.setRecipients(Message.RecipientType.BCC,
						InternetAddress.parse(bcc, false));
			
			msg.setSubject(subj);
			msg.setText(body);
			msg.setHeader("X-Mailer", "STETS");
			msg.setSentDate(new Date());
			
			// send
			Transport.send(msg);
		}catch (Exception mex){
		    mex.printStackTrace();
		    return false;
		}
		return true;
	}
}
