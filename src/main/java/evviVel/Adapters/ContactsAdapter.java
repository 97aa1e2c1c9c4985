/*
 * Binds a contacts cursor to rows that show a name and a circular photo. The constructor takes the
 * row layout, plus the view ids from the first two entries of to: name first, then photo. newView
 * inflates a row, caches its views in a ViewHolder tag and looks up the column indexes. bindView
 * fills the row from the cursor's current position.
 */
package evviVel.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import evviVel.Extensions.CircleImageView;

public class ContactsAdapter extends SimpleCursorAdapter {
    private int rowResource;
    private int id_contact_photo;
    private int id_contact_name;

    private int col_idx_id;             // _id
    private int col_idx_name;           // Full Name
    private int col_idx_photo_uri;      // Photo URI

    private LayoutInflater inflater;

    public ContactsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags){
        super(context, layout, c, from, to, flags);
        this.rowResource = layout;
        // to must hold at least two ids, in the order name, photo; from is only passed to the
        // superclass.
        this.id_contact_name = to[0];
        this.id_contact_photo = to[1];
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View view = inflater.inflate(rowResource, null);
        ViewHolder holder = new ViewHolder();

        holder.contact_name = (TextView)view.findViewById(id_contact_name);
        holder.imgContact = (CircleImageView) view.findViewById(id_contact_photo);

        view.setTag(holder);

        // Column indexes are cached in fields that bindView reads. CursorAdapter calls newView
        // before bindView for a fresh row, so they are set before first use; getColumnIndex gives
        // -1 for an absent column.
        col_idx_id = cursor.getColumnIndex(ContactsContract.Contacts._ID);
        col_idx_name = cursor.getColumnIndex(DISPLAY_NAME);
        col_idx_photo_uri = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Fill out data fields
        ViewHolder holder = (ViewHolder) view.getTag();

        // Setting contact name
        holder.contact_name.setText(cursor.getString(col_idx_name));

        // With no photo URI, the image is cleared and the contact name becomes the
        // CircleImageView's alternate text. Clearing matters because a recycled row may still show
        // another contact's photo.
        if (cursor.getString(col_idx_photo_uri)!=null && !cursor.getString(col_idx_photo_uri).isEmpty()) {
            holder.imgContact.setImageURI(Uri.parse(cursor.getString(col_idx_photo_uri)));
        }
        else {
            holder.imgContact.setImageDrawable(null);
            holder.imgContact.setAlternateText(cursor.getString(col_idx_name));

        }


    }

    private class ViewHolder {
        public TextView contact_name;
        public CircleImageView imgContact;
    }

    /**
     * DISPLAY_NAME_PRIMARY is available from API 11; older versions fall back to DISPLAY_NAME.
     */
    private static final String DISPLAY_NAME = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME;

}
