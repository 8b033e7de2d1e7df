/*
 * Keeps records in one SQLite table whose name is the same as the database file name given to the
 * constructor. Each row holds an integer primary key, a text payload, a numeric time value and a
 * server id. The constructor opens the file through the Context, creates the table if it is
 * missing, and closes that handle; later data calls go through SQLiteOpenHelper's
 * getWritableDatabase or getReadableDatabase. The public data methods are synchronized on the
 * instance, so calls on one handler never overlap, and most of them close the database before
 * returning. Reads turn each row into an EntitytoStoreSync by reading columns 0 to 3 as strings
 * and parsing the id and server id as long. Paged searches combine an inclusive BETWEEN range on a
 * caller-named column with LIKE patterns that look for "KEY":value text inside the payload.
 */
package ixdadex.hobotnica.com.ixdadex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ixdadex.hobotnica.com.ixdadex.domain.EntitytoStoreSync;

public class DatabaseHandlerSyncronized extends SQLiteOpenHelper {

    // Database Version
    private static int DATABASE_VERSION = 1;

    // Database Name
    private String DATABASE_NAME = "sincronizeddatabase";
    // Table name
    private String TABLE_Message = "message";

    // Table column names
    private final String KEY_ID = "id";
    /**
     * Holds the text payload that the count and search methods scan with LIKE patterns built from
     * "KEY":value pairs.
     */
    private final String KEY_NAME = "datastring";
    /**
     * Declared INTEGER; addEntitytoStore parses the entity's string into a long before storing it,
     * and getEntitytoStorefortime matches on it.
     */
    private final String KEY_TIME = "timelocation";
    /**
     * Looked up by getEntitytoStoreForServerID.
     */
    private final String KEY_ID_SERVER = "serverid";

    /**
     * A handle opened directly through the Context, separate from the helper's connection; the
     * data methods declare a local db that shadows it.
     */
    private SQLiteDatabase db = null;

    public DatabaseHandlerSyncronized(Context context,String nametable) {
        // The file name handed to the helper is nametable, so the helper and the direct open below
        // use the same file.
        super(context, nametable, null, DATABASE_VERSION);

        DATABASE_NAME= nametable;
        // Opens the file before the helper has opened anything, so createoropendatable can run its
        // CREATE statement straight away.
        db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);


        TABLE_Message = nametable;

        // Creates the table and closes this field handle, which stays closed until
        // onUpgrade(Context) reopens it.
        createoropendatable(context, nametable);

    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {

        // IF NOT EXISTS matters because the constructor has already created this table in the same
        // file while its version is still 0, and the helper then calls onCreate on its first open;
        // a plain CREATE TABLE would fail there.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_Message + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT,"
                + KEY_TIME + " INTEGER, "+ KEY_ID_SERVER+ " INTEGER )";
        db.execSQL(CREATE_TABLE);

    }

    /**
     * Resets the table by hand. It reopens the file, drops the table with all its rows and creates
     * it empty, without touching the stored version.
     */
    public void onUpgrade(Context context) {


        // The field handle was closed by the constructor's call to createoropendatable, so it has
        // to be reopened before the DROP.
        db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_Message);

