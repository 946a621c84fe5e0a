/*
 * Creates and versions the SQLite file holding the ezaccounts table: onCreate builds the table
 * with uid as its primary key, and any version change, upward or downward, drops the table and
 * rebuilds it empty, discarding stored rows.
 */
package com.telrinia.sdk.eztoken.accounts;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AccountsDatabaseHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "EzAccountsDatabase.db";

	public AccountsDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		System.out.println(">> onCreate called....");
		// Because uid is the primary key, a second insert with the same uid fails; _id is a plain
		// INTEGER column that no insert here sets.
		String CREATE_TABLE = "CREATE TABLE ezaccounts (_id INTEGER," +
				"sn TEXT, uid TEXT PRIMARY KEY,gid TEXT,device TEXT," +
				"dateCreated TEXT)";

		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + "ezaccounts");
		onCreate(db);	

	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Sending downgrades through onUpgrade means a lower version also wipes the table.
		onUpgrade(db, oldVersion, newVersion);
	}

}
