package kr.peldalio.conversations.entities;

import android.content.ContentValues;

// A row of one database table. getContentValues may only use column names of that table as
// keys, or the insert fails.
public abstract class AbstractEntity {

	protected String uuid;

	public AbstractEntity() {
	}

	public String getUuid() {
		return uuid;
	}

	public abstract ContentValues getContentValues();
}