        // Create tables again
        createoropendatable(context, TABLE_Message);

    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_Message);

        // Create tables again
        onCreate(db);

    }

    /**
     * Expects the field handle to be open and closes it at the end, so a second call needs a fresh
     * open first, as onUpgrade(Context) does.
     */
    public void createoropendatable(Context context, String nametable){

        // Rebinds the table name that every later query uses.
        TABLE_Message = nametable;
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_Message + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT,"
                + KEY_TIME + " INTEGER ,"+ KEY_ID_SERVER+ " INTEGER)";

        db.execSQL(CREATE_TABLE);
        db.close();
    }

    // Adding new EntitytoStore
    public synchronized void addEntitytoStore(EntitytoStoreSync entitytoStore) {

        SQLiteDatabase db = this.getWritableDatabase();

        // The id column is not set, so SQLite gives the new row the next rowid of the INTEGER
        // PRIMARY KEY.
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, entitytoStore.getDatastring());
        // A time string that is not a decimal number makes parseLong throw before the insert, so
        // nothing is written; for example "1500" is stored as the integer 1500.
        values.put(KEY_TIME, Long.parseLong(entitytoStore.getTimelocation()));
        values.put(KEY_ID_SERVER, entitytoStore.getIdserver());
        // Insert Row
        db.insert(TABLE_Message, null, values);
        db.close(); // Closing database connection

    }

    // Getting single EntitytoStore
    public synchronized EntitytoStoreSync getEntitytoStore(long id) {

        SQLiteDatabase db = this.getReadableDatabase();


        // The projection fixes the column order, so index 0 is id, 1 is datastring, 2 is
        // timelocation and 3 is serverid, as the setters below expect.
        Cursor cursor = db.query(TABLE_Message, new String[] { KEY_ID,
                        KEY_NAME, KEY_TIME, KEY_ID_SERVER }, KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);


        EntitytoStoreSync entitytoStore= new EntitytoStoreSync();
        // When no row has this id, an empty entity is returned.
        if (cursor.moveToFirst()) {
            entitytoStore.setid(Long.parseLong(cursor.getString(0)));
            entitytoStore.setDatastring(cursor.getString(1));
            entitytoStore.setTimelocation(cursor.getString(2));
            // A row whose serverid is NULL gives parseLong a null, which throws; this method has
            // no catch, so the exception reaches the caller.
            entitytoStore.setIdserver(Long.parseLong(cursor.getString(3)));
        }

        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }

        db.close();

        return entitytoStore;
    }

    // Getting single EntitytoStore
    public synchronized EntitytoStoreSync getEntitytoStoreForServerID(long id) {

        SQLiteDatabase db = this.getReadableDatabase();


        // When several rows share a server id, only the first row the cursor returns is read.
        Cursor cursor = db.query(TABLE_Message, new String[] { KEY_ID,
                        KEY_NAME, KEY_TIME , KEY_ID_SERVER }, KEY_ID_SERVER + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        // With no match, moveToFirst leaves the cursor before the first row, so the getString
        // calls below throw and the catch leaves the entity unfilled.
        if (cursor != null)
            cursor.moveToFirst();

        EntitytoStoreSync entitytoStore= new EntitytoStoreSync();
        try {
            entitytoStore.setid(Long.parseLong(cursor.getString(0)));
            entitytoStore.setDatastring(cursor.getString(1));
            entitytoStore.setTimelocation(cursor.getString(2));
            entitytoStore.setIdserver(Long.parseLong(cursor.getString(3)));
        } catch (Exception ex){

            // Only the message is printed, so a caller tells "not found" from "found" only by the
            // entity's empty fields.
            System.out.println(ex.getMessage());
        }
        finally {

            // The finally block runs on both paths, so the cursor and the database are released
            // even when a read throws.
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }

            db.close();
        }
        return  entitytoStore;
    }

    // Getting single EntitytoStore
    public synchronized EntitytoStoreSync getEntitytoStorefortime(String timelocation) {

        SQLiteDatabase db = this.getReadableDatabase();


        // The argument is bound as text; SQLite applies the INTEGER affinity of timelocation to
        // it, so "1500" matches a stored 1500.
        Cursor cursor = db.query(TABLE_Message, new String[] { KEY_ID,
                        KEY_NAME, KEY_TIME, KEY_ID_SERVER }, KEY_TIME + "=?",
                new String[] { String.valueOf(timelocation) }, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        EntitytoStoreSync entitytoStore= new EntitytoStoreSync();
        try {

            // The column count comes from the four-column projection, not from the rows; with no
            // matching row the reads below throw and the catch returns the entity unfilled.
            if ( cursor.getColumnCount() != 0) {

                entitytoStore.setid(Long.parseLong(cursor.getString(0)));
                entitytoStore.setDatastring(cursor.getString(1));
                entitytoStore.setTimelocation(cursor.getString(2));
                entitytoStore.setIdserver(Long.parseLong(cursor.getString(3)));
            }
        } catch (Exception ex){

            System.out.println();
        }
        finally {

            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }

            db.close();
        }
        return  entitytoStore;
    }

    /**
     * first is a 1-based page number and max is the page size; campo, sortField and sortDirection
     * are pasted into the SQL, so they must be column names and ASC or DESC. For example first=3
     * and max=20 give LIMIT 20 OFFSET 40, which is rows 41 to 60. BETWEEN includes both ends, and
     * a null first fails when it is unboxed.
     */
    public synchronized List<EntitytoStoreSync> getPageEntitytoStore(Integer first, long max ,
                                                                     String sortField, String sortDirection,
                                                                     long desdeint,long  hastaint, String campo ) {
        List<EntitytoStoreSync> entitytoStoreList = new ArrayList<EntitytoStoreSync>();
        // Select one page in the given range
        String selectQuery = "SELECT  * FROM " + TABLE_Message
                + " WHERE " + campo + " BETWEEN  "+ desdeint +" AND " + hastaint
                + " ORDER BY "+ sortField +" "+ sortDirection +" LIMIT " + max + " OFFSET "+(first-1) * max;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        try {
            // An empty result skips the loop and returns an empty list.
            if (cursor.moveToFirst()) {
                do {
                    EntitytoStoreSync entitytoStore = new EntitytoStoreSync();

                    entitytoStore.setid(Long.parseLong(cursor.getString(0)));
                    entitytoStore.setDatastring(cursor.getString(1));
                    entitytoStore.setTimelocation(cursor.getString(2));
                    entitytoStore.setIdserver(Long.parseLong(cursor.getString(3)));
                    // Adding entitytoStore to list
                    entitytoStoreList.add(entitytoStore);
                } while (cursor.moveToNext());
            }
        } finally {

            // Runs on the exception path as well, so a parse failure inside the loop still
            // releases the database.
            db.close();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return entitytoStoreList;
    }

    // Getting All EntitytoStore
    public synchronized List<EntitytoStoreSync> getAllEntitytoStore() {
        // Loads the whole table into memory in rowid order as SQLite returns it, with no paging.
        List<EntitytoStoreSync> entitytoStoreList = new ArrayList<EntitytoStoreSync>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_Message;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        try {
            if (cursor.moveToFirst()) {
                do {
                    EntitytoStoreSync entitytoStore = new EntitytoStoreSync();

                    entitytoStore.setid(Long.parseLong(cursor.getString(0)));
                    entitytoStore.setDatastring(cursor.getString(1));
                    entitytoStore.setTimelocation(cursor.getString(2));
                    entitytoStore.setIdserver(Long.parseLong(cursor.getString(3)));
                    // Adding entitytoStore to list
                    entitytoStoreList.add(entitytoStore);
                } while (cursor.moveToNext());
            }
        } finally {

            db.close();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return entitytoStoreList;
    }


    // Updating single EntitytoStore
    public synchronized int updateEntitytoStore(EntitytoStoreSync entitytoStore) {

        // Matches the row by the entity's id and returns the number of rows changed, 0 when no row
        // has that id; the id itself is never rewritten.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_NAME, entitytoStore.getDatastring());
        // Unlike addEntitytoStore, the time goes in as a string, and the column's INTEGER affinity
        // turns numeric text such as "1500" into an integer.
        values.put(KEY_TIME, entitytoStore.getTimelocation());
        values.put(KEY_ID_SERVER, entitytoStore.getIdserver());

        // updating row
        return db.update(TABLE_Message, values, KEY_ID + " = ?",
                new String[] { String.valueOf(entitytoStore.getid()) });

    }

    // Deleting single EntitytoStore
    public synchronized void deleteEntitytoStore(EntitytoStoreSync entitytoStore) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the id is used; the entity's other fields are ignored, and a missing id deletes
        // nothing without raising an error.
        db.delete(TABLE_Message, KEY_ID + " = ?",
                new String[] { String.valueOf(entitytoStore.getid()) });
        db.close();
    }

    public synchronized void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause removes every row while keeping the table and its schema.
        db.delete(TABLE_Message, null, null);
        db.close();
    }

    /**
     * The connection stays open after counting.
     */
    public synchronized long getEntitytoStoreCount() {
        String countQuery = "SELECT Count(*) FROM " + TABLE_Message;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        long count = 0;
        // A Count(*) query always yields exactly one row, so count is read from it; the 0 default
        // covers only a cursor that cannot move.
        if(cursor.moveToFirst())
        {
            count = cursor.getLong(0);
        }
        cursor.close();

        return count;
    }

    /**
     * Counts rows whose datastring text contains one "KEY":value pair per filter entry, joined
     * with AND; a null or empty filter counts every row. Placeholders and args are added in the
     * same loop, so they stay aligned whatever order the HashMap returns its keys in.
     */
    public synchronized long getEntitytoStoreCountWhere(HashMap<String, Object> filter) {
        String selectQuery = "SELECT Count(*) FROM " + TABLE_Message;
        List<String> args = new ArrayList<String>();

        //Filtros
        if (filter != null) {
            List<String> Llaves = new ArrayList<String>(filter.keySet());
            for (int i = 0; i < Llaves.size(); i++) {

                {
                    // The first key opens the WHERE clause and every later key adds AND, so each
                    // filter entry adds exactly one placeholder.
                    if (i == 0) {
                        selectQuery = selectQuery + " WHERE " + KEY_NAME + " LIKE ? ";
                        // For NOMBRE with the value false, the pattern matches a substring inside
                        // a quoted value: %"NOMBRE":"%false%"%. The toString here runs only for
                        // the NOMBRE and BORRADO keys, so a null value there throws, while other
                        // keys just concatenate "null".
                        if (Llaves.get(i).equals("NOMBRE") && filter.get(Llaves.get(i)).toString().equalsIgnoreCase("false")) {
                            args.add("%\"" + Llaves.get(i) + "\":" + "\"%" + filter.get(Llaves.get(i)) + "%\"" + "%");
                        } else if (Llaves.get(i).equals("BORRADO") && filter.get(Llaves.get(i)).toString().equalsIgnoreCase("false")) {
                            // BORRADO with false is matched unquoted, %"BORRADO":false%, which
                            // fits a boolean written without quotes.
                            args.add("%\"" + Llaves.get(i) + "\":" + filter.get(Llaves.get(i)) + "%");
                        } else {
                            // Every other key needs an exact quoted value; key "IDX" with value 5
                            // gives %"IDX":"5"%.
                            args.add("%\"" + Llaves.get(i) + "\":" + "\"" + filter.get(Llaves.get(i)) + "\"" + "%");
                        }

                    } else {
                        selectQuery = selectQuery + " AND "+ KEY_NAME + " LIKE ? ";
                        if (Llaves.get(i).equals("NOMBRE") && filter.get(Llaves.get(i)).toString().equalsIgnoreCase("false")) {
                            args.add("%\"" + Llaves.get(i) + "\":" + "\"%" + filter.get(Llaves.get(i)) + "%\"" + "%");
                        } else if (Llaves.get(i).equals("BORRADO") && filter.get(Llaves.get(i)).toString().equalsIgnoreCase("false")) {
                            args.add("%\"" + Llaves.get(i) + "\":" + filter.get(Llaves.get(i)) + "%");
                        } else {
                            args.add("%\"" + Llaves.get(i) + "\":" + "\"" + filter.get(Llaves.get(i)) + "\"" + "%");
                        }
                    }
                }
            }
        }
        SQLiteDatabase db = this.getWritableDatabase();
        // The list holds one string per ? placeholder, in the same order, so the bind count always
        // matches.
        Cursor cursor = db.rawQuery(selectQuery, args.toArray(new String[0]));

        long count = 0;
        if(cursor.moveToFirst())
        {
            count = cursor.getLong(0);
        }
        cursor.close();
        // Unlike getEntitytoStoreCount, this method closes the database once the count is read.
        db.close();

        return count;
    }

    /**
     * Same paging rules as getPageEntitytoStore, plus one LIKE filter on the payload for each
     * entry in the map.
     */
    public synchronized List<EntitytoStoreSync> getPageEntitytoStoreSearch(Integer first, long max ,
                                                                     String sortField, String sortDirection,
                                                                   long desdeint,long  hastaint, String campo ,HashMap<String, Object> filter ) {

        List<EntitytoStoreSync> entitytoStoreList = new ArrayList<EntitytoStoreSync>();
        // Select one page in the given range
        String selectQuery = "SELECT  * FROM " + TABLE_Message
                + " WHERE " + campo + " BETWEEN  "+ desdeint +" AND " + hastaint;
        List<String> args = new ArrayList<String>();
        //Filtros
        if (filter != null) {
            List<String> Llaves = new ArrayList<String>(filter.keySet());
            for (int i = 0; i < Llaves.size(); i++) {
                // WHERE is already present from the range, so every filter key, the first
                // included, is joined with AND.
                selectQuery = selectQuery + " AND "+ KEY_NAME+" LIKE ? ";
                if (Llaves.get(i).equals("NOMBRE") ) {
                    // NOMBRE always matches a substring inside a quoted value, whatever that value
                    // is; "ana" gives %"NOMBRE":"%ana%"%, which also matches "Mariana".
                    args.add("%\"" + Llaves.get(i) + "\":" + "\"%" + filter.get(Llaves.get(i)) + "%\"" + "%");
                } else if (Llaves.get(i).equals("BORRADO") && filter.get(Llaves.get(i)).toString().equalsIgnoreCase("false")) {
                    args.add("%\"" + Llaves.get(i) + "\":" + filter.get(Llaves.get(i)) + "%");
                }else{
                    args.add("%\"" + Llaves.get(i) + "\":" + "\"" + filter.get(Llaves.get(i)) + "\"" + "%");
                }

            }
        }
        // ORDER BY and LIMIT have to come after every WHERE condition, so they are added only once
        // the filter loop has finished.
        selectQuery = selectQuery
                + " ORDER BY "+ sortField +" "+ sortDirection +" LIMIT " + max + " OFFSET "+(first-1) * max;

        SQLiteDatabase db = this.getWritableDatabase();
        // The placeholders and the args were added in the same loop, so they stay aligned whatever
        // order the HashMap gives its keys in.
        Cursor cursor = db.rawQuery(selectQuery, args.toArray(new String[0]));

        // looping through all rows and adding to list
        try {
            if (cursor.moveToFirst()) {
                do {
                    EntitytoStoreSync entitytoStore = new EntitytoStoreSync();

                    entitytoStore.setid(Long.parseLong(cursor.getString(0)));
                    entitytoStore.setDatastring(cursor.getString(1));
                    entitytoStore.setTimelocation(cursor.getString(2));
                    entitytoStore.setIdserver(Long.parseLong(cursor.getString(3)));
                    // Adding entitytoStore to list
                    entitytoStoreList.add(entitytoStore);
                } while (cursor.moveToNext());
            }
        } finally {

            db.close();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return entitytoStoreList;
    }

    /**
     * Keys NOMBRE and DESCRIPCION match a substring inside a quoted value. Every other key matches
     * an unquoted value followed by the comma before the next field, e.g. key "IDX" with value 5
     * gives %"IDX":5,%, which does not match 57 or 512.
     */
    public synchronized List<EntitytoStoreSync> getPageEntitytoStoreSearchForID(Integer first, long max ,
                                                                           String sortField, String sortDirection,
                                                                           long desdeint,long  hastaint, String campo ,HashMap<String, Object> filter ) {

        List<EntitytoStoreSync> entitytoStoreList = new ArrayList<EntitytoStoreSync>();
        // Select one page in the given range
        String selectQuery = "SELECT  * FROM " + TABLE_Message
                + " WHERE " + campo + " BETWEEN  "+ desdeint +" AND " + hastaint;
        List<String> args = new ArrayList<String>();
        //Filtros
        if (filter != null) {
            List<String> Llaves = new ArrayList<String>(filter.keySet());
            for (int i = 0; i < Llaves.size(); i++) {
                selectQuery = selectQuery + " AND "+ KEY_NAME+" LIKE ? ";
                // DESCRIPCION gets the same quoted-substring match that the other searches give
                // only to NOMBRE.
                if (Llaves.get(i).equals("NOMBRE") || Llaves.get(i).equals("DESCRIPCION")) {
                    args.add("%\"" + Llaves.get(i) + "\":" + "\"%" + filter.get(Llaves.get(i)) + "%\"" + "%");
                }else{
                    args.add("%\"" + Llaves.get(i) + "\":" + filter.get(Llaves.get(i)) + ",%");
                }

            }
        }
        // The paging clause goes last, after all filters, exactly as in
        // getPageEntitytoStoreSearch.
        selectQuery = selectQuery
                + " ORDER BY "+ sortField +" "+ sortDirection +" LIMIT " + max + " OFFSET "+(first-1) * max;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, args.toArray(new String[0]));

        // looping through all rows and adding to list
        try {
            if (cursor.moveToFirst()) {
                do {
                    EntitytoStoreSync entitytoStore = new EntitytoStoreSync();

                    entitytoStore.setid(Long.parseLong(cursor.getString(0)));
                    entitytoStore.setDatastring(cursor.getString(1));
                    entitytoStore.setTimelocation(cursor.getString(2));
                    entitytoStore.setIdserver(Long.parseLong(cursor.getString(3)));
                    // Adding entitytoStore to list
                    entitytoStoreList.add(entitytoStore);
                } while (cursor.moveToNext());
            }
        } finally {

            db.close();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return entitytoStoreList;
    }

    /**
     * Closes only the field handle opened through the Context when the object is collected;
     * connections obtained from the helper are not closed here.
     */
    @Override
    protected void finalize() throws Throwable {
        db.close();
        super.finalize();
    }

}
