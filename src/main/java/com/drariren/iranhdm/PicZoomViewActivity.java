/*
 * Shows one image full screen and can save it to storage. The "pic" extra is appended to
 * Variables.serverAddress to form the image URL, and Picasso loads it over a bundled placeholder.
 * The download button checks ImageCaching's permission; once permission is held, either the click
 * or a granted result for request code 1 calls saveImage, guarded by the downloading flag.
 */
package com.drariren.iranhdm;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.ImageCaching;
import com.drariren.iranhdm.Tools.Variables;
import com.squareup.picasso.Picasso;

public class PicZoomViewActivity extends AppCompatActivity {
    Activity context;
    ImageView imageView;
    /**
     * Starts as the server address; onCreate appends the "pic" extra to make the full URL.
     */
    String pic = Variables.serverAddress;
    String feId = "";
    /**
     * Set after the first saveImage call and never cleared, so a save starts at most once per
     * activity instance.
     */
    boolean downloading = false;
    LinearLayout download;
    boolean hasDownload = true;
    ImageCaching imageCaching;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_zoom_view);
        context = this;
        imageCaching = new ImageCaching(context);
        download = findViewById(R.id.download);
        ChangeFont.setFont(context,getWindow().getDecorView(),"sans.ttf");
        // getExtras() must not be null; the caller has to pass at least "pic" and "feId".
        pic +=  getIntent().getExtras().getString("pic");
       feId =  getIntent().getExtras().getString("feId");
        try{
            // A missing key keeps the default, so the button hides only when the caller passes
            // download as false.
            hasDownload = getIntent().getExtras().getBoolean("download", true);
        }catch (Exception e){
            e.printStackTrace();
        }
        imageView = findViewById(R.id.image);
        // The default background goes in first, then the thumbnail request replaces it, using the
        // same drawable as its placeholder.
        Picasso.with(context).load(R.drawable.def_back).into(imageView);
        Picasso.with(context).load(ImageCaching.getThumb(pic,0)).placeholder(R.drawable.def_back).into(imageView);
        if(!hasDownload)
            download.setVisibility(View.GONE);

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without permission, this asks with request code 1, and the save then continues
                // in onRequestPermissionsResult.
                if(imageCaching.hasPermission()) {
                    if(!downloading) {
                        imageCaching.saveImage(pic, feId);
                        downloading = true;
                    }
                }
                else
                    imageCaching.requestPermission(1);

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled, and only a granted first result starts the save; a
        // denial does nothing.
        if(requestCode == 1){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(!downloading) {
                    imageCaching.saveImage(pic, feId);
                    downloading = true;
                }
            }
        }
    }
}
