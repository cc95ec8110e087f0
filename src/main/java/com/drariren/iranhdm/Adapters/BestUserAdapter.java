/*
 * Shows BestUser entries as avatar-and-name items. Tapping an avatar opens ViewProfileActivity
 * with the user's id as the "id" extra, which that screen reads in onCreate. Avatars come from a
 * cached file under feId when one exists. Otherwise a server thumbnail is loaded with Picasso and
 * also passed to ImageCaching. An feId of "0" shows the ic_boy drawable. The adapter holds the
 * caller's list, so changes to it need a notify.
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

import com.drariren.iranhdm.Classes.BestUser;
import com.drariren.iranhdm.R;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ImageCaching;
import com.drariren.iranhdm.Tools.ShowLog;
import com.drariren.iranhdm.Tools.Variables;
import com.drariren.iranhdm.ViewProfileActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BestUserAdapter extends RecyclerView.Adapter<BestUserAdapter.MyViewHolder> {
    private ArrayList<BestUser> contents;
    private Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView avatar;

        public MyViewHolder(View itemView) {

            super(itemView);
            try {
                avatar = itemView.findViewById(R.id.avatar);
                name = itemView.findViewById(R.id.name);
            } catch (Exception error) {
                ShowLog.show("error ---> ", error.toString());
            }
        }
    }


    public BestUserAdapter(Context context, ArrayList<BestUser> contents) {
        this.context = context;
        this.contents = contents;

    }

    @Override
    public BestUserAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_best_user, null);

        ChangeFont.setFont(context, itemView, "sans.ttf");
        return new BestUserAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final BestUserAdapter.MyViewHolder holder, final int position) {
        try {
            // An feId of "0" means no uploaded avatar; the trailing else belongs to this outer
            // check and sets ic_boy, overwriting any picture a recycled holder still shows.
            if (!contents.get(position).feId.equals("0"))
                if (ImageCaching.isCached(contents.get(position).feId)) {
                    Picasso.with(context).load(ImageCaching.getImageFile(contents.get(position).feId))
                            .placeholder(R.drawable.def_back)
                            .into(holder.avatar);
                } else {
                    // The thumbnail URL is Variables.serverAddress followed by the user's relative
                    // avatar path, passed through getThumb with the same argument used by the
                    // other adapters.
                    Picasso.with(context).load(ImageCaching.getThumb(Variables.serverAddress + contents.get(position).avatar, 2))
                            .placeholder(R.drawable.def_back)
                            .into(holder.avatar);
                    // Caching the same URL under feId makes the next bind of this user load the
                    // stored file.
                    new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.serverAddress + contents.get(position).avatar, 2), contents.get(position).feId);
                }
            else holder.avatar.setImageResource(R.drawable.ic_boy);
            holder.name.setText(contents.get(position).name);
            // Only the avatar responds to taps, not the whole row; the user is read from the list
            // when tapped, using the bound position.
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ViewProfileActivity.class);
                    intent.putExtra("id", contents.get(position).id);
                    context.startActivity(intent);
                }
            });

        } catch (Exception error) {
            ShowLog.show("Error ---> ", error.toString());
        }

    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as the view type keeps a separate holder per position, so holders are
        // never shared between rows.
        return position;
    }

}
