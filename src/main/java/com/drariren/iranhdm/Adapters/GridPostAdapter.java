/*
 * Shows Post entries in a grid of cards with a thumbnail, title and date, and opens the video
 * player or the picture viewer for the tapped post depending on its type. The three constructors
 * choose an extra user-info block. With userInfo true it shows the author's avatar, name and a
 * colored status view. With myPage 1 it shows the status view and puts a status text in the name
 * field. With neither, the block keeps the visibility the layout gives it. Post images and avatars
 * share one path: a cached file by id, or else a server thumbnail that is also queued for caching.
 * Each bind then resizes the image to two thirds of its width in height.
 */
package com.drariren.iranhdm.Adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drariren.iranhdm.Classes.Post;
import com.drariren.iranhdm.PostPicViewActivity;
import com.drariren.iranhdm.PostVideoPlayerActivity;
import com.drariren.iranhdm.R;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ImageCaching;
import com.drariren.iranhdm.Tools.ShowLog;
import com.drariren.iranhdm.Tools.Variables;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Class: GridPostAdapter
 * <br></br>
 * Description: کلاس خولی مورد استفاده جهت نمایش پست ها
 * <br></br>
 */
public class GridPostAdapter extends RecyclerView.Adapter<GridPostAdapter.MyViewHolder> {

    /*******   Arrays   *******/
    private ArrayList<Post> contents;

    /*******   Variables   *******/
    private boolean userInfo = false;

    /*******   Variables   *******/
    private int myPage = 0;

    /*******   Objects   *******/
    private Context context;

    /**
     * Plain grid: userInfo false and myPage 0, so neither user-info branch runs.
     */
    public GridPostAdapter(Context context, ArrayList<Post> contents) {
        this.context = context;
        this.contents = contents;
    }

    /**
     * Only myPage 1 turns on the status-label mode; any other value behaves like the plain
     * constructor.
     */
    public GridPostAdapter(Context context, ArrayList<Post> contents, int myPage) {
        this.context = context;
        this.contents = contents;
        this.myPage = myPage;
    }

    /**
     * userInfo true shows the author avatar and name for each post, and takes precedence over any
     * myPage mode.
     */
    public GridPostAdapter(Context context, ArrayList<Post> contents, boolean userInfo) {
        this.context = context;
        this.contents = contents;
        this.userInfo = userInfo;
    }

