/*
 * Runs a screen where the user writes a post, picks a subject fetched from the server, optionally
 * attaches a cropped picture, a video or a file, and uploads it all as one multipart request. The
 * subject list arrives through SubjectTask; choosing a subject via selectSubject sets which
 * attachment kinds and extensions are offered and clears any earlier attachment. The pickers feed
 * onActivityResult or their own callbacks, which fill the shared fields attach, videoAttach,
 * fileAttach, type and attachType. SendMessageWithFileTask reads those fields when sending.
 * isSending marks a running upload, blocking a second send and changing how back behaves.
 */
package com.drariren.iranhdm;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;
import com.drariren.iranhdm.Classes.PostSubject;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.Coding;
import com.drariren.iranhdm.Tools.ConnectToNet;
import com.drariren.iranhdm.Tools.ImageCaching;
import com.drariren.iranhdm.Tools.MetadataManager;
import com.drariren.iranhdm.Tools.MyToast;
import com.drariren.iranhdm.Tools.ProgressHttpEntityWrapper;
import com.drariren.iranhdm.Tools.ScreenManager;
import com.drariren.iranhdm.Tools.SessionManager;
import com.drariren.iranhdm.Tools.ShowLog;
import com.drariren.iranhdm.Tools.Variables;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreatePostActivity extends AppCompatActivity {
    Activity      context;
    ImageView cropImage;
    @Override
    public void onBackPressed() {
       // While an upload runs, back shows a yes/no dialog instead of leaving. Yes clears isSending
       // and calls onBackPressed again, which then takes the first branch and closes the screen
       // through the superclass.
       if(!isSending)
        super.onBackPressed();
       else
       {
           // The buttons and message are set again on the one dialog built in onCreate each time
           // back is pressed during a send, so repeated presses reuse it.
           alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                   isSending=false;
                   onBackPressed();


               }
           });
           alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                   dialog.dismiss();
               }
           });
           alertDialog.setMessage(getResources().getString(R.string.postBackpressMessage));
           alertDialog.show();
       }
    }

    /**
     * Created once in onCreate and reused by onBackPressed.
     */
    AlertDialog alertDialog;
    Button       subjectButton,send,attachButton;
    EditText     textBody;
    CitiesAdapter subjectAdapter;
    ProgressBar   pr;
    TextView progresstext;
    Dialog attachTypes,subjectDialog;
    private ProgressDialog mProgressDialog;
/**
 * Comma-separated extension list of the chosen subject, split for the file picker; empty until a
 * subject is picked.
 */
