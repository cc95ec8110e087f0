/*
 * Runs a profile editing screen. On start it fills the form from the stored session values and the
 * local database: sex, name, national code, birth date, state, city and picture. On submit,
 * checkFields validates the form and CheckTask asks the server about the user name. EditProTask
 * then posts the fields, and a cropped picture when one was chosen, as a multipart upload and
 * shows the upload progress. The click listeners, spinners and dialogs all write shared fields
 * (selectedSex, year, month, day, cityCode, attach, isSending) that the tasks read later, so the
 * order is always changePro, then CheckTask, then EditProTask. On success the returned values go
 * into the "session" preferences and the main screen starts over.
 */
package com.drariren.iranhdm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;
import com.drariren.iranhdm.Tools.ChangeFont;
import com.drariren.iranhdm.Tools.Coding;
import com.drariren.iranhdm.Tools.ConnectToNet;
import com.drariren.iranhdm.Tools.ImageCaching;
import com.drariren.iranhdm.Tools.MyToast;
import com.drariren.iranhdm.Tools.Mydatabase;
import com.drariren.iranhdm.Tools.PersianCalendar;
import com.drariren.iranhdm.Tools.ProgressHttpEntityWrapper;
import com.drariren.iranhdm.Tools.ScreenManager;
import com.drariren.iranhdm.Tools.SessionManager;
import com.drariren.iranhdm.Tools.ShowLog;
import com.drariren.iranhdm.Tools.Variables;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class EditProfileActivity extends AppCompatActivity {
    /**
     * One dialog, built in onCreate and reused, for asking whether to leave while an upload runs;
     * onBackPressed sets its buttons and message again on each use.
     */
    AlertDialog alertDialog;
    final int MAN_SELECT = 1;
    final int WOMAN_SELECT = 2;
    /**
     * 0 means no sex chosen yet and fails checkFields; the buttons set it to MAN_SELECT (1) or
     * WOMAN_SELECT (2), and setData may load it from the stored value.
     */
    int selectedSex = 0;
    EditText presenterE;
    Button manSelect, womanSelect;
    Mydatabase db;
    Button change, cityB, stateB;
    Dialog changePassDialog;
    Activity context;
    TextView yourCode;
    /**
     * Assigned nowhere in this class.
     */
    String newPass = "";
    EditText nationalCodeE, phoneE, userNameE, nameE, familyE, bio;
    CropImageView mCropView;
    ImageView profilePic;
    ProgressBar pr;
    TextView progressText;

    /**
     * Each list starts with a placeholder label at index 0, so a spinner position of 0 means
     * nothing was chosen.
     */
    ArrayList<String> years = new ArrayList();
    ArrayList<String> months = new ArrayList();
    ArrayList<String> days = new ArrayList();
    ArrayAdapter<String> dataAdapter;
    ArrayAdapter<String> daysAdapter;
    ArrayAdapter<String> monthAdapter;
    /**
     * Hold spinner positions, not calendar values: year is the offset from 1350, and month and day
     * are the month and day numbers. A 0 in any of them means the placeholder is still selected.
     */
    int year = 0, month = 0, day = 0;
    /**
     * The cropped picture to upload; it stays null until a crop succeeds, and EditProTask adds a
     * "file" part only when it is set.
     */
    java.io.File attach = null;
    HttpPost httpPost = null;
    Spinner daySpinner,yearSpinner,monthSpinner;
    /**
     * True from the moment CheckTask starts the upload until EditProTask reports a failure; while
     * it is true, onBackPressed asks before leaving.
     */
    boolean isSending = false;

    int statePosition = 0;
    ArrayList<String> states = new ArrayList<>();
    ArrayList<String> citys = new ArrayList<>();
    Dialog selectStateDialog;
    /**
     * "0" is the no-city value; checkFields rejects it, and the state or city dialog, or a stored
     * session value, replaces it.
     */
    String cityCode = "0";
    /**
     * Set once a state is known, either picked in the dialog or loaded in setData; until then the
     * city button only shows a toast, because citys would not match a state.
     */
    boolean selectState = false;

    @Override
    public void onBackPressed() {
        // While an upload is running, the confirm dialog is shown instead of leaving.
        if (!isSending) {
            super.onBackPressed();
        }else {
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing the flag first makes the recursive onBackPressed call take the
                    // normal branch and leave the screen.
                    isSending = false;
                    onBackPressed();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setMessage(getResources().getString(R.string.editBackpressMessage));
            alertDialog.show();

        }

    }

    /**
     * The call order matters: initViews must find the views and build the spinners before setData
     * writes into them, and checkSelected then styles the sex buttons from the loaded value.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        context = this;
        alertDialog = new AlertDialog.Builder(context).create();
        db = new Mydatabase(context);
        initViews();
        Variables.hideSoftInputFromWindow(this);
        // Fills the form from the session values; it may set selectedSex and the spinner
        // positions.
        setData();
        checkSelected();
        manSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedSex = MAN_SELECT;
                checkSelected();
            }
        });
        womanSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedSex = WOMAN_SELECT;
                checkSelected();
            }
        });
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePro();
            }
        });
        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");
    }

    /**
     * Finds the form views and sets up the spinners, the state list and the shared state/city
     * dialog. initArrays runs before initSpinners because the adapters wrap those lists.
     */
    void initViews() {
        presenterE = findViewById(R.id.presenterE);
        manSelect = findViewById(R.id.manSelect);
        womanSelect = findViewById(R.id.womanSelect);
        phoneE = findViewById(R.id.phoneE);
        userNameE = findViewById(R.id.userNameE);
        nameE = findViewById(R.id.name);
        familyE = findViewById(R.id.family);
        nationalCodeE = findViewById(R.id.nationalCode);
        bio = findViewById(R.id.bio);
        change = findViewById(R.id.sendButton);
        profilePic = findViewById(R.id.profilePic);
        stateB = findViewById(R.id.stateB);
        cityB = findViewById(R.id.cityB);
        pr = findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.progressText);
        yourCode = findViewById(R.id.yourCode);
        initArrays();
        initSpinners();
        initCityDialog();
        // Tapping the picture and tapping the change button both open the same image picker.
        profilePic.setOnClickListener(imagePicker);
        findViewById(R.id.changePic).setOnClickListener(imagePicker);

        // A single dialog serves both the state list and the city list; each button sets a new
        // adapter on its list before showing it.
        selectStateDialog = new Dialog(context);
        selectStateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        selectStateDialog.setContentView(R.layout.dialog_cities);
        // The state list is shown with setPos true, so tapping a row picks a state and loads its
        // cities.
        stateB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CitiesAdapter ta = new CitiesAdapter(context, states, true);
                    ((ListView) selectStateDialog.findViewById(R.id.listC)).setAdapter(ta);
                } catch (Exception e) {
                    ShowLog.show("Tag1", " ---> " + e);
                }

                selectStateDialog.show();
            }
        });
        // The city list is shown with setPos false, so tapping a row only sets the city code.
        cityB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectState) {
                    try {
                        CitiesAdapter ta = new CitiesAdapter(context, citys, false);
                        ((ListView) selectStateDialog.findViewById(R.id.listC)).setAdapter(ta);
                    } catch (Exception e) {
                        ShowLog.show("Tag2", " ---> " + e);
                    }

                    selectStateDialog.show();
                } else {
                    MyToast.createText(context, "ابتدا استان مورد نظر را انتخاب کنید.", Toast.LENGTH_SHORT);
                }

            }
        });
    }

    /**
     * Reads the state names from the local database; each CitiesAdapter for states shows this
     * list.
     */
    void initCityDialog() {
        states = db.getStates();
    }

    /**
     * Opens the picker for a single image with request code 1; onActivityResult matches that code.
     */
    View.OnClickListener imagePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImagePicker.create(context)
                    .folderMode(true)
                    .folderTitle("Folder")
                    .single()
                    .start(1);
        }
    };

    /**
     * Builds the spinner lists after each placeholder entry: 49 years (1351 to 1399), 31 days and
     * the 12 month names. Position p in the year list is therefore the year 1350 + p; for example,
     * position 30 is 1380.
     */
    void initArrays() {
        years.add("سال");
        months.add("ماه");
        days.add("روز");
        // The loop runs for i from 1 to 49, so position i holds 1350 + i and the last year is
        // 1399.
        for (int i = 1; i < 50; i++) {
            years.add(String.valueOf(1350 + i));
        }
        for (int j = 1; j < 32; j++) {
            days.add(String.valueOf(j));
        }
        months.add("فروردین");
        months.add("اردیبهشت");
        months.add("خرداد");
        months.add("تیر");
        months.add("مرداد");
        months.add("شهریور");
        months.add("مهر");
        months.add("آبان");
        months.add("آذر");
        months.add("دی");
        months.add("بهمن");
        months.add("اسفند");

    }

    /**
     * Sets up the year, month and day spinners with the same styling: centered text in the app
     * font, and a gray placeholder at position 0. Chosen items are white in the closed spinner and
     * black in the drop-down list. Each listener stores only the selected position in year, month
     * or day.
     */
    void initSpinners() {


        yearSpinner = findViewById(R.id.yearSpinner);
        dataAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, years) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                ChangeFont.setFont(context, v, "sans.ttf");
                ((TextView) v).setGravity(Gravity.CENTER);
                if (position == 0) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.gray));
                } else {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.white));

                }
                return v;
            }

            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);

                ChangeFont.setFont(context, v, "sans.ttf");
                ((TextView) v).setGravity(Gravity.CENTER);
                if (position == 0) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.gray));
                } else {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.black));
                }
                return v;

            }
        };
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(dataAdapter);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The stored value is the position; CheckTask adds 1350 back when it builds the
                // birth date.
                year = position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        monthSpinner = findViewById(R.id.monthSpinner);
        monthAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, months) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                ChangeFont.setFont(context, v, "sans.ttf");
                ((TextView) v).setGravity(Gravity.CENTER);
                if (position == 0) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.gray));
                } else {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.white));

                }
                return v;
            }

            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);

                ChangeFont.setFont(context, v, "sans.ttf");
                ((TextView) v).setGravity(Gravity.CENTER);
                if (position == 0) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.gray));
                } else {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.black));
                }
                return v;
            }
        };
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                month = position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        monthSpinner.setAdapter(monthAdapter);


        daySpinner = findViewById(R.id.daySpinner);
        daysAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, days) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                ChangeFont.setFont(context, v, "sans.ttf");
                ((TextView) v).setGravity(Gravity.CENTER);
                if (position == 0) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.gray));
                } else {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.white));

                }
                return v;
            }

            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);

                ChangeFont.setFont(context, v, "sans.ttf");
                ((TextView) v).setGravity(Gravity.CENTER);
                if (position == 0) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.gray));
                } else {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.black));
                }
                return v;

            }
        };
        daysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                day = position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        daySpinner.setAdapter(daysAdapter);
    }

    /**
     * Only updates the look of the buttons. With selectedSex at 0, both buttons keep their current
     * style.
     */
    void checkSelected() {
        if (selectedSex == MAN_SELECT) {
            manSelect.setBackground(getResources().getDrawable(R.drawable.buuton_back_selected));
            womanSelect.setBackground(getResources().getDrawable(R.drawable.buuton_back));
            manSelect.setTextColor(Color.parseColor("#ffffff"));
            womanSelect.setTextColor(Color.parseColor("#8e8e8e"));
        } else if (selectedSex == WOMAN_SELECT) {
            manSelect.setBackground(getResources().getDrawable(R.drawable.buuton_back));
            womanSelect.setBackground(getResources().getDrawable(R.drawable.buuton_back_selected));
            womanSelect.setTextColor(Color.parseColor("#ffffff"));
            manSelect.setTextColor(Color.parseColor("#8e8e8e"));
        }
    }

    /**
     * Validates the form, then has CheckTask check the user name before the upload. The button is
     * made unclickable to block a second submit while this one runs.
     */
    void changePro() {
        if (checkFields()) {
            change.setClickable(false);
            ConnectToNet net = new ConnectToNet();
            net.setMethod("checkUserName");
            net.setParametrs(SessionManager.getAccountId(false));
            net.setParametrs(userNameE.getText().toString());
            new CheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, net);
        }
    }

    /**
     * Checks the form in a fixed order and stops at the first failure, showing a toast or a field
     * error for it. It returns true only when every check passes.
     */
    boolean checkFields() {
        if (selectedSex == 0) {
            MyToast.createText(context, getResources().getString(R.string.selectSex), Toast.LENGTH_SHORT);
            return false;
        } else if (nameE.getText().toString().trim().length() == 0) {
            nameE.setError(getResources().getString(R.string.enterName));
            return false;
        } else if (familyE.getText().toString().trim().length() == 0) {
            familyE.setError(getResources().getString(R.string.enterFamily));
            return false;
        } else if (nationalCodeE.getText().toString().trim().length() == 0 || !checkNatioanlCode(nationalCodeE)) {
            nationalCodeE.setError(getResources().getString(R.string.nationalCodeErrore));
            return false;
        } else if (year == 0 || month == 0 || day == 0) {
            MyToast.createText(context, getResources().getString(R.string.selectBirthDate), Toast.LENGTH_SHORT);
            return false;
        } else if (month > 6 && day == 31) {
            MyToast.createText(context, getResources().getString(R.string.birthDateError), Toast.LENGTH_SHORT);
            return false;
        } else if (cityCode.equals("0")) {
            MyToast.createText(context, getResources().getString(R.string.cityError), Toast.LENGTH_SHORT);
            return false;
        }

        return true;
    }

    /**
     * Checks a 10-digit national code by its check digit. A code made of one repeated digit, such
     * as 1111111111, is always refused. A non-digit character would make Integer.parseInt throw
     * NumberFormatException.
     */
    boolean checkNatioanlCode(EditText inputData) {

        boolean correctCode = false;

        // Step 1: Check that nationalCode string is composed of 10 characters.

        if (inputData.length() != 10) {
            return false;
        } else {

            // Step 2: Check that not all digits are the same...
            boolean allDigitSame = true;
            String input = inputData.getText().toString();
            int check = 0;

            // Compares each character with the one before it; the first difference ends the loop
            // with allDigitSame false.
            for (int i = 1; i < 10; i++) {
                check = input.charAt(i);
                if (check != input.charAt(i - 1)) {
                    allDigitSame = false;
                    break;
                }
            }
            if (!allDigitSame) {
                // Step 3: Check control digit for this nationalCode number...
                int control = Integer.parseInt(Character.toString(inputData.getText().toString().charAt(9)));

                // The first nine digits are weighted 10 down to 2, from the left, and the sum is
                // taken mod 11. For 0000000019, s = 1 × 2 = 2, and 2 mod 11 = 2.
                int s = 0;

                s += (Integer.parseInt(Character.toString(inputData.getText().toString().charAt(8)))) * 2;
                s += (Integer.parseInt(Character.toString(inputData.getText().toString().charAt(7)))) * 3;
                s += (Integer.parseInt(Character.toString(inputData.getText().toString().charAt(6)))) * 4;
                s += (Integer.parseInt(Character.toString(inputData.getText().toString().charAt(5)))) * 5;
                s += (Integer.parseInt(Character.toString(inputData.getText().toString().charAt(4)))) * 6;
                s += (Integer.parseInt(Character.toString(inputData.getText().toString().charAt(3)))) * 7;
                s += (Integer.parseInt(Character.toString(inputData.getText().toString().charAt(2)))) * 8;
                s += (Integer.parseInt(Character.toString(inputData.getText().toString().charAt(1)))) * 9;
                s += (Integer.parseInt(Character.toString(inputData.getText().toString().charAt(0)))) * 10;
                s %= 11;

                // A remainder below 2 must equal the check digit itself; otherwise the check digit
                // must be 11 − s. For the example, 11 − 2 = 9 matches the last digit, so the code
                // passes.
                if (s < 2 && control == s) {
                    correctCode = true;
                } else if (s >= 2 && control == (11 - s)) {
                    correctCode = true;
                }
            }
        }


        return (correctCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the picker started with code 1 and finished with RESULT_OK are
        // handled; single mode means the first image is the chosen one.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            List<Image> images = ImagePicker.getImages(data);
            showCrop(images.get(0).getPath());

        }
    }

    /**
     * Loads the chosen image into a crop dialog with rotate buttons. On crop, CropCallback gets
     * the bitmap, which saveBitmapToFile writes to the cache; the result is kept in attach for the
     * upload and shown in profilePic. The load and save callbacks do nothing.
     */
    public void showCrop(String path) {
        final Dialog clean = new Dialog(this);
        clean.requestWindowFeature(Window.FEATURE_NO_TITLE);
        clean.setContentView(R.layout.dialog_crop_profile);
        mCropView = clean.findViewById(R.id.cropImageView);
        mCropView.setAnimationEnabled(true);
        clean.findViewById(R.id.crop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startCrop also saves its output to this file on external storage; the upload
                // reads the copy that saveBitmapToFile writes instead.
                Uri outputUri = Uri.fromFile(new java.io.File(Environment.getExternalStorageDirectory() + "/choobid/.catch/l.jpg"));
                mCropView.startCrop(
                        outputUri
                        , new CropCallback() {
                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                attach = saveBitmapToFile(bitmap);
                                profilePic.setImageBitmap(bitmap);
                                clean.dismiss();
                            }

                            @Override
                            public void onError() {

                            }
                        }, new SaveCallback() {
                            @Override
                            public void onSuccess(Uri outputUri) {

                            }

                            @Override
                            public void onError() {

                            }
                        });
            }
        });
        clean.findViewById(R.id.rotateL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
            }
        });
        clean.findViewById(R.id.rotateR).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);

            }
        });
        clean.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clean.dismiss();
            }
        });
        Uri inputUri = Uri.fromFile(new java.io.File(path));
        mCropView.startLoad(inputUri, new LoadCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {

            }
        });
        clean.show();
    }


    /**
     * Writes the bitmap as a quality-100 JPEG to crop.jpg in the image cache and returns that
     * file. An IOException is only logged, and the file is still returned.
     */
    public File saveBitmapToFile(Bitmap bitmap) {
        // Wide images are scaled to 1080 pixels across, keeping the ratio with integer math; for
        // example, 2160 × 1440 gives a height of 1080 × 1440 / 2160 = 720.
        if (bitmap.getWidth() > 1080) {
            bitmap = Bitmap.createScaledBitmap(bitmap, 1080, 1080 * bitmap.getHeight() / bitmap.getWidth(), false);
        }

        File imageFile = new File(ImageCaching.cacheDirectory + "/crop.jpg");
        // Any crop.jpg from an earlier crop is deleted first, so the file holds only this bitmap.
        if (imageFile.exists()) {
            imageFile.delete();
        }
        try {
            OutputStream fOut = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            ShowLog.show("Error", e.toString());
        }
        return imageFile;
    }

    /**
     * Posts the profile to the editProfile endpoint as multipart form data. The strings come from
     * CheckTask in a fixed order: sex, name, family, national code, slogan, birth date in
     * milliseconds, user name and presenter. The upload progress goes to the progress bar on the
     * UI thread.
     */
    private class EditProTask extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... postData) {
            StringBuilder sb = new StringBuilder();
            HttpClient httpclient = new DefaultHttpClient();

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();

            httpPost = new HttpPost(Variables.defApi + "/editProfile/");
            builder.addTextBody("accId", SessionManager.getAccountId(true));
            builder.addTextBody("male", postData[0]);
            builder.addTextBody("name", postData[1]);
            builder.addTextBody("family", postData[2]);
            builder.addTextBody("nationalCode", postData[3]);
            builder.addTextBody("slogan", postData[4]);
            builder.addTextBody("birthDate", postData[5]);
            builder.addTextBody("userName", postData[6]);
            builder.addTextBody("fileType", ".jpg");
            // cityCode is read from the activity field at send time rather than passed in
            // postData.
            builder.addTextBody("cityCode", cityCode);
            builder.addTextBody("presenter", postData[7]);

            // The callback runs on the upload thread, so the view updates are posted to the UI
            // thread.
            ProgressHttpEntityWrapper.ProgressCallback progressCallback = new ProgressHttpEntityWrapper.ProgressCallback() {
                @Override
                public void progress(final float progress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pr.setProgress((int) progress);
                            float per = (float) pr.getProgress() / pr.getMax();
                            progressText.setText((int) progress + "");
                            // Moves the label along with the bar: with a bar maximum of 100 and
                            // progress 50, per is 0.5 and the label sits at half the screen width
                            // minus 20 pixels.
                            progressText.setX(per * ScreenManager.getScreenWith(context) - 20);

                        }
                    });
                }


            };

            // The file part is sent only when a new picture was cropped; otherwise only the text
            // fields go.
            if (attach != null) {
                builder.addPart("file", new FileBody(attach));
            }
            httpPost.setEntity(new ProgressHttpEntityWrapper(builder.build(), progressCallback));
            try {
                HttpResponse response = httpclient.execute(httpPost);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                ShowLog.show("status",statusCode+"");
                // HTTP status codes are never negative, so the body is read for error statuses
                // too.
                if (statusCode > -1) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    content.close();
                } else {
                    ShowLog.show("JSON", "Failed to download file");
                }
            } catch (Exception e) {
                ShowLog.show("JSON", "Failed to download file1" + "    " + e);
            }
            // On any exception the result is an empty string, which makes JSONObject throw in
            // onPostExecute, where the form is given back to the user.
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                JSONObject mainJson = new JSONObject(s);
                // Only the string "true" in "result" counts as success. Each returned field is
                // then copied into the "session" preferences, which SessionManager reads back.
                if (mainJson.getString("result").equals("true")) {
                    SharedPreferences sp = getSharedPreferences("session", MODE_PRIVATE);
                    sp.edit().putString("male", mainJson.getString("male")).apply();
                    sp.edit().putString("nationalCode", mainJson.getString("nationalCode")).apply();
                    sp.edit().putString("feId", mainJson.getString("feId")).apply();
                    sp.edit().putString("name", mainJson.getString("name")).apply();
                    sp.edit().putString("avatar", mainJson.getString("avatar")).apply();
                    sp.edit().putString("family", mainJson.getString("family")).apply();
                    sp.edit().putString("userName", mainJson.getString("userName")).apply();
                    sp.edit().putString("slogan", mainJson.getString("slogan")).apply();
                    sp.edit().putString("birthDate", mainJson.getString("birthDate")).apply();
                    sp.edit().putString("cityCode", mainJson.getString("cityCode")).apply();
                    sp.edit().putString("presenter", mainJson.getString("presenter")).apply();
                    MyToast.createText(context, R.string.editProOk, Toast.LENGTH_SHORT);
                    // finishAffinity closes this task's activities, and MainActivity is started
                    // fresh so it shows the new profile.
                    finishAffinity();
                    Intent i = new Intent(context, MainActivity.class);
                    startActivity(i);
                } else {
                    MyToast.createText(context, R.string.editError, Toast.LENGTH_SHORT);
                    isSending = false;
                    pr.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    change.setClickable(true);
                }
            } catch (Exception e) {
                ShowLog.show("ReadMahfelJSONFeedTask", e + "");
                MyToast.createText(context, R.string.editError, Toast.LENGTH_SHORT);
                isSending = false;
                pr.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                change.setClickable(true);
            }

        }
    }

    /**
     * Fills the form from SessionManager. The phone field is always disabled, and the presenter
     * field is locked once the stored presenter code is not "0". The avatar is loaded from the
     * server when one is stored; otherwise a placeholder image is chosen by the stored "male"
     * value, where "1" gives the boy image.
     */
    public void setData() {
        phoneE.setText(SessionManager.getPhone(false));
        phoneE.setEnabled(false);
        yourCode.setText(getString(R.string.yourCode, SessionManager.getAccountId(false)));
        presenterE.setText(SessionManager.getPresenterCode(false));
        if (!SessionManager.getPresenterCode(false).equals("0")) {
            presenterE.setEnabled(false);
        } else {
            presenterE.setEnabled(true);
        }
        if (!SessionManager.getAvatar(false).equals("")) {
            Picasso.with(context).load(ImageCaching.getThumb(Variables.serverAddress + SessionManager.getAvatar(false), 2)).into(profilePic);
        } else {
            if (SessionManager.getMale(false).equals("1")) {
                profilePic.setImageResource(R.drawable.ic_boy);
            } else {
                profilePic.setImageResource(R.drawable.ic_girl);
            }
        }
        // A stored city restores cityCode, turns on selectState and fills citys with that city's
        // state, so the city button works without a new state pick.
        if (!SessionManager.getCityCode(false).equals("0") && !SessionManager.getCityCode(false).equals("")) {
            cityCode = SessionManager.getCityCode(false);
            selectState = true;
            citys = db.getCitys(db.getStateName(cityCode));
            stateB.setText(db.getStateName(cityCode));
            cityB.setText(db.getCityName(cityCode));
        }
        // The remaining fields load only when a name is stored, which is taken as a profile that
        // was already filled in.
        if (!SessionManager.getName(false).equals("")) {
            // The stored "male" value must be numeric, or parseInt throws; it becomes the
            // selectedSex code.
            selectedSex = Integer.parseInt(SessionManager.getMale(false));
            checkSelected();
            nameE.setText(SessionManager.getName(false));
            userNameE.setText(SessionManager.getUserName(false));
            familyE.setText(SessionManager.getFamily(false));
            nationalCodeE.setText(SessionManager.getNationalCode(false));
            bio.setText(SessionManager.getSlogan(false));
            ShowLog.show("s", SessionManager.getBirthDate() + "");
            // These use the same position mapping as the spinners: year minus 1350, the month
            // number and the day number. The spinner listeners later report the same positions.
            year = PersianCalendar.getPersianYear(new Date(SessionManager.getBirthDate())) - 1350;
            month = PersianCalendar.getPersianMonth(new Date(SessionManager.getBirthDate()));
            day = PersianCalendar.getPersianDayOfMonth(new Date(SessionManager.getBirthDate()));
            // The spinners are moved only for a positive stored birth date; the year, month and
            // day fields above are set either way.
            if (SessionManager.getBirthDate() > 0) {
                yearSpinner.setSelection(PersianCalendar.getPersianYear(new Date(SessionManager.getBirthDate())) - 1350);
                monthSpinner.setSelection(PersianCalendar.getPersianMonth(new Date(SessionManager.getBirthDate())));
                daySpinner.setSelection(PersianCalendar.getPersianDayOfMonth(new Date(SessionManager.getBirthDate())));
            }
        }
    }

    /**
     * Runs changePro's user-name check off the UI thread. A name another account holds stops the
     * edit; any other name goes on to the upload, whose values EditProTask reads by index 0 to 7.
     */
    public class CheckTask extends AsyncTask<ConnectToNet, Void, String> {


        ConnectToNet connection;

        /**
         * Runs the ConnectToNet request built in changePro (method checkUserName, with the account
         * id and then the user name) and returns its raw response.
         */
        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            connection = connectToNets[0];
            return connection.getResult();

        }


        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject main = new JSONObject(s);
                // The name counts as taken only when the server reports true and the typed name
                // differs from the user's own stored name, so keeping the current name always
                // passes.
                if (main.getBoolean("result") && !userNameE.getText().toString().equals(SessionManager.getUserName(false))) {
                    change.setOnClickListener(view -> changePro());
                    userNameE.setError(getResources().getString(R.string.userNameError));
                } else {
                    isSending = true;
                    pr.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.VISIBLE);
                    Variables.hideSoftInputFromWindow(context);
                    // The values are built in the order EditProTask reads them. The birth date
                    // turns the year position back into a calendar year (position 30 gives 1380)
                    // and is sent as epoch milliseconds.
                    String[] params = new String[]{String.valueOf(selectedSex), Coding.getCoded(nameE.getText().toString()), Coding.getCoded(familyE.getText().toString()), Coding.getCoded(nationalCodeE.getText().toString()), Coding.getCoded(bio.getText().toString()), PersianCalendar.getGregorianCalendar((year + 1350), month, day).getTime().getTime() + "", Coding.getCoded(userNameE.getText().toString()), Coding.getCoded(presenterE.getText().toString())};
                    new EditProTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                }
            } catch (Exception e) {
                // A response that is not valid JSON ends the attempt and makes the button
                // clickable again.
                ShowLog.show("tag", e.toString());
                change.setClickable(true);
            }
        }

    }

    /**
     * Lists either states or cities in the shared selection dialog; setP picks the mode. getItem
     * returns the position itself, not the text. getView inflates a new row for every call.
     */
    public class CitiesAdapter extends BaseAdapter implements ListAdapter {
        View title = null;
        private ArrayList<String> jsa;
        boolean setP;

        private CitiesAdapter(Context context, ArrayList<String> ar, boolean setPos) {
            jsa = ar;
            setP = setPos;

        }

        @Override
        public int getCount() {
            return jsa.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup vg) {
            title = LayoutInflater.from(context).inflate(R.layout.item_cities, null, false);
            try {

                final String ss = jsa.get(pos);
                ((TextView) title.findViewById(R.id.name)).setText(ss);
                final int p = pos;
                title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In state mode, the city list is reloaded for the chosen state, and its
                        // first city becomes the default city and city code. A database error is
                        // ignored, but the state is still set.
                        if (setP) {
                            try {
                                // For this one state, its own name is put first in the city list
                                // and used as the default city.
                                if (ss.equals("تهران")) {
                                    citys.clear();
                                    citys.add("تهران");
                                    citys.addAll(db.getCitys(ss));
                                    cityB.setText("تهران");
                                    cityCode = db.getCityCode("تهران");
                                } else {
                                    citys = db.getCitys(ss);
                                    cityB.setText(citys.get(0));
                                    cityCode = db.getCityCode(citys.get(0));

                                }
                            } catch (Exception e) {
                            }
                            selectState = true;
                            stateB.setText(ss);
                            statePosition = p;
                        } else {
                            cityCode = db.getCityCode(ss);
                            cityB.setText(ss);
                            ShowLog.show("Tag", " ---> " + cityCode);
                        }
                        // Both modes close the dialog after a tap.
                        selectStateDialog.dismiss();
                    }
                });
            } catch (Exception e) {
            }
            ChangeFont.setFont(context, title, "sans.ttf");
            return title;
        }
    }
}
