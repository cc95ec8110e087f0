/*
 * Builds a RecyclerView list of mosaic rows, where each RowClass holds up to four RowContent slots
 * shown as picture cards. getItemViewType hands the row's rowType to onCreateViewHolder, which
 * picks one of five layouts. onBindViewHolder then fills slots 1 to 4 in turn. For each slot,
 * getFeId, getPic and getDefPic use the row type and slot number to choose the cache key,
 * thumbnail URL and placeholder, and all three pick the same field pair so the key matches the
 * picture. getIcon picks the type badge, and setOnClick decides what a tap on the card opens.
 */
package com.drariren.iranhdm.Adapters;

import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drariren.iranhdm.AdminReportActivity;
import com.drariren.iranhdm.ArticlesActivity;
import com.drariren.iranhdm.Classes.RowClass;
import com.drariren.iranhdm.Classes.RowContent;
import com.drariren.iranhdm.CreatePostActivity;
import com.drariren.iranhdm.EventsActivity;
import com.drariren.iranhdm.FacilityView;
import com.drariren.iranhdm.R;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ImageCaching;
import com.drariren.iranhdm.Tools.ShowLog;
import com.drariren.iranhdm.Tools.Variables;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MosaicAdapter extends RecyclerView.Adapter<MosaicAdapter.MyViewHolder> {

    /**
     * Used for the font, for Picasso loads and colour lookups, and to start activities from card
     * taps.
     */
    private Context context ;
    /**
     * Held by reference, as passed in. The adapter reads rows by position and never adds, removes
     * or edits them.
     */
    private ArrayList<RowClass> rows;

    public MosaicAdapter(Context context, ArrayList<RowClass> rows) {

        this.context = context;
        this.rows = rows ;

    }



    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view ;

        // viewType is the row's rowType (see getItemViewType). Types 1 and 10 share layout one, 2,
        // 3 and 4 have their own layouts, and any other value, including 0 or a negative, falls
        // through to layout five.
        if(viewType == 1 || viewType == 10)
        {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_layout_type_one, parent, false);



        }else if(viewType == 2)
        {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_layout_type_two, parent, false);

        }else if(viewType == 3)
        {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_layout_type_three, parent, false);

        }else if(viewType == 4)
        {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_layout_type_four, parent, false);

        }else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_layout_type_five, parent, false);
        }
        // The font is applied once, when the view is created, so rebinding a recycled holder does
        // not repeat it.
        ChangeFont.setFont(context,view,"sans.ttf");


        MyViewHolder holder = new MyViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // Any exception is caught and logged at the end, so binding stops at the failing step and
        // the later slots of this row are not updated in this call.
        try {

            // Row type 10 always gets a fixed admin-report card in slot 1. If content1 is also
            // set, the block below replaces the picture, icon, title and click listener.
            if(rows.get(position).rowType == 10)
            {

                // Loads the bundled admin_report drawable through Picasso, with def_back shown
                // until it is ready.
                Picasso.with(context)
                        .load(R.drawable.admin_report)
                        .placeholder(R.drawable.def_back)
                        .into(holder.pic1);

                holder.icon1.setImageResource(R.drawable.ic_place);

                holder.title1.setText("گزارش های مدیریتی");

                holder.cardView1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(context , AdminReportActivity.class);

                        context.startActivity(intent);

                    }
                });
            }

            // A slot is bound only when its content is non-null. A card without content is hidden,
            // so a reused holder never shows what was bound there before.
            holder.cardView1.setVisibility(rows.get(position).content1 != null || rows.get(position).rowType == 10 ? View.VISIBLE : View.INVISIBLE);
            if (rows.get(position).content1 != null) {



                // Slot 1 passes cNumber 1 and layoutType 2. The helpers use cNumber to choose
                // between the content's pic2/feId2 and pic4/feId4 fields, and pass layoutType on
                // to ImageCaching.getThumb.
                String feId = getFeId(rows.get(position).rowType, rows.get(position).content1 , 1);
                String pic = getPic(rows.get(position).rowType, rows.get(position).content1 , 1 , 2);
                int defPic = getDefPic(rows.get(position).rowType, rows.get(position).content1 , 1 , 2);

                // If a file for feId is already cached, Picasso loads it from disk. Otherwise
                // Picasso loads the URL, and ImageCaching is asked to store the image under feId,
                // the same key isCached checks on later binds.
                if (ImageCaching.isCached(feId)){

                    Picasso.with(context)
                            .load(ImageCaching.getImageFile(feId))
                            .placeholder(defPic)
                            .into(holder.pic1);


                }else {



                    Picasso.with(context)
                            .load(pic)
                            .placeholder(defPic)
                            .into(holder.pic1);

                    // The key and the URL come from the same field pair (feId2 with pic2, feId4
                    // with pic4), so a stored file belongs to the picture this slot shows.
                    new ImageCaching().cacheImage(pic , feId);

                }



                // Switching on a null type throws, and the catch below logs it. An unknown type
                // gives resource id 0.
                holder.icon1.setImageResource(getIcon(rows.get(position).content1.type));

                holder.title1.setText(rows.get(position).content1.title);

                // Only "facility" content opens a screen. Other types clear the card's listener.
                setOnClick(holder.cardView1 , rows.get(position).content1);


                // With layout type 101, openCat decides the caption: true shows the title over the
                // transparentP background, and false hides the title and removes the background.
                // Every other layout type always shows the title over that background.
                if (rows.get(position).content1.layoutType == 101){
                    if (rows.get(position).content1.openCat){

                        holder.typeP1.setBackgroundColor(context.getResources().getColor(R.color.transparentP));
                        holder.title1.setVisibility(View.VISIBLE);

                    }else {

                        holder.typeP1.setBackground(null);
                        holder.title1.setVisibility(View.INVISIBLE);

                    }

                }else {

                    holder.typeP1.setBackgroundColor(context.getResources().getColor(R.color.transparentP));
                    holder.title1.setVisibility(View.VISIBLE);

                }

            }

            // Slots 2 to 4 repeat slot 1's steps with cNumber 2, 3 and 4. The card null check
            // covers layouts without this card id, because findViewById returns null for an id
            // that is absent.
            if (holder.cardView2 != null) holder.cardView2.setVisibility(rows.get(position).content2 != null ? View.VISIBLE : View.INVISIBLE);
            if (rows.get(position).content2 != null) {


                String feId = getFeId(rows.get(position).rowType, rows.get(position).content2 , 2);
                String pic = getPic(rows.get(position).rowType, rows.get(position).content2 , 2 , 2);
                int defPic = getDefPic(rows.get(position).rowType, rows.get(position).content2 , 2 , 2);

                if (ImageCaching.isCached(feId)){

                    Picasso.with(context)
                            .load(ImageCaching.getImageFile(feId))
                            .placeholder(defPic)
                            .into(holder.pic2);


                }else {

                    Picasso.with(context)
                            .load(pic)
                            .placeholder(defPic)
                            .into(holder.pic2);

                    new ImageCaching().cacheImage(pic , feId);

                }


                holder.icon2.setImageResource(getIcon(rows.get(position).content2.type));

                holder.title2.setText(rows.get(position).content2.title);

                setOnClick(holder.cardView2 , rows.get(position).content2);


                if (rows.get(position).content2.layoutType == 101){
                    if (rows.get(position).content2.openCat){

                        holder.typeP2.setBackgroundColor(context.getResources().getColor(R.color.transparentP));
                        holder.title2.setVisibility(View.VISIBLE);

                    }else {

                        holder.typeP2.setBackground(null);
                        holder.title2.setVisibility(View.INVISIBLE);

                    }

                }else {

                    holder.typeP2.setBackgroundColor(context.getResources().getColor(R.color.transparentP));
                    holder.title2.setVisibility(View.VISIBLE);

                }



            }

            // Slot 3 uses pic4 in row type 3, like slot 2, and pic2 in row type 4, unlike slot 2.
            if (holder.cardView3 != null) holder.cardView3.setVisibility(rows.get(position).content3 != null ? View.VISIBLE : View.INVISIBLE);
            if (rows.get(position).content3 != null) {


                String feId = getFeId(rows.get(position).rowType, rows.get(position).content3 , 3);
                String pic = getPic(rows.get(position).rowType, rows.get(position).content3 , 3 , 2);
                int defPic = getDefPic(rows.get(position).rowType, rows.get(position).content3 , 3 , 2);

                if (ImageCaching.isCached(feId)){

                    Picasso.with(context)
                            .load(ImageCaching.getImageFile(feId))
                            .placeholder(defPic)
                            .into(holder.pic3);


                }else {

                    Picasso.with(context)
                            .load(pic)
                            .placeholder(defPic)
                            .into(holder.pic3);

                    new ImageCaching().cacheImage(pic , feId);

                }

                holder.icon3.setImageResource(getIcon(rows.get(position).content3.type));

                holder.title3.setText(rows.get(position).content3.title);

                setOnClick(holder.cardView3, rows.get(position).content3);


                if (rows.get(position).content3.layoutType == 101){
                    if (rows.get(position).content3.openCat){

                        holder.typeP3.setBackgroundColor(context.getResources().getColor(R.color.transparentP));
                        holder.title3.setVisibility(View.VISIBLE);

                    }else {

                        holder.typeP3.setBackground(null);
                        holder.title3.setVisibility(View.INVISIBLE);

                    }

                }else {

                    holder.typeP3.setBackgroundColor(context.getResources().getColor(R.color.transparentP));
                    holder.title3.setVisibility(View.VISIBLE);

                }



            }


            // Slot 4 uses pic2 and def_back2 in both row types 3 and 4, matching slot 1 in type 3
            // and slot 3 in type 4.
            if (holder.cardView4 != null) holder.cardView4.setVisibility(rows.get(position).content4 != null ? View.VISIBLE : View.INVISIBLE);
            if (rows.get(position).content4 != null) {


                String feId = getFeId(rows.get(position).rowType, rows.get(position).content4 , 4);
                String pic = getPic(rows.get(position).rowType, rows.get(position).content4 , 4 , 2);
                int defPic = getDefPic(rows.get(position).rowType, rows.get(position).content4 , 4 , 2);

                if (ImageCaching.isCached(feId)){

                    Picasso.with(context)
                            .load(ImageCaching.getImageFile(feId))
                            .placeholder(defPic)
                            .into(holder.pic4);


                }else {

                    Picasso.with(context)
                            .load(pic)
                            .placeholder(defPic)
                            .into(holder.pic4);

                    new ImageCaching().cacheImage(pic , feId);

                }


                holder.icon4.setImageResource(getIcon(rows.get(position).content4.type));

                holder.title4.setText(rows.get(position).content4.title);

                setOnClick(holder.cardView4, rows.get(position).content4);


                if (rows.get(position).content4.layoutType == 101){
                    if (rows.get(position).content4.openCat){

                        holder.typeP4.setBackgroundColor(context.getResources().getColor(R.color.transparentP));
                        holder.title4.setVisibility(View.VISIBLE);

                    }else {

                        holder.typeP4.setBackground(null);
                        holder.title4.setVisibility(View.INVISIBLE);

                    }

                }else {

                    holder.typeP4.setBackgroundColor(context.getResources().getColor(R.color.transparentP));
                    holder.title4.setVisibility(View.VISIBLE);

                }


            }

        }catch (Exception e){

            ShowLog.show("Error ---> " , e.toString() );

        }



    }


    @Override
    public int getItemCount() {
        // Counts rows, not cards. Each row shows up to four cards.
        return rows.size();
    }


    /**
     * Returning rowType makes RecyclerView keep holders per row type, so a holder inflated from
     * one layout is only rebound to rows of that same type.
     */
    @Override
    public int getItemViewType(int position) {

        return rows.get(position).rowType;

    }

    /**
     * Holds the views of up to four card slots, looked up by the fixed ids card1 to card4, image1
     * to image4, title1 to title4, icon1 to icon4 and typeP1 to typeP4. Each row layout must use
     * these ids for the slots it has.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {


        CardView cardView1 ;
        ImageView pic1;
        TextView title1;
        ImageView icon1;
        ConstraintLayout typeP1;
        ImageView typeImg1;

        CardView cardView2 ;
        ImageView pic2;
        TextView title2;
        ImageView icon2;
        ConstraintLayout typeP2;
        ImageView typeImg2;

        CardView cardView3 ;
        ImageView pic3;
        TextView title3;
        ImageView icon3;
        ConstraintLayout typeP3;
        ImageView typeImg3;

        CardView cardView4 ;
        ImageView pic4;
        TextView title4;
        ImageView icon4;
        ConstraintLayout typeP4;
        ImageView typeImg4;


        public MyViewHolder(View view) {
            super(view);


            // A missing id does not throw here. findViewById returns null for it, and
            // onBindViewHolder checks that for cardView2 to cardView4.
            try {

                cardView1 = view.findViewById(R.id.card1);
                pic1 = view.findViewById(R.id.image1);
                title1 = view.findViewById(R.id.title1);
                icon1 = view.findViewById(R.id.icon1);
                typeP1 = view.findViewById(R.id.typeP1);

                cardView2 = view.findViewById(R.id.card2);
                pic2 = view.findViewById(R.id.image2);
                title2 = view.findViewById(R.id.title2);
                icon2 = view.findViewById(R.id.icon2);
                typeP2 = view.findViewById(R.id.typeP2);

                cardView3 = view.findViewById(R.id.card3);
                pic3 = view.findViewById(R.id.image3);
                title3 = view.findViewById(R.id.title3);
                icon3 = view.findViewById(R.id.icon3);
                typeP3 = view.findViewById(R.id.typeP3);


                cardView4 = view.findViewById(R.id.card4);
                pic4 = view.findViewById(R.id.image4);
                title4 = view.findViewById(R.id.title4);
                icon4 = view.findViewById(R.id.icon4);
                typeP4 = view.findViewById(R.id.typeP4);

            }catch (Exception e){

                ShowLog.show("error ---> " , e.toString());

            }

        }

    }

    /**
     * Builds a slot's thumbnail URL by prefixing Variables.serverAddress to pic2 or pic4 and
     * passing the result to ImageCaching.getThumb. Row type 1 ignores layoutType and always passes
     * 4. Row type 3 uses pic2 for slots 1 and 4, row type 4 uses pic2 for slots 3 and 4, and every
     * other case uses pic4. Example: row type 4, slot 2 gives getThumb(serverAddress + pic4,
     * layoutType).
     */
    public String getPic(int rowType, RowContent content , int cNumber , int layoutType)
    {
        String url;
        String picDir = Variables.serverAddress;

        if (rowType == 1)
        {
            url = ImageCaching.getThumb( picDir + content.pic4 , 4);
        }
        else if (rowType == 2)
        {
            url = ImageCaching.getThumb( picDir + content.pic4 , layoutType);
        }
        else if (rowType == 3)
        {
            url = ImageCaching.getThumb( (cNumber == 1 || cNumber == 4) ? (picDir + content.pic2) : (picDir + content.pic4) , layoutType);
        }
        else if (rowType == 4)
        {
            url = ImageCaching.getThumb( (cNumber == 1 || cNumber == 2) ? (picDir + content.pic4) : (picDir + content.pic2) , layoutType);
        }
        else
        {
            url = ImageCaching.getThumb( picDir + content.pic4 , layoutType);
        }

        return url;
    }

    /**
     * Picks the cache key using getPic's rowType and cNumber rules: feId2 wherever getPic uses
     * pic2, and feId4 wherever it uses pic4. Concatenating with "" turns the field into a String.
     * Example: row type 3, slot 1 gives feId2.
     */
    public String getFeId(int rowType , RowContent content , int cNumber){

        String url;

        if (rowType == 1)
        {
            url = "" + content.feId4;
        }
        else if (rowType == 2)
        {
            url = "" + content.feId4;
        }
        else if (rowType == 3)
        {
            url = (cNumber == 1 || cNumber == 4) ?  ("" + content.feId2) : ("" + content.feId4);
        }
        else if (rowType == 4)
        {
            url = (cNumber == 1 || cNumber == 2) ? ("" + content.feId4) : ("" +  content.feId2);
        }
        else
        {
            url = "" + content.feId4;
        }

        return url;


    }


    /**
     * Maps the content type to a drawable in two steps: first the string to an index from 0 to 5,
     * then the index to a resource. All six known types map to ic_place, and any other string
     * gives 0. A null type throws NullPointerException.
     */
    private int getIcon(String type) {
        int i;
        switch (type) {
            case "facility":
                i = 0;
                break;
            case "meeting":
                i = 1;
                break;
            case "audio":
                i = 2;
                break;
            case "pic":
                i = 3;
                break;
            case "video":
                i = 4;
                break;
            case "graphic":
                i = 5;
                break;

            default:
                i = -1;
                break;
        }

        switch (i) {
            case 0:
                return R.drawable.ic_place;
            case 1:
                return R.drawable.ic_place;
            case 2:
                return R.drawable.ic_place;
            case 3:
                return R.drawable.ic_place;
            case 4:
                return R.drawable.ic_place;
            case 5:
                return R.drawable.ic_place;
            default:
                return 0;
        }
    }

    /**
     * Facility cards open by openType. Type 3 opens events, type 4 articles, and type 5 post
     * creation with data sent as "subjectId". Any other value opens FacilityView with id sent as
     * "id". Other content types open nothing. content.type must be non-null or equals throws.
     */
    void setOnClick(View view , final RowContent content){

        if (content.type.equals("facility")){

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // content is the RowContent captured when the card was bound. openType, data
                    // and id are read when the tap happens.
                    if (content.openType == 3){

                        Intent intent = new Intent(context  , EventsActivity.class);

                        context.startActivity(intent);

                    }else if (content.openType == 4){

                        Intent intent = new Intent(context  , ArticlesActivity.class);

                        context.startActivity(intent);

                    }else if (content.openType == 5){

                        Intent intent = new Intent(context  , CreatePostActivity.class);
                        intent.putExtra("subjectId" , content.data);
                        context.startActivity(intent);

                    }else {

                        Intent intent = new Intent(context  , FacilityView.class);
                        intent.putExtra("id" , content.id);
                        context.startActivity(intent);

                    }

                }
            });

        } else {
            view.setOnClickListener(null);
        }

    }

    /**
     * Chooses the placeholder with getPic's slot rules: def_back2 wherever getPic uses pic2, and
     * def_back wherever it uses pic4. layoutType is not read. Example: row type 3, slot 4 gives
     * def_back2.
     */
    public int getDefPic(int rowType, RowContent content, int cNumber, int layoutType)
    {
        int url;

        if (rowType == 1)
        {
            url = R.drawable.def_back;
        }
        else if (rowType == 2)
        {
            url = R.drawable.def_back;
        }
        else if (rowType == 3)
        {
            url = (cNumber == 1 || cNumber == 4) ?  (R.drawable.def_back2) : (R.drawable.def_back);
        }
        else if (rowType == 4)
        {
            url = (cNumber == 1 || cNumber == 2) ? (R.drawable.def_back) : (R.drawable.def_back2);
        }
        else
        {
            url = R.drawable.def_back;
        }

        return url;
    }
}
