/*
 * Backs a ListView with the caller's own list of time zone ID strings and edits that same list in
 * place. Each row shows a readable zone label and a flag drawable. The row's delete button removes
 * the entry, and its edit button opens settingsTimezone with the stored zone. onDrop moves an
 * entry to a new position. Buttons carry their row position as a tag that onClick reads back. Each
 * change calls notifyDataSetChanged, so rows are rebuilt and tags are refreshed.
 */
package com.renroZo.worldClockWidgetTrial;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroZo.dragNdrop.DropListener;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class jamCustomListAdapter extends BaseAdapter implements View.OnClickListener, DropListener {
    // Declare Variables
    private Context context;
    private ArrayList<String> listJamCustomList;

    public jamCustomListAdapter(Context context, ArrayList<String> listJamCustomList) {
        this.context = context;
        this.listJamCustomList = listJamCustomList;
    }

    @Override
    public int getCount() {
        return listJamCustomList.size();
    }

    @Override
    public Object getItem(int position) {
        return listJamCustomList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes whenever it is moved or an
        // earlier item is removed.
        return position;
    }

    public static String timezone2flag(String sTimeZone, Resources oResources, String sTargetPackage) {
    	// Zone characters are turned into a legal resource name, so "Europe/Paris" is looked up as
    	// the string resource "Europe_Paris".
    	String sFlagname = sTimeZone.replace("/", "_").replace("-", "_").replace("+", "_");
    	String sFlag = "flag_unknown";
		try {
			// getIdentifier returns 0 when no such string exists, and the description then stays
			// "unknown", giving "flag_unknown".
			int id = oResources.getIdentifier(sTargetPackage + ":string/" + sFlagname, null, null);
			String sDescription = "unknown";
			if (id != 0)
				sDescription = (String) oResources.getText(id); 									
			// For example, a text "New York (US)" becomes "new_york_us" after this and
			// lowercasing, giving "flag_new_york_us".
			sDescription = sDescription.replace(" ", "_").replace(".", "").replace("'", "").replace("(", "").replace(")", "");
			sDescription =sDescription.toLowerCase(Locale.ENGLISH);
			sFlag = "flag_" + sDescription;
		} catch(Exception e) {
			
		}
		// Any exception while resolving leaves the initial "flag_unknown".
		return sFlag;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Declare Variables
        String zone;
        View row;

        zone = listJamCustomList.get(position);
        // A recycled row is reused as is, so every field set below must be reassigned on each
        // call.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.listrow, null);
        } else {
	        row = convertView;
        }
       
        TextView oTimezoneLabel = (TextView) row.findViewById(R.id.timezone);
        
		Resources oResources = row.getResources();
       
        // The CURRENT marker is replaced by the device's default zone id. The flag lookup below
        // therefore uses the real zone.
        if (zone.equals(Settings.CURRENT)) {
        	zone = TimeZone.getDefault().getID();
        	if (zone.contains("/")) {
                // A split limit of 2 keeps deeper paths together: "America/Argentina/Buenos_Aires"
                // gives the label "Argentina/Buenos Aires".
                String[] timezone_parts = zone.replace("_", " ").split("/", 2);
            	oTimezoneLabel.setText(oResources.getString(R.string.tabbed_settings__text_current_location) + " [" + timezone_parts[1] + "]");
            } else {
            	oTimezoneLabel.setText(oResources.getString(R.string.tabbed_settings__text_current_location) + " [" + zone.replace("_", " ")+ "]");
            }
        } else if (zone.contains("/")) {
                String[] timezone_parts = zone.replace("_", " ").split("/", 2);
            oTimezoneLabel.setText(timezone_parts[1]);
        } else {
            oTimezoneLabel.setText(zone.replace("_", " "));
        }
        
        ImageView oFlagIcon = (ImageView) row.findViewById(R.id.flagicon);        
        try {
    		// The flag drawable name comes from timezone2flag. A missing drawable (id 0) or any
    		// exception shows flag_unknown instead.
    		int id = oResources.getIdentifier(context.getPackageName() + ":drawable/" + timezone2flag(zone, oResources, context.getPackageName()), null, null);
    		if (id != 0)
    			oFlagIcon.setImageResource(id);
    		else
    			oFlagIcon.setImageResource(R.drawable.flag_unknown);    		
        } catch (Exception e) {
			oFlagIcon.setImageResource(R.drawable.flag_unknown);
        }
        // Delete Button
        ImageView deleteButton = (ImageView) row.findViewById(R.id.btnDelete);
        // Capture button clicks on ListView layout
        deleteButton.setOnClickListener(this);
        // Pass int position to onClick
        deleteButton.setTag(position);

        // Edit Button
        ImageView editButton = (ImageView) row.findViewById(R.id.btnEdit);
        // Capture button clicks on ListView layout
        editButton.setOnClickListener(this);
        // Pass int position to onClick
        editButton.setTag(position);

        return row;
    }

    @Override
    public void onClick(View v) {
        int position;

        // The tag is the position stored in getView.
        position = (Integer) v.getTag();
        switch (v.getId()) {
            case (R.id.btnEdit):
                String timezone = listJamCustomList.get(position);
                Intent intent = new Intent(context, settingsTimezone.class);
                // A fixed value of 66 is sent as the widget id rather than the id of a placed
                // widget.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 66);
                intent.putExtra("timezone", timezone);
                intent.putExtra("packageName", context.getPackageName());
                context.startActivity(intent);
                break;
            case (R.id.btnDelete):
                // Later items shift up one place, so their button tags are stale until
                // notifyDataSetChanged re-runs getView.
                listJamCustomList.remove(position);
                notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onDrop(int startPos, int endPos) {
        // endPos is applied to the list after removal: moving 0 to 2 in [A,B,C,D] gives [B,C,A,D].
        // Positions outside the list throw IndexOutOfBoundsException.
        String item = listJamCustomList.get(startPos);
        listJamCustomList.remove(startPos);
        listJamCustomList.add(endPos, item);
        notifyDataSetChanged();
    }
}
