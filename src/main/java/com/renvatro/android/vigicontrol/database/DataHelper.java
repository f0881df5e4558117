/*
 * Wraps one writable SQLite connection from the shared SQLiteHelper singleton and offers insert,
 * delete, update and query helpers keyed by table and column names passed as strings. Table and
 * column names are concatenated into the SQL text, while most values are bound as "?" arguments.
 * Query methods return raw Cursors that the caller must close. Both constructors open the database
 * eagerly, and close() does nothing, so the connection stays owned by the helper.
 */
package com.renvatro.android.vigicontrol.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class DataHelper {
    private Context context = null;
    /**
     * Shared connection; the first getWritableDatabase call on the helper may run
     * SQLiteHelper.onCreate or onUpgrade.
     */
    private SQLiteDatabase db;

    public DataHelper(Context context) {

        this.context = context;

        this.db = SQLiteHelper.getInstance().getWritableDatabase();

    }

     public void close() {
    }

    public DataHelper() {
	    this.db=  SQLiteHelper.getInstance().getWritableDatabase();
    }

    /**
     * Both strings are pasted verbatim, so text values must carry their own quotes: table "t",
     * colums "a,b", data "1,'x'" gives INSERT INTO t(a,b)VALUES (1,'x').
     */
    public void insert(String table, String colums, String data) {

        db.execSQL("INSERT INTO " + table + "(" + colums + ")" + "VALUES ("+ data + ")");

    }

    
    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails.
     */
    public long insert(String table, ContentValues values) {

       return db.insert(table, null, values);

    }
    
    

    public void deleteAll(String table) {

        // A null where clause removes every row of the table.
        db.delete(table, null, null);
    }

    public void deleteItem(String table, String column, String value) {

        // Removes every row whose column equals value, not only the first.
        db.delete(table, column + " = ?", new String[]{value});
    }

    /**
     * Updates every row; data is read by the same index as colums, so it needs at least as many
     * entries.
     */
    public void editAll(String table, List<String> colums, List<String> data) {

        int i;
        String query = "UPDATE " + table + " SET ";
        Object[] args = new Object[colums.size()];

        // values are bound as parameters instead of being quoted into the statement
        for (i = 0; i < colums.size(); i++) {
            query = query + colums.get(i) + " = ?,";
            args[i] = data.get(i);
        }

        // Drops the trailing comma: colums [a,b] gives "UPDATE t SET a = ?,b = ?"; an empty list
        // leaves "UPDATE t SET", which SQLite rejects.
        query = query.substring(0, query.length() - 1);
        db.execSQL(query, args);

    }

    public void editItem(String table, String id, List<String> colums, List<String> data) {

        int i;
        String query = "UPDATE " + table + " SET ";
        Object[] args = new Object[colums.size() + 1];

        for (i = 0; i < colums.size(); i++) {
            query = query + colums.get(i) + " = ?,";
            args[i] = data.get(i);
        }
        // The id takes the last slot because the WHERE placeholder follows all SET placeholders.
        args[colums.size()] = id;

        query = query.substring(0, query.length() - 1);
        query = query + " WHERE _id= ?";
        db.execSQL(query, args);

    }

    public void editItemByNumber(String table, String number, List<String> colums, List<Integer> data) {

        int i;
        String query = "UPDATE " + table + " SET ";
        Object[] args = new Object[colums.size() + 1];

        for (i = 0; i < colums.size(); i++) {
            query = query + colums.get(i) + " = ?,";
            // String.valueOf receives an Integer object, so a null entry becomes the text "null".
            args[i] = String.valueOf(data.get(i));
        }
        args[colums.size()] = number;

        query = query.substring(0, query.length() - 1);
        query = query + " WHERE number= ?";
        db.execSQL(query, args);

    }

    public void editStringItem(String table, String id, List<String> colums, List<String> data) {

        int i;
        String query = "UPDATE " + table + " SET ";
        Object[] args = new Object[colums.size() + 1];

        for (i = 0; i < colums.size(); i++) {
            
        	query = query + colums.get(i) + " = ?,";
        	args[i] = data.get(i);
        }
        args[colums.size()] = id;

        query = query.substring(0, query.length() - 1);
        query = query + " WHERE _id=?";
        db.execSQL(query, args);

    }
    
    /**
     * Rows are matched on the _id column.
     */
    public void updateItemById(String table,String id, ContentValues values){
	    
	    db.update(table,values,"_id=?",new String[]{id});
    }

    public Cursor selectAll(String table, String[] colums, String order) {
        // Null colums returns every column.
        return db.query(table, colums, null, null, null, null, null);
    }
    
    public Cursor selectAllBy(String table, String[] colums, String order,String column,String value) {
        return db.query(table, colums, column + "=?", new String[]{value}, null, null, null);
    }
	
   /**
    * Each "?" in selection is filled from values in order.
    */
   public Cursor selectAllByQuery(String table, String[] colums, String order,String selection,String[] values) {
	    return db.query(table, colums, selection, values, null, null, null);
    }
    
    public Cursor selectItem(String table, String column, String data) {
        // Returns every column of the matching rows.
        return db.query(table, null, column + " = ?", new String[]{data}, null, null, null);
    }

    public Cursor selectItem(String table, String[] colums, String order) {
        return db.query(table, colums, null, null, null, null, null);
    }



}
