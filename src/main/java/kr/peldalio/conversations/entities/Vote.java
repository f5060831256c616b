/*
 * Holds one vote's columns as strings and maps them to and from a database row. fromCursor reads a
 * Cursor row by column name into the nine-argument constructor, and getContentValues writes the
 * same nine columns back, keyed by the shared name constants. Because both directions use those
 * constants, renaming one changes both the read and the write. Getters and setters only read or
 * replace single fields and parse or check nothing, so counts, flags and times stay strings.
 */
package kr.peldalio.conversations.entities;

import android.content.ContentValues;
import android.database.Cursor;

public class Vote extends AbstractEntity{

	/**
	 * Column names serve both as Cursor lookup keys in fromCursor and as ContentValues keys in
	 * getContentValues.
	 */
	public static final String CONVERSATIONUUID = "conversationUuid";
	public static final String VOTESEQ = "voteseq";
	public static final String VOTECHECK = "votecheck";
	public static final String VOTETITLE = "votetitle";
    public static final String VOTEMULTI = "votemulti";
    public static final String VOTEADD = "voteadd";
    public static final String VOTEOWNER = "voteowner";
    public static final String VOTECNT = "votecnt";
    public static final String VOTEENDTIME = "voteendtime";

	public static final String DATE = "date";

	public static final String NAME = "name";
		public static final String TABLENAME = "vote";

		public Vote() {
			super();
			// Sets the inherited uuid to "0" and leaves every vote field null until a setter fills
			// it.
			this.uuid = "0";
			
		}

		private String date = null;
    	private String conversationUuid = null;
        private String voteseq = null;
        private String voteendtime = null;
        private String votetitle = null;
        private String votecheck = null;
        private String voteowner = null;
        private String votemulti = null;
        private String voteadd = null;
        private String votecnt = null;

		

		/**
		 * Fills only the vote sequence, so getContentValues on this object writes null for the
		 * conversation and all other columns.
		 */
		public  Vote(String id) {
			super();
			this.voteseq = id;
		}

		/**
		 * Arguments are positional in the order conversation, sequence, check, end time, title,
		 * owner, multi, add, count. All are Strings, so a swapped argument in fromCursor would
		 * still compile and silently store values in the wrong fields.
		 */
		public  Vote(String conversation_uuid, String voteid, String votecheck, String endtime, String title,
					String votecreater, String multi, String votenadd, String count) {
			super();
			this.conversationUuid = conversation_uuid;
			this.voteseq = voteid;
			this.votecheck = votecheck;
			this.voteendtime = endtime;
			this.votetitle = title;
			this.voteowner = votecreater;
			this.votemulti = multi;
			this.voteadd = votenadd;
			this.votecnt = count;
		}

	    /**
	     * Each column is found by name, so column order in the query does not matter, but the
	     * cursor must already be on a row and include all nine columns.
	     */
	    public static Vote fromCursor(Cursor cursor) {
	        return new Vote(cursor.getString(cursor
	        		.getColumnIndex(CONVERSATIONUUID)), cursor.getString(cursor
					.getColumnIndex(VOTESEQ)), cursor.getString(cursor
							.getColumnIndex(VOTECHECK)), cursor.getString(cursor
									.getColumnIndex(VOTEENDTIME)), cursor.getString(cursor
											.getColumnIndex(VOTETITLE)),
											cursor.getString(cursor.getColumnIndex(VOTEOWNER)), cursor.getString(cursor
													.getColumnIndex(VOTEMULTI)),cursor.getString(cursor
															.getColumnIndex(VOTEADD)),
															cursor.getString(cursor
																	.getColumnIndex(VOTECNT))
			);

	    }



		/**
		 * @return the voteendtime
		 */
		public String getVoteEndTime() {
			return voteendtime;
		}

		/**
		 * @param time the voteendtime to set
		 */
		public void setVoteEndTime(String time) {
			this.voteendtime = time;
		}

	public String getVoteTitle() {
		return votetitle;
	}

	public void setVoteTitle(String title) {
		this.votetitle = title;
	}
	
	
	public String getVoteSeq() {
		return voteseq;
	}

	public void setVoteSeq(String voteSeq) {
		this.voteseq = voteSeq;
	}


	public String getVoteOwner()
	{return voteowner;}

	public void setVoteOwner(String voteOwner)
	{this.voteowner = voteOwner;}

	public String getVoteCheck()
	{return votecheck;}

	public void setVoteCheck(String voteCheck)
	{this.votecheck = voteCheck;}

	public String getVoteMulti()
	{return votemulti;}

	public void setVoteMulti(String voteMulti)
	{this.votemulti = voteMulti;}

	public String getVoteAdd()
	{return voteadd;}

	public void setVoteAdd(String voteAdd)
	{this.voteadd = voteAdd;}


	public String getVoteCnt()
	{return votecnt;}

	public void setVoteCnt(String cnt)
	{this.votecnt = cnt;}

		@Override
		public ContentValues getContentValues() {
			// Puts the same nine columns that fromCursor reads, and date is not among them. A null
			// field is stored as a null value rather than skipped.
			final ContentValues values = new ContentValues();
			values.put(CONVERSATIONUUID, conversationUuid);
			values.put(VOTESEQ, voteseq);
			values.put(VOTECHECK, votecheck);
			values.put(VOTEENDTIME, voteendtime);
			values.put(VOTETITLE, votetitle);
			values.put(VOTEMULTI, votemulti);
			values.put(VOTEADD, voteadd);
		values.put(VOTEOWNER, voteowner);
			values.put(VOTECNT, votecnt);

		return values;
		}

	
}
