/*
 * Feeds a ViewPager slider with one ImageSlideFragment per SliderContent, copying each slide's
 * fields into the fragment's arguments Bundle and handing over the hosting fragment through
 * setFragment. As a FragmentStatePagerAdapter it creates a new fragment in getItem whenever the
 * pager needs that page.
 */
package com.drariren.iranhdm.Adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.drariren.iranhdm.Classes.SliderContent;
import com.drariren.iranhdm.Fragments.ImageSlideFragment;

import java.util.ArrayList;

/**
 * Class: ImageSliderAdapter
 * <br></br>
 * Description: کلاس ایجاد کننده اسلایدر تصاویر
 * <br></br>
 */
public class ImageSliderAdapter extends FragmentStatePagerAdapter {

    /*******   Arrays   *******/
    private ArrayList<SliderContent> jsons;

    /*******   Fragments   *******/
    private Fragment context;

    public ImageSliderAdapter(FragmentManager fm, Fragment context, ArrayList<SliderContent> jsons) {
        super(fm);
        this.context = context;
        this.jsons = jsons;
    }

    @Override
    public Fragment getItem(int position) {
        // Only strings and the hasTitle flag go into the Bundle; the key names must match what
        // ImageSlideFragment reads.
        Bundle bundle = new Bundle();
        bundle.putString("pic", jsons.get(position).pic);
        bundle.putString("title", jsons.get(position).title);
        bundle.putString("id", jsons.get(position).id);
        bundle.putString("feId", jsons.get(position).feId);
        bundle.putString("type", jsons.get(position).type);
        // hasTitle is false only for layout "101"; any other layout value, including an empty one,
        // gives true.
        bundle.putBoolean("hasTitle", !jsons.get(position).layout.equals("101"));
        ImageSlideFragment fragment = new ImageSlideFragment();
        // The host fragment is passed by a method call rather than through the Bundle, so it is
        // set only on fragments built here.
        fragment.setFragment(context);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getCount() {
        // The page count follows the list size at the time the pager asks, so changes to the list
        // need the adapter to be notified.
        return jsons.size();
    }
}
