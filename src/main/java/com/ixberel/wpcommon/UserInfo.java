/*
 * Holds one participant's identity and network ports, and turns them into and out of a
 * colon-separated string. getInfoString writes type, username, time, ip, asPort, rtpPort and
 * tcpPort in the same order that the String constructor reads them back. getKey joins username,
 * time and ip, and equals compares users by that key.
 */
package com.ixberel.wpcommon;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.StringTokenizer;

public class UserInfo implements Serializable {

	public static final long serialVersionUID=354391660549504879L;
	
	public String ip;

	public int rtpPort;//rtp port

	public int tcpPort;//tcp port

	public int asPort;//app share port

	public long time;//logging time, for getting key

	public String username="dummy";

	public int type;
	
	private long lastPollingTime=0;
	
	public short tmpID = 0;
	
	public boolean appSharingEnabled = true;
	
	public boolean audioEnabled = true;
	
	public UserInfo() {
		this.time = System.currentTimeMillis();
		this.type = 1;
	}

	/**
	 * Parses the getInfoString layout: "1:u:42:h:10:20:30" gives type 1, username u, time 42, ip
	 * h, asPort 10, rtpPort 20 and tcpPort 30. StringTokenizer skips empty tokens, so an empty
	 * field shifts every later one. If tokens run out or a number fails to parse, the catch keeps
	 * the fields read so far and the rest keep their defaults.
	 */
	public UserInfo(String str) {
		StringTokenizer st = new StringTokenizer(str, ":");
		try{
			this.type=Integer.parseInt(st.nextToken());
			this.username = st.nextToken();
			this.time = Long.parseLong(st.nextToken());			
			this.ip = st.nextToken();
			this.asPort=Integer.parseInt(st.nextToken());
			this.rtpPort = Integer.parseInt(st.nextToken());
			this.tcpPort = Integer.parseInt(st.nextToken());			
		}catch(Exception e){
			
		}
	}
		
	/**
	 * Copies every public field of input's runtime class by reflection, so the private
	 * lastPollingTime is not copied. The final serialVersionUID cannot be set, and the inner catch
	 * skips it. A null input lands in the outer catch, which only prints a trace.
	 */
	public void copyFrom(UserInfo input){
		try{
			Class cls=input.getClass();
			Field[] fields=cls.getFields();
			for(int i=0;i<fields.length;i++){
				Object o=fields[i].get(input);
				try{
					fields[i].set(this,o);
				}catch(Exception e){
					
				}
			}			
		}catch(Exception e){
			e.printStackTrace();			
		}
	}
	
	/**
	 * Two users are equal when their username, time and ip match, so type and ports play no part.
	 */
	public boolean equals(UserInfo ui){
        if(ui==null){
			return false;
		}
        return getKey().equals(ui.getKey());
	}
    
    public String toString(){
        return getInfoString();
    }

	public String getInfoString() {
		return new StringBuffer().append("")
		.append(type).append(':')
		.append(getKey()).append(':')
		.append(asPort).append(':')
		.append(rtpPort).append(':')
		.append(tcpPort)
		.toString();
	}

	public String getKey() {
		return new StringBuffer().append(username)
			.append(':').append(time).append(':').append(ip).toString(); 
	}	
	    
    public void setTmpID(short s){
        tmpID = s;
    }
    
    public short getTmpID(){
        return tmpID;
    }
    
    public String getIP() {
		return ip;
	}
    
	public void setIP(String uip) {
		this.ip = uip;
	}
	
	public void setAsPort(int i) {
		asPort = i;
	}

	public int getAsPort() {
		return asPort;
	}	
    
    public void setRtpPort(int i) {
		rtpPort = i;
	}

	public int getRtpPort() {
		return rtpPort;
	}

	public int getTcpPort() {
		return tcpPort;
	}
	
	public long getTime() {
		return time;
	}

	public int getType() {
		return type;
	}

	public void setTcpPort(int i) {
		 tcpPort =i;
	}

	public void setTime(long l) {
		this.time = l;
	}
	
	public void setType(int i) {
		this.type = i;
	}
	
	public void setUsername(String name) {
		this.username = name;
	}
	
	public String getUsername(){
		return username;		
	}
	
	public void setLastPollingTime(long l) {
		this.lastPollingTime = l;
	}
	
	public long getLastPollingTime(){
		return lastPollingTime;		
	}	
}
