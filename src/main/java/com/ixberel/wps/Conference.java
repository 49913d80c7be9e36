/*
 * Holds the settings of one scheduled conference as bean properties; the field initializers give
 * the defaults and reset restores them. Start and expiry dates come in as separate year, month,
 * date, hour, minute and offset fields. calculateTimes turns those fields into the startTime and
 * expireTime Calendars, and seperateTimes splits the Calendars back out. Both Calendars start out
 * null, so the methods that format them need calculateTimes or an assigned Calendar first. A
 * Vector of plugins is kept alongside and changed through synchronized methods.
 */
package com.ixberel.wps;

import com.ixberel.wpcommon.Plugin;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class Conference implements Bean
{	
	
	public String name="";
	public String topic="";
	public String description="";
	public String accessCode="";
	
	public int usermax=6000;
	public String password="";
	public String ppassword="";	
	public String homePage="";
	public String onlineImg="";
	public String offlineImg="";
	public String confType="MCONFERENCING";
	public String mod="";
	public int audioBuffer=5;
	public int pushSpeed=384;
	public int shareSpeed=10000;
	public long sharedFolderSize=1000000;
	
	public String timezone="GMT";
	
	public Calendar startTime;	
	public long duration=0;
	public Calendar expireTime;
	public boolean repeat=false;
	public int repeatInterval=1;
	public boolean alwaysHappen=true;
	public int adminState=1;
	public String audioSpeed="NGSM";
	
	public String type="SCHEDULED";
	public int cap=4095;
	
	/**
	 * These hold the start time as form parts. Month is zero-based, as in Calendar.MONTH, and
	 * selectampm is added to selecthour, not read as a flag.
	 */
	private int selectyear=0,selectmonth=0,selectdate=0,selecthour=0,selectminute=0,selectampm=0;	
	
	private String password2="";
	private String ppassword2="";	
	private int expireyear=0,expiremonth=0,expiredate=0;
	
	public Vector plugins = new Vector();
    
	public Conference(){		
	}	
	
	/**
	 * Puts every field back to its initial value, except sharedFolderSize, which becomes 1024000
	 * where the initializer gives 1000000. The plugins Vector is left as it is.
	 */
	public void reset(){
		name="";
		topic="";
		description="";
		accessCode="";
		usermax=6000;
		password="";
		ppassword="";
		homePage="";
		onlineImg="";
		offlineImg="";
		confType="MCONFERENCING";
		mod="";
		audioBuffer=5;
		pushSpeed=384;
		shareSpeed=10000;
		sharedFolderSize=1024000;
		timezone="GMT";
		startTime=null;
		duration=0;
		expireTime=null;
		repeat=false;
		repeatInterval=1;
		alwaysHappen=true;
        audioSpeed="NGSM";
        adminState=1;
        
		type="SCHEDULED";
		cap=4095;
		
		selectyear=0;
		selectmonth=0;
		selectdate=0;
		selecthour=0;
		selectminute=0;
		selectampm=0;
		expireyear=0;
		expiremonth=0;
		expiredate=0;
		password2="";
		ppassword2="";		
	}
	
	/**
	 * Math.random lies in [0,1), so the rounded product runs from 0 to 899999999 and the id always
	 * has nine digits. A draw of 0.5 gives 450000000, and so the name 550000000.
	 */
	public void createRandomID(){		
		long l= 100000000+Math.round(Math.random()*899999999);
		name=""+l;
		System.out.println(name);
	}
	/**
	 * Overwrites both Calendars from the select* and expire* fields. It must run after those
	 * fields are set and before the methods that format the times.
	 */
	public void calculateTimes(){
		setStartTime(selectyear,selectmonth,selectdate,selecthour,selectminute,selectampm,timezone);
		setExpireTime(expireyear,expiremonth,expiredate,timezone);
	}
	
	/**
	 * Does the reverse of calculateTimes: selecthour takes the 24-hour value and selectampm is
	 * cleared, so running calculateTimes on the result rebuilds the same hour. Both Calendars must
	 * be non-null.
	 */
	public void seperateTimes(){
		selectyear=startTime.get(Calendar.YEAR);
		selectmonth=startTime.get(Calendar.MONTH);
		selectdate=startTime.get(Calendar.DATE);
		selecthour=startTime.get(Calendar.HOUR_OF_DAY);
		selectminute=startTime.get(Calendar.MINUTE);
		selectampm=0;
		
		expireyear=expireTime.get(Calendar.YEAR);
		expiremonth=expireTime.get(Calendar.MONTH);
		expiredate=expireTime.get(Calendar.DATE);
	}
	
	/**
	 * Builds the Calendar in the named zone, so 10:00 in "GMT+2" is the instant 08:00 GMT, and an
	 * unknown zone ID falls back to GMT. Calendar is lenient by default: hour 3 plus an ampm of 12
	 * gives 15:00, and a sum of 24 or more rolls into the next day. Seconds are zeroed, but
	 * milliseconds keep those of the current time.
	 */
	private void setStartTime(int year, int month, int date, int hour, int minute,int ampm, String timezone) {
		startTime=Calendar.getInstance(TimeZone.getTimeZone(timezone));		
		startTime.set(year,month,date,hour+ampm,minute,0);
	}
	
	/**
	 * Uses the JVM default zone and sets only year, month and date, so the time of day stays at
	 * the moment of the call. The timezone argument does not reach the Calendar.
	 */
	private void setExpireTime(int year,int month,int date,String timezone){
		expireTime=Calendar.getInstance();
		expireTime.set(year,month,date);
	}
	
	/**
	 * Formats startTime as seen in the conference's zone, with the z pattern adding the zone name.
	 */
	public String getStartTimeV() {
		SimpleDateFormat f=new SimpleDateFormat("EEE, d MMM yyyy HH:mm z");
		f.setTimeZone(TimeZone.getTimeZone(timezone));
		return f.format(startTime.getTime());
	}
	
	/**
	 * Gives the long date and the full time for the locale, both in the conference's zone, joined
	 * by a space.
	 */
	public String getStartTimeV(java.util.Locale locale) {
		DateFormat f=DateFormat.getDateInstance(DateFormat.LONG,locale);
		f.setTimeZone(TimeZone.getTimeZone(timezone));
		DateFormat timeFormat=DateFormat.getTimeInstance(DateFormat.FULL,locale);
		timeFormat.setTimeZone(TimeZone.getTimeZone(timezone));
		return f.format(startTime.getTime())+" "+timeFormat.format(startTime.getTime());
	}
	
	/**
	 * duration is in minutes, and the hours branch uses integer division, so 59 gives "59
	 * minutes", 120 gives "2 hours" and 90 gives "1 hours".
	 */
	public String getDurationV(){
		if(duration<60){
			return ""+duration+" minutes";
		}else if(duration==60){
			return "1 hour";
		}else{
			return ""+(duration/60)+" hours";
		}
	}
	
	/**
	 * Always formats in GMT whatever the conference zone is, so a 10:00 start in "GMT+2" comes out
	 * as 08:00:00.
	 */
	public String getStartTimeDB() {
		SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(startTime.getTime());
	}
	
	/**
	 * Formats in the JVM default zone, the same zone setExpireTime builds expireTime in, and also
	 * prints the value to standard output.
	 */
	public String getExpireTimeDB() {
		SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd");
		String et=f.format(expireTime.getTime());
		System.out.println(et);
		return et;
	}
	
	public void setAudioBuffer(int i){
		this.audioBuffer=i;
	}
	
	public int getAudioBuffer(){
		return audioBuffer;
	}	
	
	public String getConfType(){
		return confType;
	}	
	
	public void setConfType(String s){
		confType=s;
	}
	
	public void setDescription(String s){
		description=s;
	}
	
	public String getDescription(){
		return description;
	}
	
	public String getHomePage(){
		return homePage;
	}
	
	public void setHomePage(String s){
		homePage=s;
	}
	
	public void setMod(String s){
		mod=s;
	}
	
	public String getMod(){
		return mod;
	}
	
	public String getPpassword(){
		return ppassword;
	}	
	
	public void setPpassword(String s){
		ppassword=s;
	}
	
	public void setName(String s){
		name=s;
	}
	
	public String getName(){
		return name;
	}
	
	public String getOfflineImg(){
		return offlineImg;
	}	
	
	public void setOfflineImg(String s){
		offlineImg=s;
	}
	
	public void setOnlineImg(String s){
		onlineImg=s;
	}
	
	public String getOnlineImg(){
		return onlineImg;
	}	
	
	public String getPassword(){
		return password;
	}
	
	public void setPassword(String s){
		password=s;
	}	
	
	public void setPushSpeed(int i){
		pushSpeed=i;
	}
	
	public int getPushSpeed(){
		return pushSpeed;
	}
	
	public long getSharedFolderSize(){
		return sharedFolderSize;
	}
	
	public void setSharedFolderSize(long l){
		sharedFolderSize=l;
	}
	
	public void setShareSpeed(int i){
		shareSpeed=i;
	}
	
	public int getShareSpeed(){
		return shareSpeed;
	}	
	
	public int getSelectampm(){
		return selectampm;
	}

	public int getSelectdate(){
		return selectdate;
	}
	
	public int getSelecthour(){
		return selecthour;
	}
	
	public int getSelectminute(){
		return selectminute;
	}
	
	public int getSelectmonth(){
		return selectmonth;
	}
	
	public int getSelectyear(){
		return selectyear;
	}
	
	public Calendar getStartTime(){
		return startTime;
	}

	public String getTimezone(){
		return timezone;
	}	
	
	public void setTimezone(String s){
		timezone=s;
	}
	
	public void setSelectampm(int i){
		selectampm=i;
	}
	
	public void setSelectdate(int i){
		selectdate=i;
	}
	
	public void setSelecthour(int i){
		selecthour=i;
	}
	
	public void setSelectminute(int i){
		selectminute=i;
	}
	
	public void setSelectmonth(int i){
		selectmonth=i;
	}
	public void setSelectyear(int i){
		selectyear=i;
	}	
	
	public String getPassword2(){
		return password2;
	}
	public void setPassword2(String s){
		password2=s;
	}

	public long getDuration() {
		return duration;
	}
	public void setDuration(long l) {
		this.duration = l;
	}
	public String getPpassword2() {
		return ppassword2;
	}
	public void setPpassword2(String s) {
		ppassword2 = s;
	}
	public String getTopic() {
		return topic;
	}
	public void setTopic(String s) {
		topic = s;
	}
	public int getUsermax() {
		return usermax;
	}
	public void setUsermax(int i) {
		usermax =i;
	}
    
    public void setRepeat(boolean b){
        repeat=b;
    }
    
    public void setRepeatInterval(int i){
        repeatInterval=i;
    }
    
    public boolean isRepeat(){
        return repeat;
    }
    
    public int getRepeatInterval(){
        return repeatInterval;
    }
	
	public boolean isAlwaysHappen() {
		return alwaysHappen;
	}
	public void setAlwaysHappen(boolean b) {
		alwaysHappen =b;
	}
	public int getExpiredate() {
		return expiredate;
	}
	public int getExpiremonth() {
		return expiremonth;
	}
	public Calendar getExpireTime() {
		return expireTime;
	}
	public int getExpireyear() {
		return expireyear;
	}
	public void setExpiredate(int i) {
		expiredate = i;
	}
	public void setExpiremonth(int i) {
		expiremonth = i;
	}

	public void setExpireyear(int i) {
		expireyear = i;
	}

	public boolean isNowValidTime(){
		return true;
	}	
	
	public int getSeat(){
		return this.getUsermax();
	}
	
	public String getMOD(){
		return this.getMod();
	}
	
    public void setAudioSpeed(String s){
        audioSpeed=s;
    }
    
    public String getAudioSpeed(){
        return audioSpeed;
    }	
    
    public void setAdminState(int i){
        adminState=i;
    }
    
    public int getAdminState(){
        return adminState;
    }
	
	public void setCap(int i) {
		this.cap=i;
	}
	
	public int getCap() {
		return cap;
	}
	
	/**
	 * Exact, case-sensitive match against password. A null argument gives false, while a null
	 * password would throw.
	 */
	public boolean checkPassword(String p){
		if(this.getPassword().equals(p)){
			return true;
		}
		return false;
	}
	
	public String getType(){
		return type;
	}
	
	public void setType(String s){
		type=s;
	}
    
	public String getAccessCode(){
		return accessCode;
	}
	public void setAccessCode(String s){
		accessCode=s;
	}
	
	public synchronized void removeAllPlugins(){
		plugins.removeAllElements();
	}
	
	public synchronized void addPlugin(Plugin plugin){
		plugins.add(plugin);
	}
	
	/**
	 * Removes only the first plugin whose name equals pname, and pname must not be null. Holding
	 * the Conference lock keeps this index loop in step with the other synchronized plugin
	 * methods.
	 */
	public synchronized void removePlugin(String pname){
		for(int i=0;i<plugins.size();i++){
			Plugin plugin=(Plugin)plugins.elementAt(i);
			if(pname.equals(plugin.getName())){
				plugins.removeElementAt(i);
				return;
			}			
		}
	}
	
	/**
	 * Returns the live Vector that the methods above change, not a copy, and takes no Conference
	 * lock.
	 */
	public Vector getPlugins(){
		return plugins;
	}
}
