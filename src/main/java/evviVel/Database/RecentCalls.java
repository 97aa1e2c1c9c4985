/*
 * Mirrors the server's call records for the user's line in a local SQLite table and adds device
 * contact names and photos to them. updateFromServer calls MobileAPI with the largest cdr_id
 * already stored, parses the XML reply, inserts each CDR element through Add and then stamps
 * GlobalValues.RECENT_CALLS_UPDATE_TIME. updateContacts then walks the rows from List, takes the
 * leg1 or leg2 number according to call_type, and writes caller_name and photo_uri back.
 * getInstance hands out one shared instance; Clear empties the table.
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import evviVel.Controllers.ContactManager;
import evviVel.Controllers.DeviceContact;
import evviVel.Controllers.MobileAPI;
import evviVel.Controllers.SqlDb;
import evviVel.Objects.GlobalValues;
import evviVel.Preferences.App;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

public class RecentCalls extends SqlDb  implements BaseColumns {

	public static final String TABLE_NAME = "recent_calls";
	
	/**
	 * Each column constant pairs the column name with its SQL type; the code here reads only index
	 * 0, the name.
	 */
	public static final String[] COLUMN_CDR_ID = { "cdr_id", "INTEGER" };
	public static final String[] COLUMN_LINE_NO = { "line_no", "INTEGER" };
	public static final String[] COLUMN_START_TIME = { "start_time", "TEXT" };
	public static final String[] COLUMN_CALLING_NO = { "leg1_tel_no", "TEXT" };
	public static final String[] COLUMN_CALLED_NO = { "leg2_tel_no", "TEXT" };
	public static final String[] COLUMN_FORMATTED_DATE = { "formt_date", "TEXT" };
	public static final String[] COLUMN_DURATION = { "duration", "TEXT" };
	public static final String[] COLUMN_CONNECT_STATUS = { "connect_status", "TEXT" };
	public static final String[] COLUMN_CALL_TYPE = { "call_type", "INTEGER" };
	public static final String[] COLUMN_CALLER_NAME = { "caller_name", "TEXT" };
	public static final String[] COLUMN_PHOTO_URI = { "photo_uri", "TEXT" };
	
	private static RecentCalls mInstance;
	
	/**
	 * Chooses DISPLAY_NAME_PRIMARY from HONEYCOMB on, else DISPLAY_NAME; PHONE_NUMBER switches to
	 * NORMALIZED_NUMBER from JELLY_BEAN.
	 */
	private final static String PHONE_DISPLAY_NAME = 
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 
					Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME;
	
	private final static String PHONE_NUMBER = 
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? 
					ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER : 
					ContactsContract.CommonDataKinds.Phone.NUMBER;
	
	private RecentCalls(Context context) {
		super(context);
	}

	/**
	 * The first caller's context builds the instance; the context passed on any later call is
	 * ignored.
	 */
	public static RecentCalls getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new RecentCalls(context);
		}
		return mInstance;
	}
	
	/**
	 * Every value arrives as text. No existing cdr_id is checked, so a record delivered twice is
	 * stored twice; caller_name and photo_uri are left for updateContacts.
	 */
	public long Add(String CdrId, String LineNo, String StartTime, String CallingNo, String CalledNo, 
			String FormattedDate, String Duration, String ConnectStatus, String CallType){
		long rowId = 0;
		try{
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_CDR_ID[0], CdrId);
			cv.put(COLUMN_LINE_NO[0], LineNo);
			cv.put(COLUMN_START_TIME[0], StartTime);
			cv.put(COLUMN_CALLING_NO[0], CallingNo);
			cv.put(COLUMN_CALLED_NO[0], CalledNo);
			cv.put(COLUMN_FORMATTED_DATE[0], FormattedDate);
			cv.put(COLUMN_DURATION[0], Duration);
			cv.put(COLUMN_CONNECT_STATUS[0], ConnectStatus);
			cv.put(COLUMN_CALL_TYPE[0], CallType);
			
			rowId = this.getDbWrite().insert(TABLE_NAME, null, cv);
		}catch(Exception e){
			Logging.logError("RecentCalls.Add", e);
		}
		// Row id of the insert, -1 when SQLite reports an insert failure, or 0 when an exception
		// was thrown.
		return rowId;
	}
	
	public int getCount() {
		int rowCount = 0;
		try {
			// Read Query
			String query = String.format("SELECT Count(*) FROM %1$s;", TABLE_NAME);

			Cursor cursor = this.getDbRead().rawQuery(query, null);
			if (cursor != null) {
				// Count(*) yields one row even on an empty table; any exception leaves the result
				// at 0.
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					rowCount = cursor.getInt(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			Logging.logError("RecentCalls.getSize", e);
		}

		return rowCount;
	}
	
	/**
	 * Returns the highest stored cdr_id, or 0 if the query throws. On an empty table max() still
	 * returns one row, whose value is NULL.
	 */
	private long getMaxCdrId() {
		long maxCdrId = 0;
		try {
			// Read Query
			String query = String.format("SELECT max(%1$s) FROM %2$s;", COLUMN_CDR_ID[0], TABLE_NAME);

			Cursor cursor = this.getDbRead().rawQuery(query, null);
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					maxCdrId = cursor.getLong(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			Logging.logError("RecentCalls.getMaxCdrId", e);
		}

		return maxCdrId;
	}

	public void Clear() {
		try {
			// A null where clause deletes every row.
			this.getDbWrite().delete(TABLE_NAME, null, null);
		} catch (Exception e) {
			Logging.logError("RecentCalls.Clear", e);
		}
	}

	public Cursor List() {
		Cursor cursor = null;
		try {
			// Sorts cdr_id newest first. The column is INTEGER, so ids compare as numbers ("10"
			// above "9"): the collation applies only to text.
			String query = String.format("SELECT rowid _id, * FROM %1$s ORDER BY %2$s COLLATE LOCALIZED DESC;", TABLE_NAME, COLUMN_CDR_ID[0]);
			cursor = this.getDbRead().rawQuery(query, null);
		} catch (Exception e) {
			Logging.logError("RecentCalls.List", e);
		}
		// Null on an exception; otherwise the caller owns the cursor and must close it.
		return cursor;
	}
	
	public void updateFromServer(){
		// The last argument is the largest stored cdr_id as a string, e.g. "1532" when that is the
		// highest id held locally.
		String response = MobileAPI.RecentCalls(
				UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), 
				String.valueOf(getMaxCdrId()));

		Logging.logDebug("RecentCalls.updateFromServer.APICall", "Server Response: " + response);
		
		Document doc = Utils.getXmlDocument(response);
		// A null document counts as an invalid response: nothing is inserted and the update time
		// is left unchanged.
		if (doc != null) {
			NodeList cnItems = doc.getElementsByTagName("CDR");
			if (cnItems.getLength() > 0) {
				Element callXE;
				for (int i = 0; i < cnItems.getLength(); ++i) {
					callXE = (Element) cnItems.item(i);
					
					// Each CDR must carry all nine child tags; getElementsByTagName searches
					// descendants and item(0) takes the first match. CallerID fills leg1_tel_no
					// and CalledNo fills leg2_tel_no, the two columns updateContacts chooses
					// between by CallType.
					Add(callXE.getElementsByTagName("CDRID").item(0).getTextContent(), 
							callXE.getElementsByTagName("LineNo").item(0).getTextContent(), 
							callXE.getElementsByTagName("StartTime").item(0).getTextContent(), 
							callXE.getElementsByTagName("CallerID").item(0).getTextContent(), 
							callXE.getElementsByTagName("CalledNo").item(0).getTextContent(), 
							callXE.getElementsByTagName("FormattedDate").item(0).getTextContent(), 
							callXE.getElementsByTagName("Duration").item(0).getTextContent(), 
							callXE.getElementsByTagName("ConnectStatus").item(0).getTextContent(),
							callXE.getElementsByTagName("CallType").item(0).getTextContent());
				}
				Logging.logInfo("RecentCalls.updateFromServer", "Total Call Records:" + getCount());
			}else{
				Logging.logDebug("RecentCalls.updateFromServer", "No call records found!");
			}
			// Stamped after any parsed reply, including one with no CDR elements.
			GlobalValues.RECENT_CALLS_UPDATE_TIME = System.currentTimeMillis();
		}else{
			Logging.logDebug("RecentCalls.updateFromServer", "Invalid Server Response!");
		}
	}

	public void updateContacts() {
		String tableColumn = "";
		String phoneNo = "";
		int callType = 0;
		Cursor cursor = List();
		if ((cursor != null) && (cursor.getCount() > 0)) {
			try {
				ContentResolver cr =  App.context.getContentResolver();
				
				int colCallingNo = cursor.getColumnIndex(COLUMN_CALLING_NO[0]);
				int colCalledNo = cursor.getColumnIndex(COLUMN_CALLED_NO[0]);
				int colCallType = cursor.getColumnIndex(COLUMN_CALL_TYPE[0]);
				SQLiteDatabase db = getDbWrite();
				
				DeviceContact contact = null;
				while (cursor.moveToNext()) {
					callType = cursor.getInt(colCallType);
					// Call type 0 reads leg1_tel_no (the CallerID) and any other value reads
					// leg2_tel_no; tableColumn remembers which one, so the update matches on the
					// same column.
					if(callType == 0){
						tableColumn = COLUMN_CALLING_NO[0];
						phoneNo = cursor.getString(colCallingNo);
					}else{
						tableColumn = COLUMN_CALLED_NO[0];
						phoneNo = cursor.getString(colCalledNo);
					}
					
					// Look the contact up by the last 10 digits only
					contact = ContactManager.getContactByPhoneNo(phoneNo.substring(phoneNo.length() > 10 ? phoneNo.length() - 10 : 0));
					if(contact!=null){
						ContentValues cv = new ContentValues();
						cv.put(COLUMN_CALLER_NAME[0], contact.ContactName);
						// The photo is written only when its URI is non-null and non-empty;
						// otherwise any stored photo_uri is kept.
						if((contact.photoUri != null) && !contact.photoUri.toString().isEmpty())
							cv.put(COLUMN_PHOTO_URI[0], contact.photoUri.toString());
						
						// The where clause matches the full stored number, not the trimmed one,
						// together with the same call_type, so every row of that number and type
						// is updated. The int callType is concatenated in, while the number is
						// bound as an argument.
						String selectWhere = tableColumn+"=? AND "+COLUMN_CALL_TYPE[0]+"="+callType;
						db.update(TABLE_NAME, cv, selectWhere, new String[] { phoneNo });
					}
				}
				
			} catch (Exception ex) {
				// An exception ends the loop; rows already updated keep their values, and the
				// finally block still closes the cursor.
				Logging.logError("RecentCalls.updateContacts", ex);
			} finally {
				cursor.close();
			}
		}
	}
}
