/*
 * Follows the same pattern as CityAdapter for ProvinceModel entries. Each spinner item shows the
 * province name in the shared spinner layout, and getPosition(String) maps a stored province name
 * back to its index for preselection.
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
import net.seltetor.shahrdary.models.ProvinceModel;

public class ProvinceAdapter extends ArrayAdapter<ProvinceModel> {

    private ArrayList<ProvinceModel> mList;
    private Context mContext;

    public ProvinceAdapter(@NonNull Context context, int resource, ArrayList<ProvinceModel> list) {
        super(context, resource, list);
        mContext = context;
        mList = list;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // convertView is inflated only when there is none to reuse.
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.spinner_layout, parent, false);

        TextView Name = convertView.findViewById(R.id.spinner_layout_txt);
        Name.setText(mList.get(position).getName());

        return convertView;
    }

    @Nullable
    @Override
    public ProvinceModel getItem(int position) {
        // Delegates to ArrayAdapter unchanged, so it returns the entry at that index of the list
        // passed to the constructor.
        return super.getItem(position);
    }

    /**
     * Matching ignores case and stops at the first hit, so duplicate names resolve to the
     * earliest. No match, including a null name, yields 0 and selects the first province.
     */
    public int getPosition(String provinceName) {
        for (ProvinceModel temp : mList) {
            if (temp.getName().equalsIgnoreCase(provinceName)) {
                return mList.indexOf(temp);
            }
        }
        return 0;
    }

}