    @Override
    public GridPostAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root's layout parameters from XML are not applied to
        // the item.
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_grid_post, null);
        ChangeFont.setFont(context, view, "sans.ttf");
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GridPostAdapter.MyViewHolder holder, int position) {
        try {
            // A feId of "0" means the post has no image and def_back is shown. Otherwise a cached
            // file is preferred, and only on a miss is the server thumbnail loaded and passed to
            // cacheImage under feId.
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
                Picasso.with(context).load(R.drawable.def_back).into(holder.pic);
            }
            // Posted to the view so it runs after measurement; a freshly inflated view still
            // reports a measured width of 0. Height is width times 0.667, truncated: 300 px wide
            // gives (int) 200.1 = 200 px. The new RelativeLayout params replace any margins or
            // rules the image had in XML.
            holder.pic.post(new Runnable() {
                @Override
                public void run() {
                    holder.pic.setLayoutParams(new RelativeLayout.LayoutParams(holder.pic.
                            getMeasuredWidth(), (int) (holder.pic.getMeasuredWidth() * 0.667)));
                }
            });

            // title and date are shown as given, with no formatting here.
            holder.title.setText(contents.get(position).title);
            holder.date.setText(contents.get(position).date);
            // Type "VIDEO" shows the play icon and opens PostVideoPlayerActivity; the id goes out
            // as a String extra through id + "".
            if (contents.get(position).type.equals("VIDEO")) {
                holder.playIcon.setVisibility(View.VISIBLE);
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, PostVideoPlayerActivity.class);
                        intent.putExtra("id", contents.get(position).id + "");
                        context.startActivity(intent);
                    }
                });
            } else if (contents.get(position).type.equals("PIC")) {
                holder.playIcon.setVisibility(View.GONE);
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, PostPicViewActivity.class);
                        intent.putExtra("id", contents.get(position).id + "");
                        context.startActivity(intent);
                    }
                });
            } else {
                holder.playIcon.setVisibility(View.GONE);
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, PostPicViewActivity.class);
                        intent.putExtra("id", contents.get(position).id + "");
                        context.startActivity(intent);
                    }
                });
            }
            // The userInfo check comes first, so a post is never styled by both branches.
            if (userInfo) {
                holder.userInfo.setVisibility(View.VISIBLE);
                // An avFeId of "0" means no avatar and ic_boy is set directly; otherwise the
                // avatar follows the same cache-or-download path as the post image, with ic_boy as
                // placeholder.
                if (!contents.get(position).avFeId.equals("0")) {
                    if (ImageCaching.isCached(contents.get(position).avFeId)) {
                        Picasso.with(context).load(ImageCaching.getImageFile(contents.get(position).avFeId))
                                .placeholder(R.drawable.ic_boy).into(holder.avatar);
                    } else {
                        Picasso.with(context).
                                load(ImageCaching.getThumb(Variables.serverAddress + contents.get(position).avatar, 2))
                                .placeholder(R.drawable.ic_boy).into(holder.avatar);
                        ImageCaching imageCaching = new ImageCaching();
                        imageCaching.cacheImage(ImageCaching.getThumb(Variables.serverAddress + contents.get(position).avatar, 2),
                                contents.get(position).avFeId);
                    }
                } else {
                    holder.avatar.setImageResource(R.drawable.ic_boy);
                }
                holder.name.setText(contents.get(position).name);
                // The status view is shown only when statusDesc is non-empty. Status 0 is orange,
                // 1 green and 3 red; any other value leaves it visible with its layout background.
                if (!contents.get(position).statusDesc.equals("")) {
                    int status = contents.get(position).status;
                    holder.status.setVisibility(View.VISIBLE);
                    switch (status) {
                        case 0:
                            holder.status.setBackgroundColor(context.getResources().getColor(R.color.orange));
                            break;
                        case 1:
                            holder.status.setBackgroundColor(context.getResources().getColor(R.color.green));
                            break;
                        case 3:
                            holder.status.setBackgroundColor(context.getResources().getColor(R.color.red));
                            break;
                    }
                }
            } else if (myPage == 1) {
                holder.userInfo.setVisibility(View.VISIBLE);
                if (!contents.get(position).statusDesc.equals("")) {
                    int status = contents.get(position).status;
                    holder.status.setVisibility(View.VISIBLE);
                    switch (status) {
                        case 0:
                            holder.status.setBackgroundColor(context.getResources().getColor(R.color.orange));
                            holder.name.setText("در انتطار تایید");
                            holder.name.setTextColor(context.getResources().getColor(R.color.orange));
                            break;
                        case 1:
                            holder.status.setBackgroundColor(context.getResources().getColor(R.color.green));
                            holder.name.setText("تایید شده");
                            holder.name.setTextColor(context.getResources().getColor(R.color.green));
                            break;
                        case 3:
                            holder.status.setBackgroundColor(context.getResources().getColor(R.color.red));
                            holder.name.setText("حذف شده");
                            holder.name.setTextColor(context.getResources().getColor(R.color.red));
                            break;
                    }
                }
            }

        } catch (Exception e) {
            // An exception here, for example a null statusDesc or type, ends binding for this row
            // and is only logged.
            ShowLog.show("Error ---> ", e.toString());
        }
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    /**
     * Each position is its own view type, so a holder is reused only for the same position, and
     * visibility changes made for one post never leak into another.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        /*******   Objects   *******/
        CardView cardView;
        ImageView pic, playIcon;
        TextView title, date;
        LinearLayout userInfo;
        ImageView avatar;
        View status;
        TextView name;

        /**
         * Views missing from item_grid_post leave their fields null; the bind code then fails into
         * its catch when it reaches them.
         */
        public MyViewHolder(View itemView) {
            super(itemView);
            try {
                cardView = itemView.findViewById(R.id.cardView);
                pic = itemView.findViewById(R.id.image);
                playIcon = itemView.findViewById(R.id.playIcon);
                title = itemView.findViewById(R.id.title);
                date = itemView.findViewById(R.id.date);
                userInfo = itemView.findViewById(R.id.userInfo);
                avatar = itemView.findViewById(R.id.avatar);
                status = itemView.findViewById(R.id.status);
                name = itemView.findViewById(R.id.name);
            } catch (Exception e) {
                ShowLog.show("error ---> ", e.toString());
            }
        }
    }
}
