/*
 * Binds request-type entries to a grid of tappable tiles, each showing a remote image and a title.
 * Glide loads the image from a server path built from the entry's image field, and falls back to
 * the app logo when that field is null or empty. A tap reports the entry's id to a
 * SendProblemInterFace. The isFromMain flag, fixed at construction, decides which of its two
 * callbacks receives the id.
 */
package net.seltetor.shahrdary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import net.seltetor.shahrdary.Interfaces.SendProblemInterFace;
import net.seltetor.shahrdary.R;
import net.seltetor.shahrdary.models.RequestTypeModel;

public class CatsAdapter extends RecyclerView.Adapter<CatsAdapter.CatsAdapterVH> {

    private Context context;
    private SendProblemInterFace mListener;
    private ArrayList<RequestTypeModel> mList;
    /**
     * When true, taps go to onCatSelected; when false, they go to onCatDonedSelected.
     * ChooseCatDialog passes true and ChooseCatForDonedDialog passes false.
     */
    private Boolean isFromMain;

    public CatsAdapter(Context context, ArrayList<RequestTypeModel> list, SendProblemInterFace mListener, Boolean isFromMain) {
        this.context = context;
        this.mListener = mListener;
        // The list is held by reference, so later changes to it show only after the adapter is
        // notified.
        mList = list;
        this.isFromMain = isFromMain;
    }

    @NonNull
    @Override
    public CatsAdapterVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cats_adapter_layout, parent, false);
        return new CatsAdapterVH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CatsAdapterVH holder, final int position) {

        // Null and empty image names both take the fallback branch; equalsIgnoreCase("") here is
        // only an emptiness test.
        if (mList.get(position).getImage() != null && !mList.get(position).getImage().equalsIgnoreCase("")) {
            // The stored image value is a relative path appended to a fixed server base; the
            // placeholder logo shows until the load finishes.
            String url = "http://server.example/" + mList.get(position).getImage();
            Glide.with(context)
                    .load(url)
                    .apply(new RequestOptions().placeholder(R.drawable.logo_shahrdary))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.image);
        } else {
            // Clearing first cancels any load still pending for this recycled holder, which could
            // otherwise finish later and replace the logo.
            Glide.with(context).clear(holder.image);
            holder.image.setImageResource(R.drawable.logo_shahrdary);
        }

        holder.text.setText(mList.get(position).getTitle());

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFromMain) {
                    // The id sent is that of the entry at the position this holder was bound to.
                    mListener.onCatSelected(mList.get(position).getId());
                } else {
                    mListener.onCatDonedSelected(mList.get(position).getId());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    class CatsAdapterVH extends RecyclerView.ViewHolder {
        private LinearLayout root;
        private ImageView image;
        private TextView text;

        public CatsAdapterVH(View v) {
            super(v);

            root = v.findViewById(R.id.cats_adapter_item);
            image = v.findViewById(R.id.cats_adapter_item_image);
            text = v.findViewById(R.id.cats_adapter_item_button);

        }
    }
}