String attachFormats="";
    /**
     * Zero means no subject is chosen, and sendPost refuses to send while it is zero. It may
     * arrive preset through the intent, in which case SubjectTask selects the matching subject
     * once the list loads.
     */
    long         subjectId = 0;
    TextView     timeVideo;
    ArrayList<PostSubject> subjects     = new ArrayList<>();
    HttpPost               httpPost     = null;
    /**
     * attach is the image sent as the "file" part: the cropped picture or, for a video, a frame
     * taken from it. videoAttach and fileAttach go up as the "video" and "attach" parts.
     * selectSubject sets all three back to null.
     */
    File attach = null,videoAttach=null;
    File fileAttach = null;
    /**
     * type is sent as the "type" field ("PIC", "VIDEO", "FILE", or empty with no attachment).
     * attachType is sent as "fileType", the extension including its dot, such as ".jpg" or, for a
     * picked report.pdf, ".pdf".
     */
    String type         = "", attachType = ".jpg";
    /**
     * subjectTypes comes from the chosen subject and is matched by substring in checkAttachType;
     * while it is empty the attach button only asks for a subject.
     */
    String subjectTypes = "", attachText = "";
    CropImageView mCropView;
    /**
     * Set when sendPost starts an upload and cleared when the reply is not "ok" or when the user
     * confirms leaving; it blocks a second send and changes back-button behaviour.
     */
    boolean isSending=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post);
        // Must be set before the dialogs and adapter below are built, since each of them takes it.
        context=CreatePostActivity.this;
        alertDialog=new AlertDialog.Builder(context).create();
    ChangeFont.setFont(context,getWindow().getDecorView(),"sans.ttf");
        //Ui
        subjectButton = findViewById(R.id.subject);
        send = findViewById(R.id.sendButton);
        attachButton = findViewById(R.id.attach);
        cropImage = findViewById(R.id.cropImage);
        timeVideo = findViewById(R.id.time);
        textBody = findViewById(R.id.postText);
        pr = findViewById(R.id.progress_bar);
        progresstext = findViewById(R.id.progressText);
        // Both dialog setups attach listeners to buttons found above, so they must follow the
        // findViewById calls.
        initAttachDialog();
        Variables.hideSoftInputFromWindow(context);
        try {
            // A missing extra yields 0, so no subject is preselected.
            subjectId = getIntent().getLongExtra("subjectId", 0);
        } catch (Exception e) {}
        initSubjectDialog();
        ConnectToNet connectToNet = new ConnectToNet();
        // ConnectToNet is only configured here; its getResult call runs inside
        // SubjectTask.doInBackground, off the main thread.
        connectToNet.setMethod("getPostSubject", true);
        connectToNet.setParametrs(SessionManager.getAccountId(false));
        new SubjectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,connectToNet);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                sendPost();
            }
        });
    }

    /**
     * Builds the attach-type dialog with its picture, video and file buttons, and makes
     * attachButton open it only once a subject is chosen and storage permission is held. Which
     * buttons are visible is decided later by checkAttachType.
     */
    void initAttachDialog()
    {


       attachTypes = new Dialog(context);
        attachTypes.requestWindowFeature( Window.FEATURE_NO_TITLE );
        attachTypes.setContentView(R.layout.dialog_attach);
        ChangeFont.setFont(context,attachTypes.getWindow().getDecorView(),ChangeFont.SANS);
        Button attach = ((Button) attachTypes.findViewById(R.id.fileAttach));
        attach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogProperties properties = new DialogProperties();
                properties.selection_mode = DialogConfigs.SINGLE_MODE;
                properties.selection_type = DialogConfigs.FILE_SELECT;
                properties.root = new File("/mnt");
                properties.offset = new File("/mnt");
                // Limits the picker to the current subject's extensions as set by selectSubject.
                properties.extensions = attachFormats.split(",");
                FilePickerDialog dialog = new FilePickerDialog(context,properties);
                dialog.setTitle("فایل را انتخاب کنید");
                dialog.setPositiveBtnName("انتخاب");
                dialog.setNegativeBtnName("انصراف");
                dialog.setDialogSelectionListener(new DialogSelectionListener() {
                    @Override
                    public void onSelectedFilePaths(String[] files) {
                        ShowLog.show("s",ImageCaching.humanReadableByteCount(70000000,true));
                        // Only the first chosen path is used, and a file over 70,500,000 bytes is
                        // rejected with a toast, leaving earlier attachment state unchanged.
                        if(files.length>0 && new File(files[0]).length()<=70500000) {
                            type = "FILE";
                            fileAttach = new File(files[0]);
                            // The extension is taken from the last dot on, so "notes.v2.docx"
                            // gives ".docx".
                            attachType = fileAttach.getName().substring(fileAttach.getName().lastIndexOf("."));
                            timeVideo.setVisibility(View.VISIBLE);
                            timeVideo.setText(ImageCaching.humanReadableByteCount(fileAttach.length(), true)+" - "+fileAttach.getName());
                            attachTypes.dismiss();
                        }
                        else

                            Toast.makeText(context, "حداکثر سایز فایل 70 مگابایت است.", Toast.LENGTH_LONG   ).show();

                    }
                });
                dialog.show();
                // The chooser closes as soon as the file picker opens.
                attachTypes.dismiss();
            }
        });
        final Button pic = ((Button) attachTypes.findViewById(R.id.picAttach));
        pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picked image returns to onActivityResult under request code PIC.
                ImagePicker.create(context).folderMode(true).folderTitle("Folder").single().start(PIC);
                attachTypes.dismiss();
            }
        });
        attachTypes.findViewById(R.id.videoAttach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The system content picker returns the chosen video's Uri to onActivityResult
                // under VIDEO.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), VIDEO);
                attachTypes.dismiss();
            }
        });
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // subjectTypes stays empty until selectSubject runs, so no attachment can be
                // chosen before a subject.
                if(subjectTypes.equals(""))
                    MyToast.createText(context,getString(R.string.selectSubject),0);
                else {
                    ImageCaching caching = new ImageCaching(context);
                    // Without storage permission it only requests it and does not open the dialog;
                    // the user must press again after granting.
                    if (!caching.hasPermission()) caching.requestPermission(1);
                    else attachTypes.show();              }
            }
        });
    }
    /**
     * The adapter reads the shared subjects list, which SubjectTask fills later, so the dialog can
     * be empty if opened before the fetch completes.
     */
    public void initSubjectDialog()
    {
        subjectDialog = new Dialog(context);

        subjectDialog.setContentView(R.layout.dialog_list);
        ChangeFont.setFont(context,subjectDialog.getWindow().getDecorView(),"sans.ttf");
        subjectAdapter = new CitiesAdapter();
        ListView prov = subjectDialog.findViewById(R.id.list_view);
        prov.setAdapter(subjectAdapter);
        subjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subjectDialog.show();
            }
        });
    }
    /**
     * Checks for a subject and non-empty text, then starts the upload. isSending makes taps during
     * a running upload do nothing.
     */
    public void sendPost()
    {
        if(!isSending) {
            if (subjectId == 0)
                MyToast.createText(context, "موضوع را مشخص کنید", Toast.LENGTH_LONG);
            else if (textBody.getText().toString().equals(""))
                MyToast.createText(context, "لطفا متن را وارد کنید", Toast.LENGTH_LONG);
            else {
                isSending = true;
                pr.setVisibility(View.VISIBLE);
                progresstext.setVisibility(View.VISIBLE);
                Variables.hideSoftInputFromWindow(context);
                // Index 1 holds an empty string the task does not read; it uses indices 0, 2, 3, 4
                // and 5. The text is passed through Coding.getCoded before sending.
                String[] params = {SessionManager.getAccountId(true), "", String.valueOf(subjectId), Coding.getCoded(textBody.getText().toString()), attachType, type};
                new SendMessageWithFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);
            }
        }
    }
    /**
     * Runs the ConnectToNet request in the background, then on the main thread parses the reply as
     * a JSON array of subjects into the shared list.
     */
    public class SubjectTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNet) {
            return connectToNet[0].getResult();
        }
        @Override
        protected void onPostExecute(String jsone) {
            super.onPostExecute(jsone);
            try {
                // A reply that is not a JSON array is only printed, leaving the list as it was.
                JSONArray jsonArray = new JSONArray(jsone);

                for(int i=0;i<jsonArray.length();i++){
                        subjects.add(new PostSubject(jsonArray.getJSONObject(i)));
                        // Notifying inside the loop refreshes the adapter once per subject added.
                        subjectAdapter.notifyDataSetChanged();
                }
                // With a preset id, the first subject carrying it is selected by list position;
                // for example, preset id 42 found at index 3 calls selectSubject(3). If none
                // matches, nothing is selected on screen.
                if(subjectId>0){
                    int j=0;
                    for(PostSubject subject : subjects){
                        if(subject.id==subjectId) {
                            selectSubject(j);
                            return;
                        }
                        j++;
                    }
                }
            } catch (JSONException e) {e.printStackTrace();}
        }
    }
    /**
     * Clears any earlier attachment so one picked under a subject is not sent under another whose
     * allowed types and formats may differ, then loads the new subject's name, id, types, text and
     * formats and refreshes the attach options. Any exception is shown as a toast.
     */
    void selectSubject(final int position)
    {
        try {
            attach = null;
            videoAttach = null;
            fileAttach = null;
            attachType = ".jpg";
            type = "";
            cropImage.setVisibility(View.GONE);
            timeVideo.setVisibility(View.GONE);
            subjectButton.setText("موضوع : " + subjects.get(position).name);
            subjectId = subjects.get(position).id;
            subjectTypes = subjects.get(position).attachTypes;
            attachText = subjects.get(position).attachText;
            attachFormats=subjects.get(position).attachFormat;
            checkAttachType();
            attachButton.setText(attachText);
            subjectDialog.dismiss();
        }catch(Exception e){
            MyToast.createText(context, ""+e,0);
        }
    }
    /**
     * Matching is by substring, so a value such as "pic,video" shows those two buttons and hides
     * the others.
     */
    public void checkAttachType()
    {
        if(subjectTypes.contains("pic")) attachTypes.findViewById(R.id.picAttach).setVisibility(View.VISIBLE);
        else attachTypes.findViewById(R.id.picAttach).setVisibility(View.GONE);
        if(subjectTypes.contains("video")) attachTypes.findViewById(R.id.videoAttach).setVisibility(View.VISIBLE);
        else attachTypes.findViewById(R.id.videoAttach).setVisibility(View.GONE);
        if(subjectTypes.contains("word")) attachTypes.findViewById(R.id.wordAttach).setVisibility(View.VISIBLE);
        else attachTypes.findViewById(R.id.wordAttach).setVisibility(View.GONE);
        if(subjectTypes.contains("file")) attachTypes.findViewById(R.id.fileAttach).setVisibility(View.VISIBLE);
        else attachTypes.findViewById(R.id.fileAttach).setVisibility(View.GONE);

    }

    /**
     * Request codes for onActivityResult. TRIMMED_VIDEO is never passed to another activity; only
     * this class uses it, when it calls onActivityResult itself.
     */
    final int PIC = 1;
    final int VIDEO = 2;
    final int TRIMMED_VIDEO=3;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled picker or a result without data is ignored, leaving earlier attachment state
        // as it was.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == PIC) {
                type = "PIC";
                List<Image> images = ImagePicker.getImages(data);
                // Only the first image is used; the picker is started in single mode.
                showCrop(images.get(0).getPath());
            } else if (requestCode == VIDEO) {
                type = "VIDEO";
                Uri uri = data.getData();
                // No trimming library is used, so the picked video goes up whole. It is copied to a
                // file first, because TRIMMED_VIDEO reads it by path.
                File video = new File(getCacheDir(), "video.mp4");
                try {
                    InputStream in = getContentResolver().openInputStream(uri);
                    FileOutputStream out = new FileOutputStream(video);
                    byte[] buffer = new byte[8192];
                    // Copies the stream in 8 KB chunks until read returns -1.
                    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                    in.close();
                    out.close();
                    // Re-enters this method with a file Uri so the TRIMMED_VIDEO branch can use
                    // the copy as a plain path.
                    onActivityResult(TRIMMED_VIDEO, resultCode, new Intent().setData(Uri.fromFile(video)));
                } catch (IOException e) {
                    ShowLog.show("Error", e.toString());
                }
            }
            else if(requestCode==TRIMMED_VIDEO){
               type= "VIDEO";
                Uri uri = data.getData();
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                // getPath gives a usable path here because the Uri was built from a file.
                videoAttach = new File(uri.getPath());
                mmr.setDataSource(uri.getPath());
                // Takes the frame at 1 microsecond as a thumbnail. saveBitmapToFile scales and
                // stores it as attach, so a video post carries both this frame and the video
                // itself.
                Bitmap myBitmap = mmr.getFrameAtTime(1);
                attach = saveBitmapToFile(myBitmap);
                cropImage.setVisibility(View.VISIBLE);
                cropImage.setImageBitmap(myBitmap);
                timeVideo.setVisibility(View.VISIBLE);
                timeVideo.setText(MetadataManager.getDurationFormated(context,uri,"mm:ss"));
            }
        }
    }
    /**
     * Opens a dialog with a crop view fixed at a 3:2 ratio and rotate and close buttons. Pressing
     * crop saves the cropped bitmap through saveBitmapToFile into attach, shows it in cropImage
     * and closes the dialog.
     */
    public void showCrop(String path)
    {
        final Dialog cropDialog = new Dialog(this);
        cropDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        cropDialog.setContentView(R.layout.dialog_crop_post);
        mCropView = cropDialog.findViewById(R.id.cropImageView);
        mCropView.setAnimationEnabled(true);
        mCropView.setCustomRatio(3,2);
        View crop = cropDialog.findViewById(R.id.crop);
        crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startCrop also writes to this external-storage path, but the uploaded image is
                // the copy saveBitmapToFile makes in onSuccess.
                Uri dest = Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/nojavan/.catch/"+ "l.jpg"));
                mCropView.startCrop(dest, new CropCallback() {
                    @Override
                    public void onSuccess(Bitmap cropped) {
                        attach = saveBitmapToFile(cropped);
                        cropImage.setVisibility(View.VISIBLE);
                        cropImage.setImageBitmap(cropped);
                        cropDialog.dismiss();
                    }

                    @Override
                    public void onError() {
                    }
                }, new SaveCallback() {
                    @Override
                    public void onSuccess(Uri outputUri) {}

                    @Override
                    public void onError() {}
                });
            }
        });
        cropDialog.findViewById(R.id.rotateL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
            }
        });
        cropDialog.findViewById(R.id.rotateR).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
            }
        });
        cropDialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropDialog.dismiss();
            }
        });
        // The image loads after the listeners are set; the dialog is shown right away while
        // loading proceeds.
        Uri source = Uri.fromFile(new File(path));
        mCropView.startLoad(source, new LoadCallback() {
            @Override
            public void onError() {}

            @Override
            public void onSuccess() {}
        });
        cropDialog.show();
    }
    /**
     * Scales any bitmap wider than 1080 down to 1080 wide, keeping the aspect ratio, then writes
     * it as JPEG at quality 100 to crop.jpg in the cache directory. For example, 4000x3000 becomes
     * 1080 by (3000*1080)/4000 = 810. A bitmap 1080 wide or narrower is kept as it is.
     */
    public File saveBitmapToFile(Bitmap bitmap){
        if(bitmap.getWidth()>1080) bitmap=Bitmap.createScaledBitmap(bitmap,1080,(bitmap.getHeight()*1080)/bitmap.getWidth(),false);
        File file = new File(ImageCaching.cacheDirectory+"/crop.jpg");
        // The same path serves every call, so each new crop or video frame replaces the last. A
        // write failure is only logged, and the File is returned anyway.
        if(file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e){
            ShowLog.show("Error", e.toString());
        }
        return file;
    }
    /**
     * Shows each subject's name and post limit. A limit of -1 hides the label; 0 shows it and
     * makes the row show a toast instead of selecting; any other value shows it and lets the row
     * select the subject.
     */
    public class CitiesAdapter extends BaseAdapter implements ListAdapter {
        @Override
        public int getCount() {
            return subjects.size();
        }

        @Override
        public Object getItem(int pos) {
            // getItem and getItemId both return the position itself.
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View view = LayoutInflater.from(context).inflate(R.layout.item_custom_list, null, false);
            try {
                TextView tv = view.findViewById(R.id.text1);
                tv.setText(subjects.get(position).name);
            }catch(Exception e){}
            ChangeFont.setFont(context,view,"sans.ttf");
            if(subjects.get(position).limit==0){
                view.findViewById(R.id.limit).setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.limit)).setText(String.format(getResources().getString(R.string.limitPost),subjects.get(position).limit));
                // Rows with a limit of 0 can't be picked; a tap shows the limit-reached message.
                view.setOnClickListener(v -> MyToast.createText(context, getResources().getString(R.string.limitEnd), 0));
            }
            else {
                if(subjects.get(position).limit==-1)
                    view.findViewById(R.id.limit).setVisibility(View.GONE);
                else {
                    view.findViewById(R.id.limit).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.limit)).setText(String.format(getResources().getString(R.string.limitPost), subjects.get(position).limit));
                }
                // position is captured per row, so a tap selects the subject at that index.
                view.setOnClickListener(v -> selectSubject(position));
            }
            return view;
        }
    }


    /**
     * Posts the form fields from params and whichever attachment files are set to the createPost
     * endpoint as multipart data, updating the progress bar as the body is written, then acts on
     * the JSON reply.
     */
    private class SendMessageWithFileTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            InputStream inputStream = null;
            String result = "";
            StringBuilder sb = new StringBuilder();
            HttpClient httpclient = new DefaultHttpClient();
            MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
            // httpPost is kept in the activity field, not a local.
            httpPost = new HttpPost(Variables.defApi + "/createPost/");
            multipartEntity.addTextBody("accId", params[0]);
            multipartEntity.addTextBody("subjectId", params[2]);
            multipartEntity.addTextBody("text", params[3]);
            multipartEntity.addTextBody("fileType", params[4]);
            multipartEntity.addTextBody("type", params[5]);
            // Progress arrives on the upload thread, so the view updates are posted to the main
            // thread. The label moves along with the bar: with a bar max of 100, progress 50 and a
            // screen 1080 pixels wide, it sits at 0.5*1080-20 = 520.
            ProgressHttpEntityWrapper.ProgressCallback progressCallback = new ProgressHttpEntityWrapper.ProgressCallback() {
                @Override
                public void progress(float progress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pr.setProgress((int)progress);
                            float prog = (float)pr.getProgress()/pr.getMax();
                            progresstext.setText(""+(int)progress);
                            progresstext.setX((prog*ScreenManager.getScreenWith(context))-20);
                        }
                    });
                }
            };
            // Each part is added only when its file is set, so a text-only post sends just the
            // five text fields.
            if(attach!=null) multipartEntity.addPart("file", new FileBody(attach));
            if(videoAttach!=null)multipartEntity.addPart("video", new FileBody(videoAttach));
            if(fileAttach!=null) multipartEntity.addPart("attach", new FileBody(fileAttach));
            httpPost.setEntity(new ProgressHttpEntityWrapper(multipartEntity.build(),progressCallback));
            try {
                HttpResponse httpResponse = httpclient.execute(httpPost);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                ShowLog.show("status",""+statusCode);
                if(statusCode>-1) {
                    HttpEntity httpEntity = httpResponse.getEntity();
                    inputStream = httpEntity.getContent();
                    // The body is read line by line into sb, with line breaks dropped, before
                    // being parsed as JSON.
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                    String line = null;
                    while ((line = br.readLine()) != null)  sb.append(line);
                    inputStream.close();
                }
                else
                    ShowLog.show("JSON","Failed to download file");
            } catch (Exception e){
                ShowLog.show("JSON","Failed to download file1    "+e);
            }
            // If the request throws, whatever was read so far is returned, possibly nothing. The
            // JSON parse in onPostExecute then throws, and the catch there lets the user send again.
            result=sb.toString();
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject json = new JSONObject(result);
                Log.e("ff",result);
                // "ok" closes the screen with a success toast; "-10" shows the bad-word message;
                // any other value, or a reply that doesn't parse, hides the progress and shows the
                // send error. Every path but "ok" clears isSending so the user can send again.
                if (json.getString("result").equals("ok")) {
                    MyToast.createText(context, R.string.sendPostOk, Toast.LENGTH_SHORT);
                    finish();
                }
                else if(json.getString("result").equals("-10")){
                    isSending=false;
                    pr.setVisibility(View.GONE);
                    progresstext.setVisibility(View.GONE);
                   MyToast.createText(context, R.string.badWordError,0);
                }

                else{
                    pr.setVisibility(View.GONE);
                    progresstext.setVisibility(View.GONE);
                    isSending=false;
                    MyToast.createText(context, R.string.sendError,0);
                }
            } catch (Exception e) {
                ShowLog.show("ReadMahfelJSONFeedTask","" +e);
                pr.setVisibility(View.GONE);
                progresstext.setVisibility(View.GONE);
                isSending=false;
                MyToast.createText(context, R.string.sendError,0);
            }
        }
    }
}
