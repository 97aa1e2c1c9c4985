/*
 * Keeps a local SQLite table of message conversations and fills each row's contact name and photo
 * from the device contacts. Add inserts a phone number with its last message, while getCount and
 * List read the table and Clear empties it. updateContacts reads every row through List and writes
 * name and photo back, with updates keyed on the phone number, so it only changes anything once
 * rows exist. One shared instance, built by getInstance, carries all of this.
 */
package evviVel.Database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import evviVel.Controllers.ContactManager;
import evviVel.Controllers.DeviceContact;
import evviVel.Controllers.SqlDb;
import evviVel.Preferences.App;
import evviVel.Utilities.Logging;

public class MsgConversations extends SqlDb implements BaseColumns {

	public static final String TABLE_NAME = "msg_conversation_list";
	
	/**
	 * Each column constant pairs the column name with its SQL type; the code here reads only index
	 * 0, the name.
	 */
	public static final String[] COLUMN_PHONE_NO = { "phone_no", "TEXT" };
	public static final String[] COLUMN_LAST_MSG = { "last_msg", "TEXT" };
	public static final String[] COLUMN_DATE_TIME = { "date_time", "TEXT" };
	public static final String[] COLUMN_NAME = { "name", "TEXT" };
	public static final String[] COLUMN_PHOTO_URI = { "photo_uri", "TEXT" };
	
	/**
	 * Picks DISPLAY_NAME_PRIMARY from HONEYCOMB on and the older DISPLAY_NAME before it;
	 * PHONE_NUMBER below likewise switches to NORMALIZED_NUMBER from JELLY_BEAN.
	 */
	private final static String PHONE_DISPLAY_NAME = 
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 
					Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME;
	
	private final static String PHONE_NUMBER = 
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? 
					ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER : 
					ContactsContract.CommonDataKinds.Phone.NUMBER;
	
	private static MsgConversations mInstance;

	private MsgConversations(Context context) {
		super(context);
	}

	/**
	 * The first caller's context builds the instance; the context passed on any later call is
	 * ignored.
	 */
	public static MsgConversations getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new MsgConversations(context);
		}
		return mInstance;
	}

	/**
	 * Only phone_no and last_msg are set here; name and photo_uri come later from updateContacts.
	 * Returns the new row id, -1 if SQLite reports an insert failure, or 0 if an exception was
	 * thrown.
	 */
	public long Add(String PhoneNo, String lastMsg) {
		long rowId = 0;
		try {
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_PHONE_NO[0], PhoneNo);
			cv.put(COLUMN_LAST_MSG[0], lastMsg);

			rowId = this.getDbWrite().insert(TABLE_NAME, null, cv);
		} catch (Exception e) {
			Logging.logError("MsgConversations.Add", e);
		}
		return rowId;
	}

	/**
	 * Count(*) yields one row even on an empty table; any exception leaves the result at 0.
	 */
	public int getCount() {
		int rowCount = 0;
		try {
			// Read Query
			String query = String.format("SELECT Count(*) FROM %1$s;", TABLE_NAME);

			Cursor cursor = this.getDbRead().rawQuery(query, null);
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					rowCount = cursor.getInt(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			Logging.logError("MsgConversations.getSize", e);
		}

		return rowCount;
	}

	public void Clear() {
		try {
			// A null where clause deletes every row.
			this.getDbWrite().delete(TABLE_NAME, null, null);
		} catch (Exception e) {
			Logging.logError("MsgConversations.Clear", e);
		}
	}

	public Cursor List() {
		Cursor cursor = null;
		try {
			// rowid is exposed as _id, the column Android's CursorAdapter needs. date_time is text
			// sorted with locale collation, so rows come out oldest first only when the stored
			// format sorts lexically, as a year-first format does.
			String query = String.format("SELECT rowid _id, * FROM %1$s ORDER BY %2$s COLLATE LOCALIZED ASC;", TABLE_NAME, COLUMN_DATE_TIME[0]);
			cursor = this.getDbRead().rawQuery(query, null);
		} catch (Exception e) {
			Logging.logError("MsgConversations.List", e);
		}
		// Null on an exception; otherwise the caller owns the cursor and must close it.
		return cursor;
	}

	public void updateContacts() {
		String phoneNo = "";
		Cursor cursor = List();
		if ((cursor != null) && (cursor.getCount() > 0)) {
			try {
				ContentResolver cr =  App.context.getContentResolver();
				
				int colPhoneNo = cursor.getColumnIndex(COLUMN_PHONE_NO[0]);
				SQLiteDatabase db = getDbWrite();
				DeviceContact contact = null;
				
				// A fresh cursor sits before the first row, so moveToNext visits each row starting
				// with the first.
				while (cursor.moveToNext()) {
					phoneNo = cursor.getString(colPhoneNo);
					contact = ContactManager.getContactByPhoneNo(phoneNo);
					if(contact != null){
						ContentValues cv = new ContentValues();
						cv.put(COLUMN_NAME[0], contact.ContactName);
						// The photo is written only when the contact has one; otherwise any stored
						// photo_uri is kept.
						if(contact.photoUri != null)
							cv.put(COLUMN_PHOTO_URI[0], contact.photoUri.toString());
						
						String selectWhere = COLUMN_PHONE_NO[0]+"=?";
						// Every row with this number is updated, so a number held in several rows
						// is looked up and rewritten once per row.
						db.update(TABLE_NAME, cv, selectWhere, new String[] { String.valueOf(phoneNo) });
					}
				}
				
			} catch (Exception ex) {
				// An exception ends the loop; rows already updated keep their new values, and the
				// finally block still closes the cursor.
				Logging.logError("MsgConversations.updateContacts", ex);
			} finally {
				cursor.close();
			}
		}
	}
	
}
