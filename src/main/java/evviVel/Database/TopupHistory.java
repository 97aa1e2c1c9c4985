/*
 * Mirrors the user's mobile top-up transactions from the server in a local SQLite table.
 * updateFromServer calls MobileAPI with the largest payment_id already stored, inserts each
 * MobileTopup element of the XML reply through Add and then stamps
 * GlobalValues.TOPUP_HISTORY_UPDATE_TIME. List returns the rows with the highest payment_id first.
 * updateContacts overwrites dest_name with the device contact's name wherever the top-up number is
 * found in the contacts. getInstance shares one instance, and Clear empties the table.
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

public class TopupHistory extends SqlDb  implements BaseColumns {

	public static final String TABLE_NAME = "topup_history";
	
	/**
	 * Each column constant pairs the column name with its SQL type; the code here reads only index
	 * 0, the name.
	 */
	public static final String[] COLUMN_PAYMENT_ID = { "payment_id", "INTEGER" };
	public static final String[] COLUMN_TRANS_DATE = { "trans_date", "TEXT" };
	public static final String[] COLUMN_TOPUP_TELNO = { "topup_tel_no", "TEXT" };
	public static final String[] COLUMN_LOCAL_AMOUNT = { "local_amount", "REAL" };
	public static final String[] COLUMN_DEST_CURRENCY = { "dest_currency", "TEXT" };
	public static final String[] COLUMN_DEST_AMOUNT = { "dest_amount", "REAL" };
	public static final String[] COLUMN_DEST_NAME = { "dest_name", "TEXT" };
	public static final String[] COLUMN_STATUS_ID = { "status_id", "INTEGER" };
	public static final String[] COLUMN_STATUS_MSG = { "status_msg", "TEXT" };
	
	private static TopupHistory mInstance;
	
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
	
	private TopupHistory(Context context) {
		super(context);
	}

	/**
	 * The first caller's context builds the instance; the context passed on any later call is
	 * ignored.
	 */
	public static TopupHistory getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new TopupHistory(context);
		}
		return mInstance;
	}
	
	/**
	 * Every value, the amounts included, arrives as text from the XML reply. No existing
	 * payment_id is checked, so a transaction delivered twice is stored twice.
	 */
	public long Add(String PaymentId, String TransDate, String TopupTelNo, String LocalAmount, String DestCurrency, 
			String DestAmount, String DestName, String StatusId, String StatusMsg){
		long rowId = 0;
		try{
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_PAYMENT_ID[0], PaymentId);
			cv.put(COLUMN_TRANS_DATE[0], TransDate);
			cv.put(COLUMN_TOPUP_TELNO[0], TopupTelNo);
			cv.put(COLUMN_LOCAL_AMOUNT[0], LocalAmount);
			cv.put(COLUMN_DEST_CURRENCY[0], DestCurrency);
			cv.put(COLUMN_DEST_AMOUNT[0], DestAmount);
			cv.put(COLUMN_DEST_NAME[0], DestName);
			cv.put(COLUMN_STATUS_ID[0], StatusId);
			cv.put(COLUMN_STATUS_MSG[0], StatusMsg);
			
			rowId = this.getDbWrite().insert(TABLE_NAME, null, cv);
		}catch(Exception e){
			Logging.logError("TopupHistory.Add", e);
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
			Logging.logError("TopupHistory.getSize", e);
		}

		return rowCount;
	}
	
	/**
	 * Returns the highest stored payment_id, or 0 if the query throws. On an empty table max()
	 * still returns one row, whose value is NULL.
	 */
	private long getMaxPaymentId() {
		long maxPaymentId = 0;
		try {
			// Read Query
			String query = String.format("SELECT max(%1$s) FROM %2$s;", COLUMN_PAYMENT_ID[0], TABLE_NAME);

			Cursor cursor = this.getDbRead().rawQuery(query, null);
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					maxPaymentId = cursor.getLong(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			Logging.logError("TopupHistory.getMaxPaymentId", e);
		}

		return maxPaymentId;
	}

	public void Clear() {
		try {
			// A null where clause deletes every row.
			this.getDbWrite().delete(TABLE_NAME, null, null);
		} catch (Exception e) {
			Logging.logError("TopupHistory.Clear", e);
		}
	}

	public Cursor List() {
		Cursor cursor = null;
		try {
			// payment_id is an INTEGER column, so ids compare as numbers and "10" sorts before "9"
			// in this descending list: the collation applies only to text.
			String query = String.format("SELECT rowid _id, * FROM %1$s ORDER BY %2$s COLLATE LOCALIZED DESC;", TABLE_NAME, COLUMN_PAYMENT_ID[0]);
			cursor = this.getDbRead().rawQuery(query, null);
		} catch (Exception e) {
			Logging.logError("TopupHistory.List", e);
		}
		// Null on an exception; otherwise the caller owns the cursor, exposed with rowid as _id
		// for CursorAdapter, and must close it.
		return cursor;
	}
	
	public void updateFromServer(){
		// The fourth argument is passed as an empty string, and the last one is the largest stored
		// payment_id as a string.
		String response = MobileAPI.TopupHistory(
				UserPref.getClientId(), 
				UserPref.getClientKey(), UserPref.getLineNo(), "", 
				String.valueOf(getMaxPaymentId()));

		Logging.logDebug("TopupHistory.updateFromServer.APICall", "Server Response: " + response);
		
		Document doc = Utils.getXmlDocument(response);
		// A null document counts as an invalid response: nothing is inserted and the update time
		// is left unchanged.
		if (doc != null) {
			NodeList cnItems = doc.getElementsByTagName("MobileTopup");
			if (cnItems.getLength() > 0) {
				Element topupXE;
				for (int i = 0; i < cnItems.getLength(); ++i) {
					topupXE = (Element) cnItems.item(i);
					
					// Each MobileTopup must carry all nine child tags, and item(0) takes the first
					// match. RecepientsName, spelled so in the reply, fills dest_name, which
					// updateContacts may later overwrite.
					Add(topupXE.getElementsByTagName("MobilePaymentID").item(0).getTextContent(), 
							topupXE.getElementsByTagName("RequestDate").item(0).getTextContent(), 
							topupXE.getElementsByTagName("MobileTelNo").item(0).getTextContent(), 
							topupXE.getElementsByTagName("Amount").item(0).getTextContent(), 
							topupXE.getElementsByTagName("PostedCurrencyCode").item(0).getTextContent(), 
							topupXE.getElementsByTagName("PostedAmount").item(0).getTextContent(), 
							topupXE.getElementsByTagName("RecepientsName").item(0).getTextContent(), 
							topupXE.getElementsByTagName("ProcessStatusID").item(0).getTextContent(), 
							topupXE.getElementsByTagName("Status").item(0).getTextContent());
				}
				Logging.logInfo("TopupHistory.updateFromServer", "Total Conversations:" + getCount());
			}else{
				Logging.logDebug("TopupHistory.updateFromServer", "No new transactions found!");
			}
			// Stamped after any parsed reply, including one with no MobileTopup elements.
			GlobalValues.TOPUP_HISTORY_UPDATE_TIME = System.currentTimeMillis();
		}else{
			Logging.logDebug("TopupHistory.updateFromServer", "Invalid Server Response!");
		}
	}

	public void updateContacts() {
		String phoneNo = "";
		Cursor cursor = List();
		if ((cursor != null) && (cursor.getCount() > 0)) {
			try {
				ContentResolver cr =  App.context.getContentResolver();
				
				int colTelNo = cursor.getColumnIndex(COLUMN_TOPUP_TELNO[0]);
				SQLiteDatabase db = getDbWrite();
				
				DeviceContact contact = null;
				while (cursor.moveToNext()) {
					phoneNo = cursor.getString(colTelNo);
					
					// The stored number goes to the lookup whole, without the ten-digit trimming
					// that RecentCalls applies.
					contact = ContactManager.getContactByPhoneNo(phoneNo);
					if(contact!=null){
						ContentValues cv = new ContentValues();
						// Only dest_name changes, so a number with no matching contact keeps the
						// recipient name from the server.
						cv.put(COLUMN_DEST_NAME[0], contact.ContactName);
						
						String selectWhere = COLUMN_TOPUP_TELNO[0]+"=?";
						// Every row with this number is updated, so a number topped up several
						// times is looked up and rewritten once per row.
						db.update(TABLE_NAME, cv, selectWhere, new String[] { String.valueOf(phoneNo) });
					}
				}
				
			} catch (Exception ex) {
				// An exception ends the loop; rows already updated keep their names, and the
				// finally block still closes the cursor.
				Logging.logError("TopupHistory.updateContacts", ex);
			} finally {
				cursor.close();
			}
		}
	}
}
