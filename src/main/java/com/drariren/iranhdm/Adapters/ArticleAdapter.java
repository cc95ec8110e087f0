/*
 * Binds a list of Article records to article cards in a RecyclerView, showing each one's title,
 * HTML description as text, date and picture. Tapping a card opens ContentViewActivity with the
 * article id in the "id" extra. A picture comes from ImageCaching when a copy is stored under the
 * article's feId. Otherwise a server thumbnail is loaded through Picasso and also handed to
 * ImageCaching to store. The adapter keeps the caller's own list, so the caller must notify it
 * after changing that list.
 */
package com.drariren.iranhdm.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drariren.iranhdm.Classes.Article;
import com.drariren.iranhdm.ContentViewActivity;
import com.drariren.iranhdm.R;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ImageCaching;
import com.drariren.iranhdm.Tools.ShowLog;
import com.drariren.iranhdm.Tools.Variables;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.MyViewHolder> {
    private ArrayList<Article> contents;
    private Activity context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title, lead, date;
        ImageView pic;
        LinearLayout item;

        public MyViewHolder(View itemView) {

            super(itemView);
            try {
                title = itemView.findViewById(R.id.title);
                lead = itemView.findViewById(R.id.desc);
                pic = itemView.findViewById(R.id.pic);
                date = itemView.findViewById(R.id.date);
                item = itemView.findViewById(R.id.item);
            } catch (Exception error) {
                ShowLog.show("error ---> ", error.toString());
            }
        }
    }


    public ArticleAdapter(Activity context, ArrayList<Article> contents) {
        this.context = context;
        this.contents = contents;

    }

    @Override
    public ArticleAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false lets item_article's layout params apply while
        // RecyclerView attaches the view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_article, parent, false);

        ChangeFont.setFont(context, itemView, "sans.ttf");
        return new ArticleAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ArticleAdapter.MyViewHolder holder, final int position) {
        try {

            holder.title.setText(contents.get(position).title);
            // From API 24 the two-argument fromHtml in compact mode is used; older versions use
            // the one-argument form, and toString drops the styling spans, leaving plain text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                holder.lead.setText(Html.fromHtml(contents.get(position).desc, Html.FROM_HTML_MODE_COMPACT));
            else
                holder.lead.setText(Html.fromHtml(contents.get(position).desc).toString());

            holder.date.setText(contents.get(position).date);

            // An feId of "0" means no picture; the trailing else pairs with this outer if and sets
            // def_back, which also replaces any image left in a recycled holder.
            if (!contents.get(position).feId.equals("0"))
                if (ImageCaching.isCached(contents.get(position).feId)) {
                    Picasso.with(context).load(ImageCaching.getImageFile(contents.get(position).feId))
                            .placeholder(R.drawable.def_back)
                            .into(holder.pic);
                } else {
                    Picasso.with(context).load(ImageCaching.getThumb(Variables.serverAddress + contents.get(position).pic, 2))
                            .placeholder(R.drawable.def_back)
                            .into(holder.pic);
                    // The same thumbnail URL is stored under this feId, so the next bind of this
                    // article takes the cached-file branch instead of the network.
                    new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.serverAddress + contents.get(position).pic, 2), contents.get(position).feId);
                }
            else holder.pic.setImageResource(R.drawable.def_back);

            // The listener looks up the article when tapped, using the position captured at bind
            // time.
            holder.item.setOnClickListener(view -> {
                Intent intent = new Intent(context, ContentViewActivity.class);
                intent.putExtra("id", contents.get(position).id);
                context.startActivity(intent);
            });

        } catch (Exception error) {
            // Any exception while binding is only logged, so the row can stay partly filled.
            ShowLog.show("Error ---> ", error.toString());
        }

    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so RecyclerView reuses a
        // holder only for the same position and creates a new one for each position it shows.
        return position;
    }

}
