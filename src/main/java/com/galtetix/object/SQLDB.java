/*
 * Manages the Spower.db SQLite database through SQLiteOpenHelper. It holds an UpdateData table of
 * source, data and lastupdate columns and a Content table of mediaType, mediaId, url and
 * lastupdate columns. insert and Update copy a string map into ContentValues, so the map keys must
 * be column names. select runs a plain query and returns an open Cursor, which the caller must
 * close.
 */
package com.galtetix.object;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class SQLDB extends SQLiteOpenHelper{
	
	/**
	 * Raising this version makes SQLiteOpenHelper call onUpgrade, which drops every listed table
	 * together with its data.
	 */
	private static final int _DBVersion = 1;

	private static final String _DBName = "Spower.db";

	/**
	 * Every table that onCreate makes has to be listed here so that onUpgrade drops it before
	 * recreating.
	 */
	private static final String[] _TableName = {"UpdateData","Content"};
	
	
	public SQLDB(Context context) {
		super(context, _DBName , null, _DBVersion);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL( "CREATE TABLE IF NOT EXISTS UpdateData(" +
					" Id INTEGER PRIMARY KEY AUTOINCREMENT," +
					" source VARCHAR(255)," +
					" data text,"+
					"lastupdate long);");
		db.execSQL( "CREATE TABLE IF NOT EXISTS Content(" +
				" Id INTEGER PRIMARY KEY AUTOINCREMENT," +
				" mediaType VARCHAR(55)," +
				" mediaId Integer,"+
				"url VARCHAR(255),"+
				"lastupdate long);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 若舊資料表存在則刪除
		for (String tableName : _TableName) {
			db.execSQL("DROP TABLE IF EXISTS " + tableName);
		}
		// 建立新資料表
		onCreate(db);
	}
	
	/**
	 * Matches rows by Id and returns no count; for example, Id 5 builds the clause "Id =5".
	 */
	public void Update(int Id,HashMap<String,String> hash, String TableName){

		ContentValues value = new ContentValues();
		for (String key : hash.keySet()) 
			value.put(key,hash.get(key));
		SQLiteDatabase db = getWritableDatabase();
		db.update( TableName, value, "Id ="+Id, null );
	}
	
	public long insert(HashMap<String,String> hash, String TableName){
		ContentValues values = new ContentValues();
		
		for (String key : hash.keySet()) 
			values.put(key,hash.get(key));
		
		SQLiteDatabase db = getWritableDatabase();
		// Returns the new row id, or -1 on failure.
		return db.insert(TableName, null, values);
	}
	
	public Cursor select(String[] columns, String where, String[] whereArgs, String TableName){
		SQLiteDatabase db = getReadableDatabase();
		return db.query( TableName, columns, where, whereArgs, null, null, null);
	}
}
