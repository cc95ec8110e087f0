/*
 * Shows events as horizontal items, each with a title and its year, month and day, and opens
 * EventViewActivity with the event's id when the title is tapped. Only the title view takes
 * clicks; the date fields do not.
 */
package com.drariren.iranhdm.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drariren.iranhdm.Classes.Event;
import com.drariren.iranhdm.EventViewActivity;
import com.drariren.iranhdm.R;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ShowLog;

import java.util.ArrayList;

public class TodayEventAdapter extends RecyclerView.Adapter<TodayEventAdapter.MyViewHolder> {

    /**
     * Being an Activity lets the click listener call startActivity without a new-task flag.
     */
    private Activity context ;
    private ArrayList<Event> contents;

    public TodayEventAdapter(Activity context, ArrayList<Event> contents) {
        this.context = context;
        this.contents = contents;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_horizontal_event, parent, false);
        ChangeFont.setFont(context,view,"sans.ttf");
        MyViewHolder holder = new MyViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        try {

            // year, month and day are shown as the Event holds them; no date formatting happens
            // here.
            holder.title.setText(contents.get(position).title);
            holder.year.setText(contents.get(position).year);
            holder.month.setText(contents.get(position).month);
            holder.day.setText(contents.get(position).day);

            holder.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context , EventViewActivity.class);
                    // The event is read by position at tap time, and its id is passed as the extra
                    // "id".
                    intent.putExtra("id" , contents.get(position).id);
                    context.startActivity(intent);

                }
            });

        }catch (Exception e){

            ShowLog.show("Error ---> " , e.toString());

        }

    }


    @Override
    public int getItemCount() {
        return contents.size();
    }


    /**
     * Returning the position makes every item its own view type. RecyclerView then never reuses a
     * holder from one position for another, and creates a separate holder for each item.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView year;
        TextView month;
        TextView day;


        public MyViewHolder(View view) {
            super(view);


            try {

                title = view.findViewById(R.id.name);
                year = view.findViewById(R.id.year);
                month = view.findViewById(R.id.month);
                day = view.findViewById(R.id.day);

            }catch (Exception e){

                ShowLog.show("error ---> " , e.toString());

            }

        }

    }

}
