/*
 * Stores per-number phone data (rate, on-net flag, dial string) in an SQLite database managed by
 * one shared helper, and can copy the database file to external storage. Tables are built by
 * reflection: getCreateTableString reads a definition class's static TABLE_NAME and COLUMN_
 * name/type pairs, and onCreate runs the result for four such classes. The nested
 * ContactPhoneNumber class reaches the database through the static getDbRead/getDbWrite, which
 * create the shared helper from App.context on first use. Any version change, up or down, drops
 * every table and recreates it, so stored rows do not survive.
 */
package evviVel.Controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.provider.BaseColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import evviVel.Database.MsgConversations;
import evviVel.Database.RecentCalls;
import evviVel.Database.TopupHistory;
import evviVel.Preferences.App;
import evviVel.Utilities.Logging;

public class SqlDb extends SQLiteOpenHelper {

    /**
     * Raising or lowering this number makes the next open run onUpgrade or onDowngrade, which
     * discard all stored rows.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = App.Name + ".db";
    /**
     * Shared by getInstance, getDbRead and getDbWrite; whichever context first creates it is the
     * one kept.
     */
    private static SqlDb mInstance = null;
    private Context mContext;

    public int changeCount = 0;
    public Definitions.ContactPhoneNumber contactNumbers;

    protected SqlDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
        contactNumbers = new Definitions.ContactPhoneNumber();

