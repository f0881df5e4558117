package com.renvatro.android.vigicontrol.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.database.sql.Tables;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;

/**
 * Process-wide SQLiteOpenHelper for "Renvatro.db", created lazily from the application context. A
 * fresh install runs onCreate, which executes every statement from Tables in list order, creates
 * the log table and seeds packetid with one row. An existing database stored with a lower version
 * runs onUpgrade, where each block guarded by versionAnterior <= n applies one schema step, so an
 * old install passes through every later block in order.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "Renvatro.db";
    /**
     * Raising this value makes Android call onUpgrade with the stored version on the next open.
     */
    private static final int DATABASE_VERSION = 11;
    private static SQLiteHelper mInstance = null;
    
    //constructor singleton
    public static synchronized SQLiteHelper getInstance() {
    	// The method is synchronized, so concurrent first calls still build only one instance.
    	if(mInstance == null){
    		mInstance = new SQLiteHelper(RenvaTroApplication.getAppContext(),DATABASE_NAME,null,DATABASE_VERSION);
    	}
    	return mInstance;
    }

    /**
     * Private so that getInstance is the only way to build the helper.
     */
    private SQLiteHelper(Context context,String name, SQLiteDatabase.CursorFactory factory, int version) {

        super(context, name, factory, version);
        
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
                    
        Tables tables = new Tables();
        int i;
            
        for(i = 0;i < tables.getTables().size();i++){
            db.execSQL(tables.getTables().get(i));
        }
        //Se debe crear aquí la otra versión de la tabla log
        db.execSQL("CREATE TABLE IF NOT EXISTS log (id INTEGER PRIMARY KEY AUTOINCREMENT, logtext TEXT NOT NULL, dateandtime DATETIME DEFAULT (datetime('now','localtime')));)");
        // Seeds packetid with a single row holding 0.
        db.execSQL("insert into packetid (packetid) values(0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int versionAnterior , int versionNueva) {
    	
    	//se debe actualizar DATABASE_VERSION, cuando se realize un cambio en la bd
    	
    	// aqui se deben actualizar todas las tablas nuevas
    	
        if(versionAnterior <=1) {

        	db.execSQL("CREATE TABLE user_login " +
                    "(_id TEXT, "+
                    "user TEXT, "+
                    "pass TEXT, " +
                    "loginString TEXT)");
        }
        
        if(versionAnterior <=2){
	
	        db.execSQL("CREATE TABLE rounds_queue "+
			        "(_id INTEGER PRIMARY KEY, "+
			        "name TEXT, "+
			        "roundId TEXT, "+
			        "positions TEXT)");
        }

	    // Runs after the rounds_queue block, so an install at version 2 or lower has the table
	    // before the column is added.
	    if(versionAnterior <=3){
		    db.execSQL("ALTER TABLE rounds_queue ADD COLUMN nextPositionToSend INTEGER;");
	    }
	    
	    if(versionAnterior <=4){
		
		    db.execSQL("CREATE TABLE delayed_events_queue "+
				    "(_id INTEGER PRIMARY KEY, "+
				    "type INTEGER, "+
				    "data TEXT);");
	    }
	    //tipo de usuario
	    
	    if(versionAnterior <= 5){
		    db.execSQL("ALTER TABLE user ADD COLUMN type INTEGER;");
	    }

	    if(versionAnterior <= 6){
		    db.execSQL("CREATE TABLE checkpoints "+
				    "(_id STRING, "+
				    "type INTEGER, "+
				    "reference STRING, "+
				    "name STRING, "+
				    "tolerance INTEGER, "+
				    "onlySms INTEGER)");
	    }

	    // Both reader columns are added in the same step, so they always arrive together.
	    if(versionAnterior <= 7){
		    db.execSQL("ALTER TABLE reader ADD COLUMN hbcontrol INTEGER;");
		    db.execSQL("ALTER TABLE reader ADD COLUMN hbtime INTEGER;");
	    }

	    if(versionAnterior <= 8){
		    db.execSQL("CREATE TABLE nomoveconfig " +
				    "(_id STRING, "+
				    "controlDistanciaEnabled INTEGER, "+
				    "dispercionAdmitida INTEGER, "+
				    "tiempoControlSinMovimiento INTEGER)");
		    db.execSQL("ALTER TABLE reader ADD COLUMN noMoveAlarmCode TEXT;");
	    }
		// Dropping and recreating the table discards any log rows already stored.
		if(versionAnterior <= 9) {
			db.execSQL("DROP TABLE IF EXISTS log");
			db.execSQL("CREATE TABLE IF NOT EXISTS log (id INTEGER PRIMARY KEY AUTOINCREMENT, logtext TEXT NOT NULL, dateandtime DATETIME DEFAULT (datetime('now','localtime')));)");
		}

	    if(versionAnterior <= 10) {
		    db.execSQL("CREATE TABLE IF NOT EXISTS round (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				    "chpIdKey STRING,chp_nTipo STRING, transition INTEGER,expiration INTEGER, json STRING)");
	    }

	    // DATABASE_VERSION is 11 and onUpgrade only runs when the stored version is lower, so this
	    // block runs on every upgrade; the round table it alters is created by the preceding
	    // block.
	    if(versionAnterior <= 11) {
		    LogRepository.addLog("Updating: Database " + versionNueva);
		    db.execSQL("ALTER TABLE round ADD COLUMN isDone INTEGER DEFAULT 0;");
		    LogRepository.addLog("OK: Database " + versionNueva + " updated");
	    }

    }
    
    
    /**
     * Overriding replaces the SQLiteOpenHelper default, which throws on a downgrade, so a database
     * stored with a higher version is handled here instead.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (newVersion > DATABASE_VERSION) {

            db.execSQL("DROP TABLE IF EXISTS routes");

        }
    }
}
