/*
 * Lists cart entries with title, date, ticket count and three price lines, each filled into a
 * string resource format. The delete button calls CartActivity.delete with the entry's id.
 * Removing the item and refreshing this adapter are left to that activity. The net price is
 * computed from the numeric priceLong and discountLong fields. The total and discount lines show
 * the string fields price and discount as they are.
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
import android.widget.Button;
import android.widget.TextView;

import com.drariren.iranhdm.CartActivity;
import com.drariren.iranhdm.Classes.Cart;
import com.drariren.iranhdm.R;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ShowLog;
import com.drariren.iranhdm.Tools.TypefaceUtil;

import java.util.ArrayList;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.MyViewHolder> {
    private ArrayList<Cart> contents;
    private Context context;
    private CartActivity cartActivity;

    public CartAdapter(ArrayList<Cart> contents, Context context, CartActivity cartActivity) {
        this.contents = contents;
        this.cartActivity = cartActivity;
        this.context = context;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_cart, parent, false);
        ChangeFont.setFont(context, itemView, "sans.ttf");
        return new MyViewHolder(itemView);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        try {

            holder.title.setText(contents.get(position).title);
            holder.time.setText(contents.get(position).date);
            // The count is substituted into the ticketCount format, so that resource must accept
            // the count's type.
            holder.count.setText(String.format(context.getResources().getString(R.string.ticketCount), contents.get(position).count));
            // Net price is (priceLong − discountLong) / 10 in long arithmetic, which truncates:
            // 250000 and 50000 give 200000 / 10 = 20000, and a net 12345 gives 1234. The result
            // goes through addCommasToNumericString and then into priceTomanF.
            holder.price.setText(String.format(context.getResources().getString(R.string.priceTomanF), String.valueOf(TypefaceUtil.addCommasToNumericString((contents.get(position).priceLong - contents.get(position).discountLong) / 10L))));
            // Unlike the net price, the total and discount lines use the string fields unchanged,
            // with no division.
            holder.totPrice.setText(String.format(context.getResources().getString(R.string.totPriceTomanF), contents.get(position).price));
            holder.discount.setText(String.format(context.getResources().getString(R.string.discountTomanF), contents.get(position).discount));

            // The entry id is read when the button is pressed, using the position captured at bind
            // time.
            holder.delete.setOnClickListener(view -> cartActivity.delete(contents.get(position).id));


        } catch (Exception e) {
            // Any exception is only logged, including a format string that does not match its
            // argument.
            ShowLog.show("Error ---> ", e + "");
        }
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title, time, count, totPrice, price, discount;
        Button delete;
        CardView item;

        MyViewHolder(View itemView) {

            super(itemView);
            try {
                item = itemView.findViewById(R.id.cardView);
                title = itemView.findViewById(R.id.title);
                time = itemView.findViewById(R.id.time);
                count = itemView.findViewById(R.id.count);
                totPrice = itemView.findViewById(R.id.totPrice);
                price = itemView.findViewById(R.id.price);
                discount = itemView.findViewById(R.id.discount);
                delete = itemView.findViewById(R.id.delete);
            } catch (Exception error) {
                ShowLog.show("error ---> ", error.toString());
            }
        }
    }


}
