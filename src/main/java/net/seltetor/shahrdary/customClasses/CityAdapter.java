/*
 * Supplies CityModel entries to a spinner and draws each item as the city's name in a shared
 * spinner layout. getPosition(String) finds an entry by name, so a saved city name can be turned
 * back into a spinner selection.
 */
package net.seltetor.shahrdary.customClasses;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.seltetor.shahrdary.R;
import net.seltetor.shahrdary.models.CityModel;

public class CityAdapter extends ArrayAdapter<CityModel> {

    private ArrayList<CityModel> mList;
    private Context mContext;

    public CityAdapter(@NonNull Context context, int resource, ArrayList<CityModel> list) {
        super(context, resource, list);
        mContext = context;
        mList = list;

    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // The spinner's recycled view is reused; a new one is inflated only when none is offered.
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.spinner_layout, parent, false);

        TextView Name = convertView.findViewById(R.id.spinner_layout_txt);
        Name.setText(mList.get(position).getName());

        return convertView;
    }

    /**
     * Overloads rather than overrides ArrayAdapter's getPosition. Returns the index of the first
     * name that matches ignoring case, and 0, the first entry, when nothing matches or cityName is
     * null.
     */
    public int getPosition(String cityName){
        for (CityModel temp:mList) {
            if(temp.getName().equalsIgnoreCase(cityName)){
                return mList.indexOf(temp);
            }
        }
        return 0;
    }
}
