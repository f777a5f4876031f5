/*
 * Binds CountryData items to rows showing a flag, the country code and the name. A row is inflated
 * only when the list has none to recycle, and the holder in its tag then spares later findViewById
 * calls. The flag is looked up by drawable name from getFlagImageName each time a row is bound.
 */
package com.obtatec.obtatec.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtatec.obtatec.R;

import java.util.List;

// Adapter for country list. Each item contains flag image, country code and the country name.
public class ChangeCountryAdapter extends ArrayAdapter<CountryData> {

	/**
	 * Must be an Activity, because getView casts it to get the layout inflater.
	 */
	Context context; 
	int layoutResourceId;    
	/**
	 * The same list handed to ArrayAdapter; getView reads rows from it by position.
	 */
	public List<CountryData> data = null;
	
	// initialize the adapter
	public ChangeCountryAdapter(Context context, int layoutResourceId, List<CountryData> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	// returns a custom view of country list item
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		CountryHolder holder;
        
        if(row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
           
            holder = new CountryHolder();
            holder.imgFlag = (ImageView) row.findViewById(R.id.imgFlag);
            holder.txtCountryCode = (TextView) row.findViewById(R.id.txtCountryCode);
            holder.txtCountryName = (TextView) row.findViewById(R.id.txtCountryName);
           
            row.setTag(holder);
        }
        else {
            holder = (CountryHolder) row.getTag();
        }
        
        CountryData country = data.get(position);
        holder.txtCountryCode.setText(country.countryCode);
        holder.txtCountryName.setText(country.countryName);
        
        // getIdentifier turns a name such as flag_gb, for code "GB", into a drawable id and
        // returns 0 when no drawable has that name.
        holder.imgFlag.setImageResource(context.getResources().getIdentifier(
        		country.getFlagImageName(), "drawable", context.getPackageName()));
       
        return row;
	}
	
	// fields for the item view
    static class CountryHolder {
        ImageView imgFlag;
        TextView txtCountryCode;
        TextView txtCountryName;
    }
	
}
