/*
 * Shows one slide of the home slider: an image from a local cache or a server thumbnail, an
 * optional title, and a tap that opens ContentViewActivity for the slide's id. The slide's data
 * comes from the fragment arguments read in onCreate, and onCreateView depends on them. Touches
 * are reported to the HomeFragment passed to setFragment, which pauses the slider's timer while a
 * finger is down.
 */
package com.drariren.iranhdm.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drariren.iranhdm.ContentViewActivity;
import com.drariren.iranhdm.R;
import com.drariren.iranhdm.Tools.ImageCaching;
import com.drariren.iranhdm.Tools.ShowLog;
import com.drariren.iranhdm.Tools.Variables;
import com.squareup.picasso.Picasso;

public class ImageSlideFragment extends Fragment {
    /**
     * View type codes returned by getViewType; CUSTOM_TYPE has no matching string there.
     */
    public static int VIDEO_TYPE = 0, AUDIO_TYPE = 1, GRAPHIC_TYPE = 2, PIC_TYPE = 3, TEXT_TYPE = 4, CUSTOM_TYPE = 5, MEETING_TYPE = 6;
    View rootView;
    Activity context;
    ImageView image;
    private GestureDetector gestureDetector;
    String pic, feId, type, title, id;
    Bundle extra = null;
    boolean hasTitle = true;
    Fragment fragment;

    /**
     * Must receive the HomeFragment that owns the slider before the image is touched, because the
     * touch listener casts this field to HomeFragment.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView needs feId and title, so the fragment must be created with arguments that
        // hold them.
        extra = getArguments();
        context = getActivity();
        if (extra != null) {
            pic = extra.getString("pic");
            feId = extra.getString("feId");
            title = extra.getString("title");
            id = extra.getString("id");
            type = extra.getString("type");
            // When the key is missing, hasTitle defaults to true.
            hasTitle = extra.getBoolean("hasTitle", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_image_slide, container, false);
        image = rootView.findViewById(R.id.image);
        // An feId of "0" skips loading and shows the def_back drawable instead.
        if (!feId.equals("0")) {
            ShowLog.show("t", "1 - 1");
            // A file cached under feId is loaded directly. Otherwise the server thumbnail is
            // shown, and cacheImage is asked to store it under the same feId.
            if (ImageCaching.isCached(feId)) {
                ShowLog.show("t", "1 - 2 " + ImageCaching.getImageFile(feId));
                Picasso.with(context).load(ImageCaching.getImageFile(feId)).placeholder(R.drawable.def_back).into(image);
            } else {
                ShowLog.show("t", "1 - 3 - " + Variables.serverAddress + pic);
                Picasso.with(context).load(ImageCaching.getThumb(Variables.serverAddress + pic, 0)).placeholder(R.drawable.def_back).into(image);
                new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.serverAddress + pic, 0), feId);
            }
        } else {
            ShowLog.show("t", "1 - 3 - " + Variables.serverAddress + pic);
            ShowLog.show("t", "2 - 1");
            image.setImageResource(R.drawable.def_back);
        }

        image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((HomeFragment) fragment).touched = !(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);
                // Returning false leaves the event to the view's own handling, so the click
                // listener below still fires.
                return false;
            }
        });
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ContentViewActivity.class);
                intent.putExtra("id", id);
                context.startActivity(intent);

            }
        });

        // The title shows only when it is non-empty and hasTitle is true; otherwise GONE removes
        // the view from the layout.
        if (title.length() > 0 && hasTitle) {
            rootView.findViewById(R.id.title).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.title)).setText(title);
        } else rootView.findViewById(R.id.title).setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
    }

    /**
     * Maps a type string to a view type code. Unknown strings, including custom, fall back to
     * PIC_TYPE.
     */
    int getViewType(String type) {
        switch (type) {
            case "video":
                return VIDEO_TYPE;
            case "audio":
                return AUDIO_TYPE;
            case "graphic":
                return GRAPHIC_TYPE;
            case "pic":
                return PIC_TYPE;
            case "text":
                return TEXT_TYPE;
            case "meeting":
                return MEETING_TYPE;
            default:
                return PIC_TYPE;
        }
    }
}
