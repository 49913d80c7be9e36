/*
 * A bean for one scheduled class session: its start time, length, meeting flags, time zone, and
 * lists of student and teacher names. The start time goes two ways: calculateTimes builds the
 * Calendar from the separate select fields in the event's zone, and seperateTimes splits an
 * existing Calendar back into them. getStartTimeV and getStartTimeDB format that Calendar, so one
 * of the two setters must have set it first. The teacher and student lists move between Vectors
 * and comma-separated strings.
 */
package com.ixberel.tss;

import com.ixberel.wps.Bean;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class Event implements Bean {
	
	public String eventID = "";
	public Calendar startTime = null;
	public int classLength = 7;
	public boolean meetBeginning = true;
	public boolean meetEnd = true;
	/**
	 * Month holds Calendar's zero-based value (0 is January), and selectampm is added to
	 * selecthour.
	 */
	public int selectyear = 0;
	public int selectmonth = 0;
	public int selectdate = 0;
	public int selecthour = 0;	
	public int selectminute = 0;
	public int selectampm = 0;
	public String timezone = "GMT";
	public Vector students = new Vector();
	public Vector teachers = new Vector();

	/**
	 * Restores the defaults of every field except timezone, which keeps its current value.
	 */
	public void reset() {
		setEventID("");
		setStartTime(null);
		setClassLength(7);
		setMeetBeginning(true);
		setMeetEnd(true);
		setSelectyear(0);
		setSelectmonth(0);
		setSelectdate(0);
		setSelecthour(0);
		setSelectminute(0);
		setSelectampm(0);
		setStudents(new Vector());
		setTeachers(new Vector());
	}
	
	public String getEventID() {
		return eventID;
	}
	
	public void setEventID(String eventID) {
		this.eventID = eventID;
	}
	
	public Calendar getStartTime() {
		return startTime;
	}
	
	public void setStartTime(Calendar cal) {
		this.startTime =cal;
	}

	public int getClassLength() {
		return classLength;
	}
	
	public void setClassLength(int classLength) {
		this.classLength = classLength;
	}

	public boolean isMeetBeginning() {
		return meetBeginning;
	}
	
	public void setMeetBeginning(boolean meetBeginning) {
		this.meetBeginning = meetBeginning;
	}
	
	public boolean isMeetEnd() {
		return meetEnd;
	}
	
	public void setMeetEnd(boolean meetEnd) {
		this.meetEnd = meetEnd;
	}
	
	/**
	 * Needs the select fields filled; the result replaces startTime with a fresh Calendar.
	 */
	public void calculateTimes() {
		this.setStartTime(getSelectyear(), getSelectmonth(), getSelectdate(), getSelecthour(), getSelectminute(), getSelectampm(),getTimezone());
		
	 }
	
	/**
	 * Requires startTime to be set. HOUR_OF_DAY is already 0 to 23, so selectampm is cleared to 0;
	 * for example 15:30 gives selecthour 15 and selectampm 0.
	 */
	public void seperateTimes() {
		setSelectyear(getStartTime().get(Calendar.YEAR));
		setSelectmonth(getStartTime().get(Calendar.MONTH));
		setSelectdate(getStartTime().get(Calendar.DATE));
		setSelecthour(getStartTime().get(Calendar.HOUR_OF_DAY));
		setSelectminute(getStartTime().get(Calendar.MINUTE));
		setSelectampm(0);
	 }

	//work out the start time in the given time zone
	private void setStartTime(int year, int month, int day, int hour, int minute, int ampm, String zoneName) {
		TimeZone timeZone = TimeZone.getTimeZone(zoneName);
		this.setStartTime(Calendar.getInstance(timeZone));
		
		getStartTime().set(year,month,day, hour+ampm, minute, 0);
	}

	/**
	 * Formats in the event's own zone with the zone shown, for display.
	 */
	public String getStartTimeV() {
		SimpleDateFormat timeStampFormat = new SimpleDateFormat(
		  "EEE, d MMM yyyy HH:mm z");
		timeStampFormat.setTimeZone(TimeZone.getTimeZone(this.getTimezone()));
		return timeStampFormat.format(getStartTime().getTime());
	}
	
	/**
	 * Always formats in GMT, so the same instant gives the same text whatever the event's zone;
	 * 15:00 in zone "GMT+02:00" yields "... 13:00:00".
	 */
	public String getStartTimeDB() {
		SimpleDateFormat timeStampFormat = new SimpleDateFormat(
		  "yyyy-MM-dd HH:mm:ss");
		timeStampFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return timeStampFormat.format(getStartTime().getTime());
	}
	
	public int getSelectyear() {
		return selectyear;
	}
	
	public void setSelectyear(int selectyear) {
		this.selectyear = selectyear;
	}
	
	public int getSelectmonth() {
		return selectmonth;
	}
	
	public void setSelectmonth(int selectmonth) {
		this.selectmonth = selectmonth;
	}
	
	public int getSelectdate() {
		return selectdate;
	}
	
	public void setSelectdate(int selectdate) {
		this.selectdate = selectdate;
	}
	
	public int getSelecthour() {
		return selecthour;
	}
	
	public void setSelecthour(int selecthour) {
		this.selecthour = selecthour;
	}
	
	public int getSelectminute() {
		return selectminute;
	}
	
	public void setSelectminute(int selectminute) {
		this.selectminute = selectminute;
	}
	
	public int getSelectampm() {
		return selectampm;
	}
	
	public void setSelectampm(int selectampm) {
		this.selectampm = selectampm;
	}

	public String getTimezone() {
		return timezone;
	}
	
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
	
	public Vector getStudents() {
		return students;
	}
	
	public void setStudents(Vector students) {
		this.students = students;
	}
	
	public Vector getTeachers() {
		return teachers;
	}
	
	public void setTeachers(Vector teachers) {
		this.teachers = teachers;
	}
	
	/**
	 * Both comma and space separate names, so "a, b,,c" gives a, b, c; an empty string clears the
	 * list. The Vector is emptied in place, so one passed earlier to setTeachers changes too.
	 */
	public void setTeacherList(String tlist) {
		StringTokenizer st = new StringTokenizer(tlist, ", ");
		teachers.removeAllElements();
		
		while(st.hasMoreTokens())
			teachers.addElement(st.nextToken());
	}
	
	/**
	 * Same splitting and in-place update as setTeacherList, applied to students.
	 */
	public void setStudentList(String slist) {
		StringTokenizer st = new StringTokenizer(slist, ", ");
		students.removeAllElements();
		
		while(st.hasMoreTokens())
			students.addElement(st.nextToken());
	}
	
	/**
	 * Joins every name but the last with a trailing comma, then adds the last, so [a, b, c] gives
	 * "a,b,c" and an empty list gives ""; the result splits back the same way through
	 * setTeacherList.
	 */
	public String getTeacherList() {
		String list = "";
		for(int i = 0; i < teachers.size()-1; i++) {
			list += (String)(teachers.elementAt(i)) + ",";
		}
		
		if(teachers.size() > 0) {
			list += (String)(teachers.elementAt(teachers.size()-1));
		}
		
		return list;
	}
	
	/**
	 * Same joining as getTeacherList, applied to students.
	 */
	public String getStudentList() {
		String list = "";
		for(int i = 0; i < students.size()-1; i++) {
			list += (String)(students.elementAt(i)) + ",";
		}
		
		if(students.size() > 0) {
			list += (String)(students.elementAt(students.size()-1));
		}
		
		return list;
	}
}
