/*
 * Links the device address book, a local phone-number table and a remote contacts service. Reads
 * run ContactsContract queries on one shared ContentResolver: a suffix lookup of a single number,
 * the visible contacts that have numbers, or every stored number. SyncInBackground copies every
 * device number into the SqlDb table on a worker thread. When that adds rows and the user allows
 * it, the whole table is posted to the server as XML. UpdateFromServer later writes the server's
 * per-number rate, on-net and dial values back into that table. addContact writes a new contact in
 * one batch, with a name, a work number, a launcher-icon photo and a group membership.
 */
package evviVel.Controllers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import androidx.core.content.res.ResourcesCompat;

import ca.pelvoria.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import evviVel.Controllers.DeviceContact.PhoneNumber;
import evviVel.Preferences.App;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

@SuppressWarnings("deprecation")
public class ContactManager {
    /**
     * Taken from App.context when the class loads, so App.context must be set before any member of
     * this class is first used; all static methods share this resolver.
     */
    private static final ContentResolver contentResolver = App.context.getContentResolver();
    private final Uri contactsUri = Contacts.CONTENT_URI;
    /**
     * ReadContacts reads these columns by position: 0 is the contact id, 1 the lookup key and 2
     * the display name, in the order the three-argument DeviceContact constructor takes them.
     */
    private final String[] contactListColumns = {
            Contacts._ID,
            Contacts.LOOKUP_KEY,
            DISPLAY_NAME
    };
    /**
     * Keeps only contacts that have at least one phone number and belong to a visible group.
     */
    private final String contactListFilter = "("
            + Contacts.HAS_PHONE_NUMBER + "='1'"
            + ") AND ("
            + Contacts.IN_VISIBLE_GROUP + "='1'"
            + ")";
    /**
     * DISPLAY_NAME is declared further down, but it is static, so it is already set when this
     * instance field is initialised.
     */
    private final String sortOrder = DISPLAY_NAME + " COLLATE LOCALIZED ASC";
    /**
     * Uses the primary display-name column on API 11 and up, and the older column below that.
     */
    private static final String DISPLAY_NAME = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            ? Contacts.DISPLAY_NAME_PRIMARY
            : Contacts.DISPLAY_NAME;

    /**
     * On API 16 and up numbers come from the normalized column, otherwise from the raw data
     * column, so matching and stored values follow whichever form the device provides.
     */
    private static final String COLUMN_PHONE_NUMBER = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER : ContactsContract.CommonDataKinds.Phone.DATA;

    /**
     * Returns the first contact whose number ends with the given digits, or null when nothing
     * matches or the query fails. The pattern is '%' plus the input, so '4567' matches a stored
     * '+15551234567'. The returned contact has its photo URI but no phone list, because the
     * four-argument DeviceContact constructor does not load numbers.
     */
    public static DeviceContact getContactByPhoneNo(String PhoneNumber)
    {
        DeviceContact contact;
        try {
            //Search in device contacts
            String[] Columns = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.LOOKUP_KEY,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            ? Contacts.DISPLAY_NAME_PRIMARY
                            : DISPLAY_NAME,
                    COLUMN_PHONE_NUMBER,
                    ContactsContract.Contacts.PHOTO_URI
            };
            String phoneWhere = COLUMN_PHONE_NUMBER + " LIKE ?";

            // Of the five selected columns, only 0, 1, 2 and 4 are passed to the constructor;
            // index 3 is the matched number.
            Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    Columns, phoneWhere, new String[]{"%" + PhoneNumber}, null);

