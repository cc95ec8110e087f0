/*
 * Lists reservable time slots as cards, each showing its date, time and remaining capacity. A tap
 * on a card hands its ReserveDate to the SelectDay callback. The plus and minus buttons change
 * that item's count in place, between 1 and remindCount. Counts are written into the ReserveDate
 * objects in the caller's list, so a selected card shows the same count again after it is rebound.
 */
package com.drariren.iranhdm.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drariren.iranhdm.Classes.ReserveDate;
import com.drariren.iranhdm.Interfaces.SelectDay;
import com.drariren.iranhdm.R;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ShowLog;

import java.util.ArrayList;

public class ReserveDateAdapter extends RecyclerView.Adapter<ReserveDateAdapter.MyViewHolder> {

    /**
     * Receives the tapped ReserveDate. This adapter never sets the selected flag itself.
     */
    private SelectDay selectDayCallback;
    private ArrayList<ReserveDate> contents;
    private Context context ;

    public ReserveDateAdapter(SelectDay selectDayCallback , ArrayList<ReserveDate> contents , Context context)
    {
        this.selectDayCallback = selectDayCallback ;
        this.contents = contents ;
        this.context = context ;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_reservetime, parent , false);
        // The font is applied once per created view, not on each bind.
        ChangeFont.setFont(context,view,"sans.ttf");
        return new MyViewHolder(view) ;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position)
    {
        try {

            // Both branches set the colour and the count box, and a selected card shows its own
            // count, so a reused holder never keeps another item's selection look.
            if (contents.get(position).selected){

                holder.item.setCardBackgroundColor(context.getResources().getColor(R.color.green));
                holder.countBox.setVisibility(View.VISIBLE);
                holder.itemCount.setText(String.valueOf(contents.get(position).count));

            }else {

                holder.item.setCardBackgroundColor(context.getResources().getColor(R.color.mainColorDark));
                holder.countBox.setVisibility(View.GONE);

            }

            // Plus raises count by one while it is below remindCount. Example: with remindCount 3
            // and count 2, a tap gives 3, and further taps do nothing. The item in the list is
            // changed directly, and only the count text is refreshed.
            holder.addImage.setOnClickListener(v -> {

                if (contents.get(position).count < contents.get(position).remindCount){

                    contents.get(position).count++;

                    holder.itemCount.setText(String.valueOf(contents.get(position).count));

                }

            });

            // Minus stops at 1, so a count never drops to zero. At count 1, the tap does nothing.
            holder.removeImage.setOnClickListener(v -> {

                if (contents.get(position).count > 1){

                    contents.get(position).count--;

                    holder.itemCount.setText(String.valueOf(contents.get(position).count));

                }

            });

            // Shows the date and time fields joined by " - ".
            holder.time.setText(String.format("%s - %s", contents.get(position).date, contents.get(position).time));
            // Puts remindCount, turned into text, into the R.string.remindCount template.
            holder.count.setText(String.format(context.getResources().getString(R.string.remindCount), String.valueOf(contents.get(position).remindCount)));
            // The whole card reports its ReserveDate to the callback. Changing selection and
            // redrawing the list are left to the callback, since nothing here notifies the
            // adapter.
            holder.item.setOnClickListener(v -> selectDayCallback.SelectTime(contents.get(position)));

        }catch (Exception e){

            ShowLog.show("Error ---> " , "" + e);

        }

    }

    @Override
    public int getItemCount()
    {
        return contents.size() ;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        CardView item;
        TextView time, count;

        LinearLayout countBox;
        TextView itemCount;
        ImageView addImage, removeImage;

        MyViewHolder(View view)
        {
            super(view);
            try {

                item = view.findViewById(R.id.cardView);
                time =  view.findViewById(R.id.title);
                count =  view.findViewById(R.id.count);
                countBox = view.findViewById(R.id.countBox);
                itemCount = view.findViewById(R.id.itemCount);
                addImage = view.findViewById(R.id.addCount);
                removeImage = view.findViewById(R.id.removeCount);

            }catch (Exception e){

                ShowLog.show("error ---> " , e.toString());

            }

        }

    }

}
