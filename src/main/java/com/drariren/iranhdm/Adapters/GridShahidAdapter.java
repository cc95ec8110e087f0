/*
 * Shows Shahid entries as grid items with a photo, a name and two date texts, and opens
 * ShahidViewActivity when the photo is tapped. The photo follows the
 * cached-file-or-server-thumbnail path keyed by feId, with def_back as the placeholder while
 * loading and pic_shahid when feId is "0".
 */
package com.drariren.iranhdm.Adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drariren.iranhdm.Classes.Shahid;
import com.drariren.iranhdm.R;
import com.drariren.iranhdm.ShahidViewActivity;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ImageCaching;
import com.drariren.iranhdm.Tools.ShowLog;
import com.drariren.iranhdm.Tools.Variables;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Class: GridShahidAdapter
 * <br></br>
 * Description: کلاس خولی مورد استفاده جهت نمایش شهدا
 * <br></br>
 * */

public class GridShahidAdapter extends RecyclerView.Adapter<GridShahidAdapter.MyViewHolder> {

    /*******   Arrays   *******/
    private ArrayList<Shahid> contents;

    /*******   Objects   *******/
    private Context context;

    public GridShahidAdapter(Context context, ArrayList<Shahid> contents) {
        this.context = context;
        this.contents = contents;
    }

    @Override
    public GridShahidAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the item root's XML layout parameters are not applied.
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_shahid, null);
        ChangeFont.setFont(context, view, "sans.ttf");
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GridShahidAdapter.MyViewHolder holder, int position) {
        try {
            // A feId of "0" means no photo and pic_shahid is set directly, with no Picasso call.
            // Otherwise a cached file is shown, or else the server thumbnail is shown and stored
            // under feId for later binds.
            if (!contents.get(position).feId.equals("0")) {
                if (ImageCaching.isCached(contents.get(position).feId)) {
                    Picasso.with(context).load(ImageCaching.getImageFile(contents.get(position).feId))
                            .placeholder(R.drawable.def_back).into(holder.pic);
                } else {
                    Picasso.with(context).
                            load(ImageCaching.getThumb(Variables.serverAddress + contents.get(position).pic, 2))
                            .placeholder(R.drawable.def_back).into(holder.pic);
                    ImageCaching imageCaching = new ImageCaching();
                    imageCaching.cacheImage(ImageCaching.getThumb(Variables.serverAddress + contents.get(position).pic, 2),
                            contents.get(position).feId);
                }
            } else {
                holder.pic.setImageResource(R.drawable.pic_shahid);
            }
            // name, date1 and date2 are copied as given; no date formatting happens here.
            holder.name.setText(contents.get(position).name);
            holder.date1.setText(contents.get(position).date1);
            holder.date2.setText(contents.get(position).date2);

            // Only the photo is clickable. The listener reads the list at tap time with the bound
            // position and sends that item's id as the "id" extra.
            holder.pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ShahidViewActivity.class);
                    intent.putExtra("id", contents.get(position).id);
                    context.startActivity(intent);
                }
            });
        } catch (Exception e) {
            // A failure in any step above is logged only, leaving the row partly bound.
            ShowLog.show("Error ---> ", e.toString());
        }
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    /**
     * Returning the position gives each row its own view type, so holders are not shared between
     * positions.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


    class MyViewHolder extends RecyclerView.ViewHolder {
        /*******   Variables   *******/
        ImageView pic;
        TextView name, date1, date2;

        /**
         * Views missing from item_shahid leave their fields null, and binding then fails into its
         * catch.
         */
        public MyViewHolder(View itemView) {
            super(itemView);
            try {
                pic = itemView.findViewById(R.id.pic);
                name = itemView.findViewById(R.id.name);
                date1 = itemView.findViewById(R.id.date1);
                date2 = itemView.findViewById(R.id.date2);
            } catch (Exception e) {
                ShowLog.show("error ---> ", e.toString());
            }
        }
    }
}