        Logging.logInfo("SqlDb.SqlDb()", "DB object created");
    }

    /**
     * Returns the existing helper when there is one, so a context passed on a later call is
     * ignored.
     */
    public static SqlDb getInstance(Context context) {
        if (mInstance == null)
            mInstance = new SqlDb(context);

        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logging.logInfo("SqlDb.onCreate", "DB Creating...");

        // Declared outside the try so the catch can log the statement that failed; the exception
        // is then rethrown so the open fails instead of going on without tables.
        String sqlStr = "";
        try {
            sqlStr = getCreateTableString(Definitions.ContactPhoneNumber.class);
            db.execSQL(sqlStr);

            sqlStr = getCreateTableString(MsgConversations.class);
            db.execSQL(sqlStr);

            sqlStr = getCreateTableString(TopupHistory.class);
            db.execSQL(sqlStr);

            sqlStr = getCreateTableString(RecentCalls.class);
            db.execSQL(sqlStr);

        } catch (Exception e) {
            Logging.logError("SqlDb.onCreate CreateString: " + sqlStr, e);
            throw (e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logging.logInfo("SqlDb.onUpgrade", "DB upgrading...");

        // The other three tables are dropped by literal names, not read from their definition
        // classes, so these names have to match those classes' TABLE_NAME for the old tables to be
        // removed before onCreate rebuilds them.
        db.execSQL("DROP TABLE IF EXISTS " + Definitions.ContactPhoneNumber.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS msg_conversation_list");
        db.execSQL("DROP TABLE IF EXISTS topup_history");
        db.execSQL("DROP TABLE IF EXISTS recent_calls");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logging.logInfo("SqlDb.onDowngrade", "DB DownGrade...");
        // Reuses the drop-and-recreate path, since SQLiteOpenHelper's default onDowngrade throws
        // instead of opening an older-versioned file.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Static so the nested definition classes can reach the database without holding the helper;
     * the first call to getReadableDatabase may create or upgrade the file.
     */
    protected static SQLiteDatabase getDbRead() {
        if (mInstance == null)
            mInstance = getInstance(App.context);

        return mInstance.getReadableDatabase();
    }

    protected static SQLiteDatabase getDbWrite() {
        if (mInstance == null)
            mInstance = getInstance(App.context);

        return mInstance.getWritableDatabase();
    }

    /**
     * Get the Create Statement
     */
    private String getCreateTableString(Class<?> clsDef) {
        // Stays empty when the class has no TABLE_NAME, no COLUMN_ fields, or reflection fails;
        // each failure is logged rather than thrown.
        String createTableStr = "";

        HashMap<String, String> map = new HashMap<String, String>();
        try {
            String tbl = "";
            // getDeclaredFields returns only the class's own fields, so the inherited BaseColumns
            // _ID adds no column; inserts still get SQLite's implicit rowid. Fields are read with
            // get(null), so they must be static.
            for (Field field : clsDef.getDeclaredFields()) {
                if (field.getName().equals("TABLE_NAME"))
                    tbl = (String) field.get(null);

                else if (field.getName().startsWith("COLUMN_"))
                    map.put(((String[]) field.get(null))[0], ((String[]) field.get(null))[1]);
            }

            // Column order follows HashMap iteration, not declaration order, and two COLUMN_
            // fields naming the same column collapse to the last one read.
            if (!tbl.isEmpty() && map.size() > 0) {
                createTableStr = "CREATE TABLE " + tbl + " (";

                for (Map.Entry<String, String> entry : map.entrySet()) {
                    createTableStr += entry.getKey() + " " + entry.getValue() + ",";
                }

                // Removes the trailing comma. For ContactPhoneNumber, "CREATE TABLE
                // contact_phone_no (number TEXT,rate REAL,on_net TEXT,dial_string TEXT," becomes
                // "...dial_string TEXT)", in whatever column order the map produced.
                createTableStr = createTableStr.concat(")").replace(",)", ")");
            }
        } catch (IllegalArgumentException e) {
            Logging.logError("SqlDb.getCreateTableString.IllegalArgumentException", e);
        } catch (IllegalAccessException e) {
            Logging.logError("SqlDb.getCreateTableString.IllegalAccessException", e);
        } catch (Exception e) {
            Logging.logError("SqlDb.getCreateTableString.Exception", e);
        }

        return createTableStr;
    }

    /**
     * Copy .db to SDCARD
     */
    public void copyDataBase(String fileName) {
        try {
            // Everything up to the last slash is treated as the directory, so a fileName holding
            // subfolders creates those folders as well.
            String path = Environment.getExternalStorageDirectory() + "/" + App.PackageName + "/" + fileName;
            File file = new File(path.substring(0, path.lastIndexOf("/") + 1));

            // mkdirs returns false when the directory already exists, so isDirectory lets the copy
            // go ahead in that case.
            if (file.mkdirs() || file.isDirectory()) {
                FileInputStream in = new FileInputStream(mContext.getDatabasePath(DATABASE_NAME));
                OutputStream out = new FileOutputStream(path);

                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                out.flush();
                out.close();
                in.close();
            } else
                Logging.logDebug("SqlDb.copyDataBase", "Directory not created: " + file.getPath());

        } catch (IOException ioe) {
            Logging.logError("SqlDb.copyDataBase", ioe);
        }
    }

    public static class Definitions {
        public static final class ContactPhoneNumber implements BaseColumns {

            /**
             * Read by getCreateTableString; each COLUMN_ array is {name, SQL type}, and queries
             * use element 0 as the column name.
             */
            public static final String TABLE_NAME = "contact_phone_no";

            public static final String[] COLUMN_NUMBER = new String[]{"number", "TEXT"};
            public static final String[] COLUMN_RATE = new String[]{"rate", "REAL"};
            public static final String[] COLUMN_ONNET = new String[]{"on_net", "TEXT"};
            public static final String[] COLUMN_DIALSTRING = new String[]{"dial_string", "TEXT"};

            private ContactPhoneNumber() {
            }

            /**
             * Returns the new rowid, -1 if SQLiteDatabase.insert fails, or 0 if an exception
             * escapes. The rate text is stored into a REAL column, where SQLite's affinity
             * converts numeric text.
             */
            public long Add(String phoneNo, String rate, String onNet, String dialString) {
                long id = 0;
                try {
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_NUMBER[0], phoneNo);
                    values.put(COLUMN_RATE[0], rate);
                    values.put(COLUMN_ONNET[0], onNet);
                    values.put(COLUMN_DIALSTRING[0], dialString);

                    id = getDbWrite().insert(TABLE_NAME, null, values);
                } catch (Exception e) {
                    Logging.logError("SqlDb.ContactPhoneNumber.Add", e);
                }
                return id;
            }

            /**
             * Only the number is set; rate, on_net and dial_string stay NULL.
             */
            public long Add(String phoneNo) {
                long id = 0;
                try {
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_NUMBER[0], phoneNo);

                    id = getDbWrite().insert(TABLE_NAME, null, values);
                } catch (Exception e) {
                    Logging.logError("SqlDb.ContactPhoneNumber.Add", e);
                }
                return id;
            }

            /**
             * Check Phone Number exists in DB ?
             */
            protected boolean Exists(String phoneNo) {
                // Any error ends in false, so callers cannot tell a missing number from a failed
                // query.
                boolean exists = false;
                try {
                    // The table and column names are formatted in, while the number is bound
                    // through the ? parameter.
                    String countQuery = String.format("SELECT Count(*) FROM %1$s WHERE %2$s = ?;", TABLE_NAME, COLUMN_NUMBER[0]);

                    Cursor cursor = getDbRead().rawQuery(countQuery, new String[]{phoneNo});
                    if (cursor != null) {
                        cursor.moveToFirst();
                        // COUNT(*) yields exactly one row, so this holds for every successful
                        // query and the count decides the result.
                        if (cursor.getCount() > 0) {
                            exists = cursor.getInt(0) > 0;
                            cursor.close();
                            return exists;
                        }
                    }
                    cursor.close();
                } catch (Exception e) {
                    Logging.logError("SqlDb.ContactPhoneNumber.Exists", e);
                }
                return exists;
            }

            /**
             * Add Number if Not Exist
             */

            public long AddIfNotExist(String phoneNo) {
                // Returns -1 when the number is already stored and Add's result otherwise. A
                // failed Exists reads as absent, which leads to an insert; the table has no unique
                // constraint, so duplicates can arise that way.
                long id = 0;
                try {
                    if (Exists(phoneNo))
                        return -1;
                    else
                        return Add(phoneNo);
                } catch (Exception e) {
                    Logging.logError("SqlDb.ContactPhoneNumber.AddIfNotExist", e);
                }

                return id;
            }

            /**
             * Updates an existing number or inserts a full row. True only when exactly one row
             * changed: with two rows for the same number, update returns 2 and the result is false
             * even though both rows were written.
             */
            public boolean Update(String phoneNo, String rate, String onNet, String dialString) {
                Boolean done = false;
                if (Exists(phoneNo)) {
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put(COLUMN_RATE[0], rate);
                        cv.put(COLUMN_ONNET[0], onNet);
                        cv.put(COLUMN_DIALSTRING[0], dialString);

                        done = getDbWrite().update(TABLE_NAME, (cv),
                                COLUMN_NUMBER[0] + "=?",
                                new String[]{phoneNo}) == 1;
                    } catch (Exception e) {
                        Logging.logError("SqlDb.ContactPhoneNumber.Update", e);
                    }
                } else {
                    long v = Add(phoneNo, rate, onNet, dialString);
                    // A rowid is positive on success, while -1 from a failed insert or 0 from an
                    // exception gives false.
                    done = v > 0;
                }
                return done;
            }

            /**
             * Returns 0 when the query fails, the same as for an empty table.
             */
            protected int size() {
                try {
                    String countQuery = String.format("SELECT Count(*) FROM %1$s;", TABLE_NAME);

                    Cursor cursor = getDbRead().rawQuery(countQuery, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        int count = cursor.getInt(0);
                        cursor.close();
                        return count;
                    }
                    cursor.close();
                } catch (Exception e) {
                    Logging.logError("SqlDb.ContactPhoneNumber.size", e);
                }

                return 0;
            }

            /**
             * Rows come sorted by number using Android's LOCALIZED collation, each with an empty
             * name.
             */
            public ArrayList<DeviceContact.PhoneNumber> List() {
                ArrayList<DeviceContact.PhoneNumber> newList = new ArrayList<DeviceContact.PhoneNumber>();
                try {
                    String selectQuery = String.format(
                            "SELECT * FROM %1$s ORDER BY %2$s COLLATE LOCALIZED ASC;", TABLE_NAME, COLUMN_NUMBER[0]);

                    Cursor cursor = getDbRead().rawQuery(selectQuery, null);
                    if (cursor != null) {

                        while (cursor.moveToNext()) {
                            try {
                                // Boolean.valueOf is true only for "true" in any case, so NULL or
                                // other text gives false.
                                newList.add(new DeviceContact.PhoneNumber(
                                        "",
                                        cursor.getString(cursor.getColumnIndex(COLUMN_NUMBER[0])),
                                        Boolean.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN_ONNET[0]))),
                                        cursor.getFloat(cursor.getColumnIndex(COLUMN_RATE[0]))));
                            } catch (Exception e) {
                                // If reading a row's other columns fails, the number is still
                                // listed, using the two-argument PhoneNumber constructor.
                                newList.add(new DeviceContact.PhoneNumber("",
                                        cursor.getString(cursor.getColumnIndex(COLUMN_NUMBER[0]))
                                ));
                            }
                        }
                        cursor.close();
                    }
                } catch (Exception e) {
                    Logging.logError("SqlDb.ContactPhoneNumber.List", e);
                }
                return newList;
            }

            /**
             * Fills OnNet and Rate in place from the first matching row and returns the same
             * object; when no row matches or the query fails, pb comes back unchanged.
             */
            public DeviceContact.PhoneNumber UpdatePhoneInfo(DeviceContact.PhoneNumber pb) {
                try {
                    String selectQuery = String.format(
                            "SELECT * FROM %1$s WHERE %2$s=?;", TABLE_NAME, COLUMN_NUMBER[0]);

                    Cursor cursor = getDbRead().rawQuery(selectQuery, new String[]{pb.PhoneNo});
                    if (cursor.moveToFirst()) {
                        pb.OnNet = Boolean.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN_ONNET[0])));
                        pb.Rate = cursor.getFloat(cursor.getColumnIndex(COLUMN_RATE[0]));
                    }
                    cursor.close();
                } catch (Exception e) {
                    Logging.logError("SqlDb.ContactPhoneNumber.UpdatePhoneInfo", e);
                }
                return pb;
            }
        }
    }
}
