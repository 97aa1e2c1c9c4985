/*
 * Spinner adapter offering three fixed call types: local access, VoIP and callback. Each has a
 * localized title from Lang, a UserPref call-type id and an icon. Positions are list indexes, and
 * findItemPositionById maps a stored call-type id back to a position so the spinner can be
 * preselected.
 */
package evviVel.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.pelvoria.R;

import java.util.ArrayList;

import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;

public class CallTypeSpinnerAdapter extends BaseAdapter {
    private ArrayList<CallTypeItem> CallTypes;   // all distinct call types
    private LayoutInflater mInflater;
    /**
     * imgIcon and txtTitle are scratch fields, overwritten on every getView and getDropDownView
     * call; they carry no state between rows.
     */
    private ImageView imgIcon;
    private TextView txtTitle;

    public class CallTypeItem {
        int Icon;
        String Title;
        int CallTypeId;

        public CallTypeItem(String title, int typeId, int icon)
        {
            Icon = icon;
            Title = title;
            CallTypeId = typeId;
        }

        public String getTitle() {
            return Title;
        }

        public int getTypeId() {
            return CallTypeId;
        }
    }

    public CallTypeSpinnerAdapter(Context context) {
        mInflater = LayoutInflater.from(context);

        CallTypes = new ArrayList<>();
        // Insertion order fixes the positions: 0 is local access, 1 is VoIP and 2 is callback.
        CallTypes.add(new CallTypeItem(Lang.GEN_CALL_LOCAL, UserPref.CALL_TYPE_LOCALACCESS, R.drawable.ic_call_type_local_access_24));
        CallTypes.add(new CallTypeItem(Lang.GEN_CALL_VOIP, UserPref.CALL_TYPE_VOIP, R.drawable.ic_call_type_internet_24));
        CallTypes.add(new CallTypeItem(Lang.GEN_CALL_CALLBACK, UserPref.CALL_TYPE_CALLBACK, R.drawable.ic_call_type_call_back_24));
    }

    @Override
    public int getCount() {
        return CallTypes.size();
    }

    @Override
    public long getItemId(int i) {
        // An item's id is its position.
        return i;
    }

    @Override
    public Object getItem(int i)    {
        return CallTypes.get(i);
    }

    /**
     * Returns the first matching index, for example 2 for CALL_TYPE_CALLBACK. An unknown id yields
     * 0, the same position as local access.
     */
    public int findItemPositionById(int typeId) {
        for (int i=0; i< CallTypes.size(); i++){
            if (CallTypes.get(i).getTypeId()==typeId)
                return i;
        }
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled view is reused as is; only a null view causes the closed-spinner layout to be
        // inflated.
        if (view == null) {
            view = mInflater.inflate(R.layout.activity_home_call_type_spinner, null);
        }
        imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
        txtTitle = (TextView) view.findViewById(R.id.txtTitle);

        imgIcon.setImageResource(CallTypes.get(i).Icon);
        txtTitle.setText(CallTypes.get(i).Title);

        return view;
     }

    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        // Drop-down rows use a separate list-item layout, which must contain the same imgIcon and
        // txtTitle ids.
        if (view == null) {
            view = mInflater.inflate(R.layout.activity_home_call_type_list_item, null);
        }
        imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
        txtTitle = (TextView) view.findViewById(R.id.txtTitle);

        imgIcon.setImageResource(CallTypes.get(i).Icon);
        txtTitle.setText(CallTypes.get(i).Title);

        return view;
    }
}
