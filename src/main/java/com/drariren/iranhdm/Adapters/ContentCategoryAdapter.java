/*
 * Shows a horizontal row of category labels, each bound from a ContentCategory and styled by its
 * selected flag, and reports taps back to the host screen through the selectCategory interface.
 * The host is either a Fragment (MODE 0) or an Activity (MODE 1). The constructor that is called
 * decides which host field is set, and onCreateViewHolder and onBindViewHolder read MODE to pick
 * that host for fonts, resources and the click callback. The list is kept as the same object that
 * was passed in, so edits to its items show once the adapter is notified.
 */
package com.drariren.iranhdm.Adapters;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drariren.iranhdm.Classes.ContentCategory;
import com.drariren.iranhdm.Interfaces.selectCategory;
import com.drariren.iranhdm.R;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ShowLog;

import java.util.ArrayList;

/**
 * Class: ContentCategoryAdapter
 * <br></br>
 * Description: کلاس خولی مورد استفاده جهت نمایش دسته بندی محتوای جاری
 * <br></br>
 */
public class ContentCategoryAdapter extends RecyclerView.Adapter<ContentCategoryAdapter.MyViewHolder> {

    /*******   Arrays   *******/
    private ArrayList<ContentCategory> contents;

    /*******   Variables   *******/
    private int type = 0;
    /**
     * 0 means the Fragment in context is the host, 1 means the Activity in activity is; only the
     * field that matches MODE is set, the other stays null.
     */
    private int MODE = 0;
    public static int VIDEO_TYPE;
    /*******   Object   *******/
    private Fragment context;
    private Activity activity;

    /**
     * Fragment host with the default style (type 0). The fragment itself must implement
     * selectCategory, because taps cast it to that interface.
     */
    public ContentCategoryAdapter(Fragment context, ArrayList<ContentCategory> contents) {
        this.context = context;
        this.MODE = 0;
        this.contents = contents;
    }

    /**
     * Activity host; type stays 0, so selected items get white text on the _p background. The
     * activity must implement selectCategory.
     */
    public ContentCategoryAdapter(Activity activity, ArrayList<ContentCategory> contents) {
        this.activity = activity;
        this.MODE = 1;
        this.contents = contents;
    }

    /**
     * Fragment host with a chosen style: any non-zero type gives selected items the _y background
     * instead of _p and sets no text color for them.
     */
    public ContentCategoryAdapter(Fragment context, ArrayList<ContentCategory> contents, int type) {
        this.context = context;
        this.contents = contents;
        this.MODE = 0;
        this.type = type;
    }

    @Override
    public ContentCategoryAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated without a parent and then passed to ChangeFont.setFont with the
        // sans.ttf asset name, using whichever host MODE names.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_horizontal_category, null);
        if (MODE == 0) {
            ChangeFont.setFont(context, view, "sans.ttf");
        } else {
            ChangeFont.setFont(activity, view, "sans.ttf");
        }
        return new ContentCategoryAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContentCategoryAdapter.MyViewHolder holder, final int position) {
        // Any exception while binding, such as an index out of range or a null title, is only
        // logged, and the holder stays as far as binding got.
        try {
            if (MODE == 0) {
                // A title of exactly "showAll" is a marker that is replaced by the localized
                // showAll string; every other title is shown as is.
                holder.title.setText(contents.get(position).title.equals("showAll") ?
                        context.getResources().getString(R.string.showAll) : contents.get(position).title);
                // Selected with type 0 gives white text on _p; selected with any other type only
                // swaps the background to _y; unselected gives primary-color text on _g.
                if (contents.get(position).selected) {
                    if (type == 0) {
                        holder.title.setTextColor(Color.WHITE);
                        holder.title.setBackground(context.getResources().getDrawable(R.drawable.radius_button_back_p));
                    } else {
                        holder.title.setBackground(context.getResources().getDrawable(R.drawable.radius_button_back_y));
                    }
                } else {
                    holder.title.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    holder.title.setBackground(context.getResources().getDrawable(R.drawable.radius_button_back_g));
                }
                // The listener runs later, outside this try block, so a host that does not
                // implement selectCategory throws ClassCastException on tap instead of being
                // logged. position is the index captured at bind time.
                holder.title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((selectCategory) context).selectCategory(position);
                    }
                });
            } else {
                // Same styling rules as the Fragment branch, with resources taken from the
                // Activity.
                holder.title.setText(contents.get(position).title.equals("showAll") ?
                        activity.getResources().getString(R.string.showAll) : contents.get(position).title);
                if (contents.get(position).selected) {
                    if (type == 0) {
                        holder.title.setTextColor(Color.WHITE);
                        holder.title.setBackground(activity.getResources().getDrawable(R.drawable.radius_button_back_p));
                    } else {
                        holder.title.setBackground(activity.getResources().getDrawable(R.drawable.radius_button_back_y));
                    }
                } else {
                    holder.title.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                    holder.title.setBackground(activity.getResources().getDrawable(R.drawable.radius_button_back_g));
                }
                holder.title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((selectCategory) activity).selectCategory(position);
                    }
                });
            }
        } catch (Exception e) {
            ShowLog.show("Error ---> ", e.toString());
        }
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    /**
     * Returning the position makes every row its own view type, so RecyclerView never hands a
     * holder bound for one position to another position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        /*******   Objects   *******/
        TextView title;

        /**
         * findViewById returns null when R.id.name is absent, so title can be null, and binding
         * then fails into its catch.
         */
        public MyViewHolder(View itemView) {
            super(itemView);
            try {
                title = itemView.findViewById(R.id.name);
            } catch (Exception e) {
                ShowLog.show("error ---> ", e.toString());
            }
        }
    }
}
