/*
 * Models a programme guide reply for one program: identifiers, room and status, plus an Eventlist
 * wrapper that holds EPGEvent entries. toString sums up the header fields and gives only the
 * number of events.
 */
package com.bravolin.amara.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

public class EPGReply {
    @SerializedName(value="eventlist", alternate ={"Eventlist"})
	public Eventlist eventlist = new Eventlist();

	public static class Eventlist {
        @SerializedName(value="event", alternate ={"Event"})
		public ArrayList<EPGEvent> events = new ArrayList<EPGEvent>();
	}
	
	public static class EPGEvent {
		/**
		 * The constructor leaves starttime unset; only startdatetime takes the Date that is passed
		 * in.
		 */
		public EPGEvent (int ord, int duration, String lang, Date date, String title, String subtitle, String text) {
			this.ord = ord;
			this.duration = duration;
			this.lang = lang;
			this.startdatetime = date;
			this.title = title;
			this.subtitle = subtitle;
			this.text = text;
		}
		public String starttime;
		public int ord;
		public int duration;
		public String lang;
		public Date startdatetime;
		public String title;
		public String subtitle;
		public String text;
	}
    public String room;
    public String status;
	public int id;
	public String title;
	public String guid;
	public String cloudId;
	public String provider;
	
	@Override
	public String toString() {
		return "room="+room+", status="+status+", id="+id+", title="+title+", guid="+guid+", cloudId="+cloudId+", Events="+eventlist.events.size()+" ()";
	}
	
}
