/*
 * Draws each Prayer as a list row with its name, its time, a green highlight when it is the saved
 * current prayer and an icon for its chosen adhan style. The row state is read from Utilities
 * settings on every getView call. So after a setting changes, calling notifyDataSetChanged redraws
 * the rows with the new values, which PrayerTimeActivity does once an adhan style is picked.
 */
package com.dravitor.prayertime;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class PrayerListAdapter extends ArrayAdapter<Prayer> {

	/**
	 * Layout resource id that is inflated into each new row.
	 */
	int resource;

	public PrayerListAdapter(Context _context, int _resource, ArrayList<Prayer> _items) {
		super(_context, _resource, _items);
		resource = _resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Typeface font;
		RelativeLayout prayerRow;
		
		// A recycled row is reused as it is, while a new row inflates the layout into a fresh
		// RelativeLayout. Every colour, typeface and icon below is set on both branches, because a
		// recycled row still carries the look of its previous item.
		if (convertView == null) {
			prayerRow = new RelativeLayout(getContext());
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(resource, prayerRow, true);
		} else {
			prayerRow = (RelativeLayout) convertView;
		}
		
		// Appending "" turns a null name into the text "null", so the equalsIgnoreCase calls below
		// never run on null.
		String prayerName = getItem(position).getPrayer() + "";

		TextView prayer = (TextView) prayerRow.findViewById(R.id.prayerTV);
		prayer.setText(prayerName);
		TextView time = (TextView) prayerRow.findViewById(R.id.prayertimeTV);
		time.setText(getItem(position).getPrayertime());

		// Colors
		String currentPrayer = Utilities.getCurrentPrayer(getContext());
		// The match ignores case, so a saved "isha" still makes the Isha row green and bold.
		if(currentPrayer.equalsIgnoreCase(getItem(position).getPrayer()))
		{
			ImageView currentStatus = (ImageView) prayerRow.findViewById(R.id.currentIV);
			currentStatus.setBackgroundColor(Color.GREEN);
			prayer.setTextColor(Color.GREEN); 
			font =Typeface.DEFAULT_BOLD;
			prayer.setTypeface(font);
			time.setTextColor(Color.GREEN);
			time.setTypeface(font);
		}
		else
		{
			ImageView currentStatus = (ImageView) prayerRow.findViewById(R.id.currentIV);
			currentStatus.setBackgroundColor(Color.BLACK);
			prayer.setTextColor(Color.WHITE);
			font =Typeface.DEFAULT;	
			prayer.setTypeface(font);
			time.setTextColor(Color.WHITE);
			time.setTypeface(font);
			
		}
		
		// The setting key is "adhan" plus the prayer name, for example "adhanAsr", the same key
		// the activity's style dialog writes.
		String adhanStyle = Utilities.getSettings(getContext(),"adhan"+getItem(position).getPrayer());
		ImageView adhanIV = (ImageView) prayerRow.findViewById(R.id.adhanIV);
		
		if("adhan".equalsIgnoreCase(adhanStyle))
		{
			adhanIV.setBackgroundResource(android.R.drawable.ic_lock_silent_mode_off);
		}
		else if("vibrate".equalsIgnoreCase(adhanStyle))
		{
			adhanIV.setBackgroundResource(R.drawable.vibrate1);
		}
		else if("beep".equalsIgnoreCase(adhanStyle))
		{
			adhanIV.setBackgroundResource(R.drawable.beep);
		}
		else if("silent".equalsIgnoreCase(adhanStyle))
		{
			adhanIV.setBackgroundResource(android.R.drawable.ic_lock_silent_mode);
		}
		else {
			// Default - ADHAN
			adhanIV.setBackgroundResource(android.R.drawable.ic_lock_silent_mode_off);
		}
		
		// This check runs last so its grey text overrides the current-prayer colours, and the
		// black background replaces whatever style icon was set above.
		if(prayerName.equalsIgnoreCase("Sunrise") || prayerName.equalsIgnoreCase("Sunset"))
		{			
			prayer.setTextColor(Color.GRAY);
			time.setTextColor(Color.GRAY);
			adhanIV.setBackgroundColor(Color.BLACK);
		}
		
		return prayerRow;
	}
}
