/*
 * Wraps an Android SQLite database file, creating its tables on first open and migrating older
 * schemas, and offers generic insert, update, delete, query and raw-SQL helpers plus a small set
 * of serial-number helpers built on them. Most helpers open the database, run one call and close
 * it again, turning exceptions into printed stack traces and a sentinel result such as -1, null or
 * an empty map. The two cursor-returning queries instead keep the database in a field so the
 * cursor stays usable until closeDB is called. Serial numbers are stored one row per date in the
 * serial_number table.
 */
package com.welbefen.smarthome.dbmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.LinkedList;

public class DbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "cloundhome_ver.db";
    /**
     * Raising this number makes the framework call onUpgrade on existing files, and onUpgrade
     * migrates anything older than 8.
     */
    private static final int DB_VERSION = 8;
    /**
     * Database opened by query and queryRaw and left open for their cursors; closeDB closes it.
     */
    private SQLiteDatabase db;

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Opens a database file of the given name at the given schema version instead of the defaults
     * above.
     */
    public DbHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    /**
     * Meant to be called after a cursor from query or queryRaw has been read; does nothing if
     * neither has run.
     */
    public void closeDB() {
        if (this.db != null) {
            this.db.close();
        }
    }

    /**
     * Returns the number of deleted rows, or -1 if opening or deleting throws; the finally block
     * closes the database on both paths.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        SQLiteDatabase sqlitedb = null;
        try {
            sqlitedb = getWritableDatabase();
            return sqlitedb.delete(table, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (sqlitedb != null) {
                sqlitedb.close();
            }
        }
    }

    /**
     * Runs when the file has no schema yet. The drops and creates share one transaction, so if any
     * statement throws, the exception is printed and endTransaction rolls all of them back without
     * rethrowing.
     */
    public void onCreate(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            db.execSQL("DROP TABLE IF EXISTS tb_house");
            db.execSQL("DROP TABLE IF EXISTS tb_user");
            db.execSQL("DROP TABLE IF EXISTS tb_config");
            db.execSQL("DROP TABLE IF EXISTS tb_call");
            db.execSQL("DROP TABLE IF EXISTS tb_auto_test_history");
            db.execSQL("DROP TABLE IF EXISTS tb_config_domain");
            db.execSQL("DROP TABLE IF EXISTS tb_server_config");
            db.execSQL("DROP TABLE IF EXISTS tb_debug_info");
            db.execSQL("CREATE TABLE IF NOT EXISTS tb_house (House_Id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,House_No  TEXT(50) NOT NULL,House_Seq  INTEGER NOT NULL,House_Comment  TEXT(100))");
            db.execSQL("CREATE TABLE IF NOT EXISTS tb_user (User_Id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,User_Name  TEXT(50) NOT NULL,User_Pwd  TEXT(50) NOT NULL,User_IsAuto_Login  INTEGER,User_Comment  TEXT(100))");
            db.execSQL("CREATE TABLE IF NOT EXISTS tb_config (Config_Id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,Enable_DebugMode  INTEGER NOT NULL,Enable_DoorBell  INTEGER NOT NULL,Config_DebugMode_Url TEXT(200))");
            db.execSQL("CREATE TABLE IF NOT EXISTS tb_debug_info (Debug_Id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,Debug_Mode  INTEGER NOT NULL,Debug_Count  INTEGER NOT NULL)");
            // Rows get a local-time timestamp by default when no datetime value is supplied.
            db.execSQL("CREATE TABLE IF NOT EXISTS tb_auto_test_history (Auto_Test_History_Id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,Debug_Id  INTEGER NOT NULL,Auto_Test_History_Datetime  DATETIME DEFAULT (datetime(CURRENT_TIMESTAMP,'localtime')))");
            db.execSQL("CREATE TABLE IF NOT EXISTS tb_call (Call_Id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,Is_Call_In  INTEGER NOT NULL,Call_Comment  TEXT(100))");
            db.execSQL("CREATE TABLE IF NOT EXISTS tb_config_domain (Domain_Id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,Domain_Ip  TEXT(100) NOT NULL,Domain_Comment  TEXT(100))");
            db.execSQL("CREATE TABLE IF NOT EXISTS tb_phone_no (id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,phone_no_type INTEGER, phone_no TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS T_TalkMsg (_id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,userid varchar(50), type varchar(50), content varchar(100), time varchar(100), isRead INTEGER, title varchar(20) )");
            db.execSQL("CREATE TABLE IF NOT EXISTS T_SubData (_id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,action varchar(20), jsoncontent varchar(500), time varchar(100)) ");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        // Created after the transaction has ended, so it is built even when the statements above
        // were rolled back.
        createSerialNumberTable(db);
    }

    /**
     * Drops any existing serial_number table before recreating it, so calling this outside
     * onCreate discards all stored serial numbers. The no column auto-increments, while date and
     * number carry the data read by getSerNum.
     */
    public void createSerialNumberTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS serial_number");
        db.execSQL("CREATE TABLE IF NOT EXISTS serial_number (no INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,date  TEXT ,number  INTEGER)");
    }

    /**
     * Returns a cursor over the matching rows, or null if the database cannot be opened or the
     * query throws. The database is not closed here because the returned cursor reads from it.
     */
    public Cursor query(String table, String[] columns, String selection, String[] args, String sort) {
        this.db = null;
        try {
            this.db = getWritableDatabase();
            return this.db.query(table, columns, selection, args, null, null, sort);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same contract as query, but for a full SQL string with no bound arguments.
     */
    public Cursor queryRaw(String rawSql) {
        this.db = null;
        try {
            this.db = getWritableDatabase();
            return this.db.rawQuery(rawSql, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the new row id, or -1 on an exception; SQLiteDatabase.insert itself also returns -1
     * when the row cannot be inserted. Other throwables still close the database and are rethrown.
     */
    public long insert(String table, ContentValues value) {
        SQLiteDatabase sqlitedb = null;
        try {
            sqlitedb = getWritableDatabase();
            long rowId = sqlitedb.insert(table, null, value);
            if (sqlitedb != null) {
                sqlitedb.close();
            }
            return rowId;
        } catch (Exception e) {
            e.printStackTrace();
            if (sqlitedb != null) {
                sqlitedb.close();
            }
            return -1;
        } catch (Throwable th) {
            if (sqlitedb != null) {
                sqlitedb.close();
            }
            throw th;
        }
    }

    /**
     * Returns the number of rows changed, or -1 if an exception is thrown; other throwables close
     * the database and are rethrown.
     */
    public int update(String table, ContentValues value, String whereClause, String[] whereArgs) {
        SQLiteDatabase sqlitedb = null;
        try {
            sqlitedb = getWritableDatabase();
            int row = sqlitedb.update(table, value, whereClause, whereArgs);
            if (sqlitedb != null) {
                sqlitedb.close();
            }
            return row;
        } catch (Exception e) {
            e.printStackTrace();
            if (sqlitedb != null) {
                sqlitedb.close();
            }
            return -1;
        } catch (Throwable th) {
            if (sqlitedb != null) {
                sqlitedb.close();
            }
            throw th;
        }
    }

    /**
     * Inserts all rows in one transaction and returns how many inserts did not report -1; for
     * example three rows where one insert returns -1 give 2. An exception ends the transaction
     * without marking it successful, so the rows inserted so far are rolled back.
     */
    public int insert(String table, ContentValues[] value) {
        SQLiteDatabase sqlitedb = null;
        int count = 0;
        try {
            sqlitedb = getWritableDatabase();
            sqlitedb.beginTransaction();
            for (int i = 0; i < value.length; i++) {
                if (sqlitedb.insert(table, null, value[i]) != -1) {
                    count++;
                }
            }
            sqlitedb.setTransactionSuccessful();
            if (sqlitedb != null) {
                sqlitedb.endTransaction();
                sqlitedb.close();
            }
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            if (sqlitedb != null) {
                sqlitedb.endTransaction();
                sqlitedb.close();
            }
            return count;
        } catch (Throwable th) {
            if (sqlitedb != null) {
                sqlitedb.endTransaction();
                sqlitedb.close();
            }
            throw th;
        }
    }

    /**
     * Builds the statement by concatenating table and whereClause, with whereArgs binding the ?
     * placeholders in whereClause. True when at least one row matches.
     */
    public boolean isExist(String table, String whereClause, String[] whereArgs) {
        Cursor cursor = getWritableDatabase().rawQuery("select * from "+ table + " where "+whereClause, whereArgs);
        boolean isExist = cursor.moveToFirst();
        cursor.close();
        return isExist;
    }

    /**
     * Turns each result row into a map from column name to that column read as a string, in cursor
     * order; no rows give an empty list and an exception gives null.
     */
    public LinkedList<HashMap<String, String>> getList(String sql) {
        SQLiteDatabase db = null;
        try {
            LinkedList<HashMap<String, String>> listItem = new LinkedList();
            db = getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                HashMap<String, String> map = new HashMap();
                for (String columnName : cursor.getColumnNames()) {
                    map.put(columnName, cursor.getString(cursor.getColumnIndex(columnName)));
                }
                listItem.add(map);
            }
            if (db != null) {
                db.close();
            }
            return listItem;
        } catch (Exception e) {
            e.printStackTrace();
            if (db != null) {
                db.close();
            }
            return null;
        } catch (Throwable th) {
            if (db != null) {
                db.close();
            }
            throw th;
        }
    }

    /**
     * Reads only the first row into a column-name-to-string map; no rows and an exception both
     * give an empty map.
     */
    public HashMap<String, String> getOneRecord(String sql) {
        SQLiteDatabase db = null;
        HashMap<String, String> map = new HashMap();
        try {
            db = getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                for (String columnName : cursor.getColumnNames()) {
                    map.put(columnName, cursor.getString(cursor.getColumnIndex(columnName)));
                }
            }
            if (db != null) {
                db.close();
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            if (db != null) {
                db.close();
            }
            return map;
        } catch (Throwable th) {
            if (db != null) {
                db.close();
            }
            throw th;
        }
    }

    /**
     * Runs one statement that returns no rows; exceptions are printed and not passed to the
     * caller.
     */
    public void executeSQL(String sql) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.execSQL(sql);
            if (db != null) {
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (db != null) {
                db.close();
            }
        } catch (Throwable th) {
            if (db != null) {
                db.close();
            }
            throw th;
        }
    }

    /**
     * Adds a new row even if one for the same date already exists; updateSerNum changes existing
     * rows instead.
     */
    public void insertSerNum(String date, int num) {
        ContentValues value = new ContentValues();
        value.put("date", date);
        value.put("number", num);
        insert("serial_number", value);
    }

    /**
     * Returns the number stored in the first row with this date, or -1 when there is none or the
     * query fails. For example, a row with number 5 for the given date makes this return 5.
     */
    public int getSerNum(String date) {
        int num = -1;
        Cursor cursor = query("serial_number", null, "date = ? ", new String[]{date}, null);
        if (cursor == null) {
            return num;
        }
        if (cursor.moveToNext()) {
            num = cursor.getInt(cursor.getColumnIndex("number"));
        }
        cursor.close();
        return num;
    }

    /**
     * Passes the number as its decimal string so it binds to the ? placeholder; true if any row,
     * whatever its date, holds it.
     */
    public boolean isExistSerNum(int num) {
        return isExist("serial_number", "number = ? ", new String[]{num + ""});
    }

    /**
     * Rewrites date and number on every row whose date matches; with no matching row nothing
     * changes.
     */
    public void updateSerNum(String date, int num) {
        ContentValues value = new ContentValues();
        value.put("date", date);
        value.put("number", num);
        update("serial_number", value, "date = ? ", new String[]{date});
    }

    /**
     * Every version below 8, for example 5 or 7, runs the single version-8 migration; files
     * already at 8 or above are left unchanged.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 8) {
            upgradeVersion8(db);
        }
    }

    /**
     * Rebuilds T_TalkMsg by renaming it, creating the table anew, copying type, content, time,
     * isRead and title across and dropping the renamed copy, so _id values are assigned afresh and
     * userid is left null. All four steps share one transaction, so an exception rolls back to the
     * original table and is only printed.
     */
    protected void upgradeVersion8(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            db.execSQL("ALTER TABLE T_TalkMsg RENAME TO T_TalkMsg_temp");
            db.execSQL("CREATE TABLE IF NOT EXISTS T_TalkMsg (_id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,userid varchar(50), type varchar(50), content varchar(100), time varchar(100), isRead INTEGER, title varchar(20) )");
            db.execSQL("INSERT INTO T_TalkMsg(type, content, time, isRead, title)SELECT type, content, time, isRead, title FROM T_TalkMsg_temp");
            db.execSQL("DROP TABLE IF EXISTS T_TalkMsg_temp");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