            if (cursor.getCount()>0) {
                cursor.moveToFirst();

                contact = new DeviceContact(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(4)
                );

                cursor.close();
                return contact;
            } else
                cursor.close();

        } catch (Exception ex) {
            // Any failure, including a null cursor reaching getCount, is logged here and ends in
            // the null return below.
            Logging.logError("ContactManager.getContactByPhoneNo", ex);
        }

        return null;
    }

    /**
     * Inserts one contact in a single batch. First comes a raw contact with no account, then name,
     * work number, photo and group rows that all point back to it. An exception thrown while the
     * operations are being built, for example in ImageContact, happens before applyBatch, so no
     * rows are written; it is logged.
     */
    public static void addContact(String displayName, String number) {
        try {
            ArrayList<ContentProviderOperation> ops =
                    new ArrayList<ContentProviderOperation>();

            // This is operation 0. Each later insert uses withValueBackReference(..., 0), so its
            // RAW_CONTACT_ID is filled with the id this insert returns. That only works because
            // every operation goes through one applyBatch call.
            ops.add(ContentProviderOperation.newInsert(
                    ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());

            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                            0)
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                            displayName).build());

            // The number is always stored with the work type, whatever kind of number it is.
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_WORK).build());

            //Photo of contact
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, ImageContact(R.mipmap.ic_launcher))
                    .build());

            // Adds the contact to the group found by getDefaultGroupId, which falls back to id 1.
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, getDefaultGroupId())
                    .build());

            //Add Contact
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e){
            Logging.logError("ContactManager.addContact", e);
        }
    }

    /**
     * Loads a drawable resource, casts it to BitmapDrawable and returns it as JPEG bytes at
     * quality 80. A drawable of any other kind makes the cast throw, and the caller's catch logs
     * it.
     */
    private static byte[] ImageContact(int img) {
        Resources res = App.context.getResources();
        Bitmap bitmap = ((BitmapDrawable)ResourcesCompat.getDrawable(res, img, null)).getBitmap();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);

        return  stream.toByteArray();
    }

    /**
     * Returns the id of the first visible, undeleted group titled My Contacts. It returns 1 when
     * no such group exists or the query fails.
     */
    private static String getDefaultGroupId() {
        String id = "1";
        try {
            Context ctx = App.context;
            Cursor cursor = ctx.getContentResolver().query(
                    ContactsContract.Groups.CONTENT_URI,
                    null,
                    "deleted=0 and group_visible=1",
                    null,
                    null
            );

            // The loop breaks on the first match, so when several groups share the title, the
            // earliest row returned wins.
            while (cursor.moveToNext()) {
                // A group with a null TITLE is passed over like any other title.
                if ("My Contacts".equals(cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE)))) {
                    id = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups._ID));
                    break;
                }
            }
            cursor.close();
        } catch (Exception ex) {
            Logging.logError("ContactManager.getDefaultGroupId", ex);
        }
        return id;
    }

    /**
     * Lists visible contacts that have phone numbers, sorted by localized name. Each contact is
     * built with the three-argument constructor, which runs one more query to fill its phone list.
     * Errors are logged, and whatever was collected before the error is returned.
     */
    private ArrayList<DeviceContact> ReadContacts()
    {
        ArrayList<DeviceContact> contacts = new ArrayList<DeviceContact>();
        try {
            Cursor phones = contentResolver.query(contactsUri, contactListColumns, contactListFilter, null, sortOrder);
            phones.moveToFirst();

            // The do-while reads a row before it advances, so it depends on moveToFirst having
            // landed on a row.
            do {
                contacts.add(new DeviceContact(
                        phones.getString(0),
                        phones.getString(1),
                        phones.getString(2)
                ));
            }
            while (phones.moveToNext());

            phones.close();
        }
        catch(Exception ex) {
            Logging.logError("ContactManager.ReadContacts", ex);
        }

        return contacts;
    }

    /**
     * An empty contact id drops the contact filter, so this returns every non-null number on the
     * device.
     */
    private static ArrayList<PhoneNumber> getPhoneNumbers()
    {
        return getPhoneNumbers("");
    }

    /**
     * Builds PhoneNumber entries of type label and number, sorted by number. Phone.getTypeLabel
     * turns the type code into text and uses the LABEL column for custom types. A non-empty id is
     * appended to the selection as an extra contact_id condition.
     */
    private static ArrayList<PhoneNumber> getPhoneNumbers(String contactId)
    {
        ArrayList<PhoneNumber> pNos = new ArrayList<PhoneNumber>();
        String[] columnList = {
                Phone.TYPE,
                COLUMN_PHONE_NUMBER,
                Phone.LABEL
        };

        String where = "";
        String orderBy = COLUMN_PHONE_NUMBER + " COLLATE LOCALIZED ASC";
        if (!contactId.isEmpty())
            where = " AND contact_id=" + contactId;

        try {
            Cursor phones = contentResolver.query(Phone.CONTENT_URI, columnList,
                    COLUMN_PHONE_NUMBER + " IS NOT NULL" + where, null, orderBy);

            while (phones.moveToNext()) {
                pNos.add(new PhoneNumber(
                        Phone.getTypeLabel(App.context.getResources(),
                                phones.getInt(0),
                                phones.getString(2)).toString(),
                        phones.getString(1)
                ));
            }

            phones.close();

        } catch (Exception ex) {
            Logging.logError("ContactManager.getPhoneNumbers", ex);
        }

        return pNos;
    }

    /**
     * Starts the sync on a new thread and returns at once. Each device number is added to the
     * local table if it is absent. Every insert that returns a positive row id raises
     * db.changeCount, a field of the shared SqlDb instance that is not reset here. The list is
     * posted only when that count is above zero and the user permits contact sync, and it is
     * posted on this same worker thread.
     */
    public static void SyncInBackground()
    {
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                Logging.logDebug("ContactManager.SyncInBackground", "DB instance received!");
                try {
                    ArrayList<PhoneNumber> pNos = getPhoneNumbers();
                    SqlDb db = SqlDb.getInstance(App.context);

                    if (pNos.size() > 0) {
                        Logging.logDebug("ContactManager.SyncInBackground", "Found device phone numbers:" + pNos.size() + "  App phone numbers:" + db.contactNumbers.List().size());

                        for (PhoneNumber pn : pNos) {
                            long rowId = db.contactNumbers.AddIfNotExist(pn.PhoneNo);
                            if (rowId > 0)
                                db.changeCount++;
                        }
                        Logging.logDebug("ContactManager.SyncInBackground", "Phone numbers in DB:" + db.contactNumbers.List().size());
                    }

                    Logging.logDebug("ContactManager.SyncInBackground", "Phone number changes: " + db.changeCount);
                    if (db.changeCount > 0 && UserPref.getAllowsContactSync()) {
                        //Run in background, synchronously
                        sendPhoneNosToServer();
                    }

                } catch (Exception ex) {
                    Logging.logError("ContactManager.SyncInBackground", ex);
                }
            }
        });

        thread.start();
    }

    /**
     * Serializes every number now in the local table, not just the new ones. The XML has a root
     * element named XML with type phone_list, which holds one PhoneNos element with a PhoneNo
     * child per number. It is posted with the stored client id, key and line number. Only the
     * three parser and transformer exceptions are caught here; anything else, such as a null
     * response, reaches SyncInBackground's catch.
     */
    private static void sendPhoneNosToServer()
    {
        String xmlString = "";

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            Logging.logDebug("ContactManager.sendPhoneNosToServer", "Sending contacts to server for synchronisation...");

            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.newDocument();

            Element rootElement = document.createElement("XML");
            rootElement.setAttribute("type", "phone_list");
            document.appendChild(rootElement);

            Element phoneNos = document.createElement("PhoneNos");
            rootElement.appendChild(phoneNos);

            SqlDb db = SqlDb.getInstance(App.context);
            for (PhoneNumber pn : db.contactNumbers.List()) {
                phoneNos.appendChild(getXElement("PhoneNo", pn.PhoneNo,document));
            }

            // A default Transformer copies the DOM tree unchanged into the byte stream, and those
            // bytes become the request body.
            DOMSource domSource = new DOMSource(document.getDocumentElement());
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            StreamResult streamResult = new StreamResult(outStream);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.transform(domSource, streamResult);

            // toString decodes the bytes with the platform default charset.
            xmlString = outStream.toString();

            String response = MobileAPI.ContactsPost(
                    UserPref.getClientId(),
                    UserPref.getClientKey(),
                    UserPref.getLineNo(),
                    xmlString
            );
            Logging.logDebug("ContactManager.sendPhoneNosToServer.ContactsPost", "Server Response: " + response);

            //Validate Response
            String strResponse = response.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>","");
            // The UTF-8 XML declaration is removed before parsing. A response that contains
            // ResultId counts as a result, and its first ResultStr is logged.
            Document xmlDoc = Utils.getXmlDocument(strResponse);

            if (xmlDoc != null) {
                if ((xmlDoc.getElementsByTagName("ResultId").getLength()) > 0) {
                    Logging.logDebug("ContactManager.sendPhoneNosToServer.Result", xmlDoc.getElementsByTagName("ResultStr").item(0).getTextContent());
                }
            }
        }
        catch (ParserConfigurationException ex) {
            Logging.logError("ContactManager.sendPhoneNosToServer.ParserConfigurationException", ex);
        }
        catch (TransformerConfigurationException ex) {
            Logging.logError("ContactManager.sendPhoneNosToServer.TransformerConfigurationException", ex);
        }
        catch (TransformerException ex) {
            Logging.logError("ContactManager.sendPhoneNosToServer.TransformerException", ex);
        }
    }

    /**
     * Returns an element with exactly one text node; a null value becomes an empty string, so
     * every PhoneNo element gets a text child.
     */
    private static Element getXElement(String elementName, String elementValue, Document document)
    {
        if (null == elementValue)
        {
            elementValue = "";
        }

        Element element = document.createElement(elementName);

        Text textNode = document.createTextNode(elementValue);

        element.appendChild(textNode);

        return element;
    }

    /**
     * Runs the list request on the calling thread and writes the returned rate, on-net and dial
     * values into the local table, number by number. Without a ResultId element the response is
     * only logged. This method catches no exceptions.
     */
    public static void UpdateFromServer()
    {
        Logging.logDebug("ContactManager.UpdateFromServer", "Preparing to read from server");
        String response = MobileAPI.ContactsList(
                UserPref.getClientId(),
                UserPref.getLineNo()
        );
        Logging.logDebug("ContactManager.UpdateFromServer.APICall", "Server Response: " + response);

        //Validate Response
        Document xmlDoc = Utils.getXmlDocument(response);

        if (xmlDoc != null) {
            if ((xmlDoc.getElementsByTagName("ResultId").getLength()) > 0) {
                SqlDb db = SqlDb.getInstance(App.context);

                NodeList elements = xmlDoc.getElementsByTagName("PhoneNo");
                String phoneNo;
                String onNet;
                String rate;
                String dial;

                // This log line needs a ResultStr element; when item(0) is null, getTextContent
                // throws.
                Logging.logDebug("ContactManager.UpdateFromServer.Received", "Found: " + (elements.getLength()) + "  ResultStr: " + xmlDoc.getElementsByTagName("ResultStr").item(0).getTextContent());

                // Each PhoneNo must carry on_net, rate and dial attributes; a missing one makes
                // getNamedItem return null and the read throws. For a PhoneNo with on_net '1',
                // rate '0.10', dial 'X' and text '123', Update receives '123', '0.10', '1', 'X' in
                // that order, all as strings.
                for (int count = 0; count < elements.getLength(); count++) {
                    if (elements.item(count).getNodeType() == Node.ELEMENT_NODE) {
                        Node node = elements.item(count);
                        onNet = node.getAttributes().getNamedItem("on_net").getNodeValue();
                        rate = node.getAttributes().getNamedItem("rate").getNodeValue();
                        dial = node.getAttributes().getNamedItem("dial").getNodeValue();
                        phoneNo = node.getTextContent();

                        db.contactNumbers.Update(phoneNo, rate, onNet, dial);

                    }
                }
            } else {
                Logging.logInfo("ContactManager.UpdateFromServer.InvalidResult", response);
            }
        } else
            Logging.logInfo("ContactManager.UpdateFromServer.InvalidResponse", response);
    }
}
