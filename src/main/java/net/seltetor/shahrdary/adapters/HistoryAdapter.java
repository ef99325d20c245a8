/*
 * Shows past requests as read-only text, one row per HistoryModel. Each bound row fills five text
 * views. Status, send method and type appear behind fixed label prefixes, the creation date
 * appears as given, and the request id, behind a label, serves as the row title. Rows have no
 * click handling.
 */
package net.seltetor.shahrdary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.seltetor.shahrdary.R;
import net.seltetor.shahrdary.models.HistoryModel;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    private ArrayList<HistoryModel> historyModelList;
    private Context context;

    public HistoryAdapter(ArrayList<HistoryModel> historyModelList, Context context) {
        this.historyModelList = historyModelList;
        this.context = context;
    }


    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflation uses the context passed to the constructor rather than the parent's.
        // attachToRoot is false because RecyclerView attaches rows itself.
        return new HistoryViewHolder(LayoutInflater.from(context).inflate(R.layout.history_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
        HistoryModel temp = historyModelList.get(position);
        holder.status.setText("وضعیت: " + temp.getStatus());
        holder.send_method.setText("روش درخواست: " + temp.getSend_method());
        holder.type.setText("نوع: " + temp.getType());
        holder.date.setText(temp.getCreate_date());
        // The title shows the request id behind a label, not a name.
        holder.title.setText("شماره: " + temp.getId());
    }

    @Override
    public int getItemCount() {
        return historyModelList.size();
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView status, send_method, type, date, title;

        HistoryViewHolder(View itemView) {
            super(itemView);

            status = itemView.findViewById(R.id.history_status);
            send_method = itemView.findViewById(R.id.history_send_method);
            type = itemView.findViewById(R.id.history_type);
            date = itemView.findViewById(R.id.history_date);
            title = itemView.findViewById(R.id.history_title);
        }
    }

}
