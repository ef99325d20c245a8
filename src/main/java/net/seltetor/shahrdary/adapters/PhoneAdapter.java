/*
 * Lists phone contacts, each with a title, the number and a call button. Tapping the button opens
 * the system dialer with the number filled in through an ACTION_DIAL intent, so the user still
 * confirms the call. The list and context are held from the constructor and read at bind and click
 * time.
 */
package net.seltetor.shahrdary.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.seltetor.shahrdary.R;
import net.seltetor.shahrdary.models.Phones;

public class PhoneAdapter extends RecyclerView.Adapter<PhoneAdapter.PhoneViewHolder> {

    private ArrayList<Phones> phones;
    private Context context;

    public PhoneAdapter(ArrayList<Phones> phones, Context context) {
        this.phones = phones;
        this.context = context;
    }

    @NonNull
    @Override
    public PhoneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PhoneViewHolder(LayoutInflater.from(context).inflate(R.layout.phone_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PhoneViewHolder holder, int position) {
        // temp is final so the click listener can capture this row's entry; the number dialled is
        // the one bound here.
        final Phones temp = phones.get(position);
        holder.phone_title.setText(temp.getTitle());
        holder.phone_number_txt.setText(temp.getPhoneNumber());
        holder.phone_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_DIAL only pre-fills the dialer and places no call, so no call permission
                // is needed.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                // The stored number is appended to the tel: scheme as it is, without reformatting.
                callIntent.setData(Uri.parse("tel:" + temp.getPhoneNumber()));
                context.startActivity(callIntent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return phones.size();
    }

    public class PhoneViewHolder extends RecyclerView.ViewHolder {
        ImageView phone_btn;
        TextView phone_title, phone_number_txt;

        public PhoneViewHolder(View itemView) {
            super(itemView);

            phone_btn = itemView.findViewById(R.id.phone_btn);
            phone_title = itemView.findViewById(R.id.phone_title);
            phone_number_txt = itemView.findViewById(R.id.phone_number_txt);

        }
    }
}
