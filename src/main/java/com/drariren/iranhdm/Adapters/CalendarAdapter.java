/*
 * Draws a calendar grid from CalendarDate cells and reports taps on selectable days to a SelectDay
 * callback. A cell's flags decide what is drawn: havDay shows the number, disable turns it gray
 * and blocks taps, and selected paints the background green. The adapter never changes those flags
 * itself. For the highlight to move, the callback's owner must update the CalendarDate objects and
 * notify the adapter.
 */
package com.drariren.iranhdm.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drariren.iranhdm.Classes.CalendarDate;
import com.drariren.iranhdm.Interfaces.SelectDay;
import com.drariren.iranhdm.R;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ShowLog;

import java.util.ArrayList;

public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.MyViewHolder> {
    private ArrayList<CalendarDate> contents;
    private Context context;
    private SelectDay selectDayCallback;

    public CalendarAdapter(SelectDay selectDayCallback, ArrayList<CalendarDate> contents, Context context) {
        this.selectDayCallback = selectDayCallback;
        this.contents = contents;
        this.context = context;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_calendar, parent, false);
        ChangeFont.setFont(context, itemView, "sans.ttf");
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        try {
            // Empty cells are hidden with INVISIBLE rather than GONE, so they still take up their
            // slot and the following cells stay in their columns.
            if (contents.get(position).havDay) {
                holder.day.setVisibility(View.VISIBLE);
                // Appending "" makes the number a String; setText with a bare int would be read as
                // a string resource id.
                holder.day.setText(contents.get(position).dateKey + "");
                if (contents.get(position).disable)
                    holder.day.setTextColor(context.getResources().getColor(R.color.gray));
                else
                    holder.day.setTextColor(context.getResources().getColor(R.color.white));
            } else
                holder.day.setVisibility(View.INVISIBLE);
            // Both branches of every flag set a value because holders are recycled and would
            // otherwise keep the previous cell's color or visibility.
            if (contents.get(position).selected)
                holder.item.setBackgroundColor(context.getResources().getColor(R.color.green));
            else
                holder.item.setBackgroundColor(context.getResources().getColor(R.color.transparent));

            // For the same reason the else clears the listener, so a reused holder cannot report a
            // tap on an empty or disabled cell.
            if (contents.get(position).havDay && !contents.get(position).disable)
                holder.item.setOnClickListener(view -> selectDayCallback.SelectDay(contents.get(position)));
            else
                holder.item.setOnClickListener(null);
        } catch (Exception e) {
            // Errors while binding are only logged, leaving the cell as it was.
            ShowLog.show("Error ---> ", e + "");
        }
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView day;
        LinearLayout item;

        MyViewHolder(View itemView) {

            super(itemView);
            try {
                item = itemView.findViewById(R.id.item);
                day = itemView.findViewById(R.id.day);
            } catch (Exception error) {
                ShowLog.show("error ---> ", error.toString());
            }
        }
    }


}
