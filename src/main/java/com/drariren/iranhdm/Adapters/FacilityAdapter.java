/*
 * Lists Facility entries as cards with an image and a name, and opens FacilityView for the tapped
 * card. If the item's feId is already cached, the image comes from the local ImageCaching file.
 * Otherwise Picasso loads a thumbnail URL built from Variables.serverAddress plus the item's pic
 * path, and the same URL is passed to ImageCaching to store under that feId, so later binds read
 * the cached file.
 */
package com.drariren.iranhdm.Adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drariren.iranhdm.Classes.Facility;
import com.drariren.iranhdm.FacilityView;
import com.drariren.iranhdm.R;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ImageCaching;
import com.drariren.iranhdm.Tools.ShowLog;
import com.drariren.iranhdm.Tools.Variables;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Class: FacilityAdapter
 * <br></br>
 * Description: کلاس آداپتور مورد استفاده جهت نمایش تسهیلات
 * <br></br>
 */
public class FacilityAdapter extends RecyclerView.Adapter<FacilityAdapter.MyViewHolder> {

    /*******   Arrays   *******/

    private ArrayList<Facility> contents;

    /*******   Objects   *******/

    private Context context;

    public FacilityAdapter(Context context, ArrayList<Facility> contents) {
        this.context = context;
        this.contents = contents;
    }

    @NonNull
    @Override
    public FacilityAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated against the parent with attachToRoot false, so the layout's own root parameters
        // apply while the holder is still added by RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.item_facility, viewGroup, false);
        ChangeFont.setFont(context, view, "sans.ttf");
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FacilityAdapter.MyViewHolder holder, int position) {
        try {
            // A feId of "0" means no image: def_back is shown and nothing is cached.
            if (!contents.get(position).feId.equals("0")) {
                if (ImageCaching.isCached(contents.get(position).feId)) {
                    Picasso.with(context).load(ImageCaching.getImageFile(contents.get(position).feId))
                            .placeholder(R.drawable.def_back).into(holder.pic);
                } else {
                    // The thumbnail is shown from the server right away, and cacheImage is given
                    // the same getThumb arguments, so the stored file matches what was displayed.
                    Picasso.with(context).
                            load(ImageCaching.getThumb(Variables.serverAddress + contents.get(position).pic, 2))
                            .placeholder(R.drawable.def_back).into(holder.pic);
                    ImageCaching imageCaching = new ImageCaching();
                    imageCaching.cacheImage(ImageCaching.getThumb(Variables.serverAddress + contents.get(position).pic, 2),
                            contents.get(position).feId);
                }
            } else {
                Picasso.with(context).load(R.drawable.def_back).into(holder.pic);
            }
            holder.title.setText(contents.get(position).name);

            // The lambda reads contents at tap time with the bound position, so it sends the
            // current entry at that index as the "id" and "name" extras.
            holder.cardView.setOnClickListener(view -> {
                Intent intent = new Intent(context, FacilityView.class);
                intent.putExtra("id", contents.get(position).id);
                intent.putExtra("name", contents.get(position).name);
                context.startActivity(intent);
            });
        } catch (Exception e) {
            // Binding errors are logged only, so a failing row stays partly filled rather than
            // crashing the list.
            ShowLog.show("Error ---> ", e.toString());
        }
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        /*******   Objects   *******/
        CardView cardView;
        ImageView pic;
        TextView title;

        /**
         * A missing view id leaves its field null; the bind step then fails into its catch for
         * that row.
         */
        MyViewHolder(View itemView) {
            super(itemView);
            try {
                cardView = itemView.findViewById(R.id.cardView);
                pic = itemView.findViewById(R.id.image);
                title = itemView.findViewById(R.id.title);
            } catch (Exception e) {
                ShowLog.show("error ---> ", e.toString());
            }
        }
    }
}
