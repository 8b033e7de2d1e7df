/*
 * Keeps rows of (id, datastring, timelocation) in one SQLite file, sendWebservice, with the table
 * chosen by name for each instance. The constructor opens the file directly, creates the table if
 * it is absent and closes that handle. Each later call opens the database through
 * SQLiteOpenHelper, works on the current table and closes it again, except update and count.
 * Callers key rows by the timelocation text and read them with getEntitytoStorefortime, which
 * returns an empty entity when nothing matches.
 */
package ixdadex.hobotnica.com.ixdadex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import ixdadex.hobotnica.com.ixdadex.domain.EntitytoStore;

public class DatabaseHandler extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "sendWebservice";
	/**
	 * Every query uses this table name. It is set by the constructor and by createoropendatable,
	 * and is joined into the SQL text as it is.
	 */
	private String  TABLE_Message = "message" ;
	/**
	 * Only the constructor, createoropendatable and onUpgrade(Context) use this handle; the other
	 * methods open their own through the helper.
	 */
	private SQLiteDatabase db = null ;
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "datastring";
	private static final String KEY_TIME = "timelocation";
		
	public DatabaseHandler(Context context,String nametable) { 
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		 TABLE_Message = nametable;
		 createoropendatable(context,nametable);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+ TABLE_Message + "("
				+ KEY_ID + " INTEGER PRIMARY KEY,"
				+ KEY_NAME + " TEXT,"
				+ KEY_TIME + " TEXT"
				+ ")";
		db.execSQL(CREATE_TABLE);
	}
	
	/**
	 * Drops and rebuilds only the current table, losing its rows. SQLiteOpenHelper never calls
	 * this overload itself.
	 */
	public void onUpgrade(Context context) {
		db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_Message);
		createoropendatable(context,TABLE_Message);
	
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_Message);
		onCreate(db);
	}

	public void createoropendatable(Context context,String nametable){
		 TABLE_Message = nametable;
		
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+ TABLE_Message + "("
				+ KEY_ID+ " INTEGER PRIMARY KEY,"
				+ KEY_NAME + " TEXT,"
				+ KEY_TIME + " TEXT"
				+ ")";
		db.execSQL(CREATE_TABLE);
		// Closes the handle opened by the constructor or onUpgrade(Context), so later work must go
		// through getWritableDatabase or getReadableDatabase.
		db.close();
	}
	public synchronized void addEntitytoStore(EntitytoStore entitytoStore) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_NAME, entitytoStore.getDatastring());
		values.put(KEY_TIME, entitytoStore.getTimelocation());

		db.insert(TABLE_Message, null, values);
		db.close(); 
	}

	synchronized EntitytoStore getEntitytoStore(int id) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_Message, new String[] { KEY_ID,
				KEY_NAME, KEY_TIME}, KEY_ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null, null);

		// with no row for this id, an empty entity is returned
		EntitytoStore entitytoStore = new EntitytoStore();
		if (cursor.moveToFirst()) {
			// The id column is read as text and parsed back to an int.
			entitytoStore.setid(Integer.parseInt(cursor.getString(0)));
			entitytoStore.setDatastring(cursor.getString(1));
			entitytoStore.setTimelocation(cursor.getString(2));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		db.close();

		return entitytoStore;
	}
	
	public synchronized EntitytoStore getEntitytoStorefortime(String timelocation) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_Message, new String[] { KEY_ID,
				KEY_NAME, KEY_TIME}, KEY_TIME + "=?",
				new String[] { String.valueOf(timelocation) }, null, null, null, null);
		if (cursor != null)
			cursor.moveToFirst();

		EntitytoStore entitytoStore = new EntitytoStore();
		try {
			// A query reports its three columns even when it finds no rows. On a miss, getString
			// therefore throws and the catch returns the empty entity.
			if(cursor.getColumnCount()!=0)
			{
				entitytoStore.setid(Integer.parseInt(cursor.getString(0)));
				entitytoStore.setDatastring(cursor.getString(1));
				entitytoStore.setTimelocation(cursor.getString(2));
			}

		} catch (Exception e) {
			// no matching row: return an empty entity
			System.out.println();
			// The finally block still closes the cursor and database before this return takes
			// effect.
			return entitytoStore;
		}finally
		{
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			db.close();
		}
				

		return entitytoStore;
	}

	public synchronized List<EntitytoStore> getAllEntitytoStore() {
		List<EntitytoStore> entitytoStoreList = new ArrayList<EntitytoStore>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_Message;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		try {
			
			
			if (cursor.moveToFirst()) {
				do {
					EntitytoStore entitytoStore = new EntitytoStore();
					entitytoStore.setid(Integer.parseInt(cursor.getString(0)));
					entitytoStore.setDatastring(cursor.getString(1));
					entitytoStore.setTimelocation(cursor.getString(2));
					entitytoStoreList.add(entitytoStore);
				} while (cursor.moveToNext());
			}		
		} finally {
			db.close();
			if(cursor != null && !cursor.isClosed())
			{ 
				cursor.close();
			}
			
		}
	

		// return entitytoStoreList
		return entitytoStoreList;
	}

	/**
	 * Matches the row by id, so the entity should come from a read. The call returns the number of
	 * rows changed, which is 0 when no row has that id.
	 */
	public synchronized int updateEntitytoStore(EntitytoStore entitytoStore) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_NAME, entitytoStore.getDatastring());
		values.put(KEY_TIME, entitytoStore.getTimelocation());

		// updating row
		return db.update(TABLE_Message, values, KEY_ID + " = ?",
				new String[] { String.valueOf(entitytoStore.getid()) });
	}

	public synchronized void deleteEntitytoStore(EntitytoStore entitytoStore) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_Message, KEY_ID + " = ?",
				new String[] { String.valueOf(entitytoStore.getid()) }); 
		db.close();
	}

	public synchronized int getEntitytoStoreCount() {
		// Counts by selecting every row and asking the cursor for its size.
		String countQuery = "SELECT  * FROM " + TABLE_Message;

		Cursor cursor = this.getReadableDatabase().rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();

		return count;
	}
}
