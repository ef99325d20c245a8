/*
 * A profile edit form for the UserModel passed in the "user" extra. It fills the fields from the
 * user's profile and builds a province spinner from MainActivity.provinceList with a placeholder
 * first. A dependent city spinner is rebuilt on every province selection. A picked image is
 * previewed and compressed to a JPEG file, and that file's path is kept. On submit the form is
 * checked for a province, a city and a name, then sent as a multipart update. On success the
 * profile is marked filled in AppClass, and SplashActivity is started before this screen finishes.
 */
package net.seltetor.shahrdary.activitys;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;

import de.hdodenhof.circleimageview.CircleImageView;

import dmax.dialog.SpotsDialog;

import id.zelory.compressor.Compressor;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.util.ArrayList;

import net.seltetor.shahrdary.AppClass;
import net.seltetor.shahrdary.R;
import net.seltetor.shahrdary.customClasses.CityAdapter;
import net.seltetor.shahrdary.customClasses.ProvinceAdapter;
import net.seltetor.shahrdary.helper.Utils;
import net.seltetor.shahrdary.models.CityModel;
import net.seltetor.shahrdary.models.ProvinceModel;
import net.seltetor.shahrdary.models.UserModel;
import net.seltetor.shahrdary.networking.ApiInterface;
import net.seltetor.shahrdary.networking.RetrofitProvider;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity {

    private ApiInterface api;
    private CircleImageView profile_image;
    private EditText profile_name;
    private RadioGroup profile_gender;
    /**
     * Path of the compressed image. "" means no new image was produced, and updateProfile then
     * leaves img unchanged.
     */
    private String profileImage = "";
    private Spinner profile_city;
    private Spinner profile_province;
    private EditText profile_year;
    private EditText profile_month;
    private EditText profile_day;
    /**
     * Assigned only when profileImage is non-empty; otherwise it stays null when passed to
     * Utils.profileImageBuilder.
     */
    private File img;
    private ProvinceAdapter pAdapter;
    /**
     * Set to true only when the user already has a stored province. It is never reset, so every
     * later rebuild of the city spinner, including ones after the user picks another province,
     * tries to select the stored city.
     */
    private Boolean waitForSelectCity = false;
    private UserModel user;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setNavigationBarColor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // The Intent must carry extras with a Serializable UserModel under "user"; otherwise this
        // line throws.
        user = (UserModel) getIntent().getExtras().getSerializable("user");

        api = new RetrofitProvider().getApi();

        initViews();
    }

    private void initViews() {
        profile_image = findViewById(R.id.profile_image);
        LinearLayout change_profile_image = findViewById(R.id.change_profile_image);

        profile_name = findViewById(R.id.profile_fl_name);
        profile_year = findViewById(R.id.profile_year);
        profile_month = findViewById(R.id.profile_month);
        profile_day = findViewById(R.id.profile_day);

        profile_gender = findViewById(R.id.profile_gender);
        profile_city = findViewById(R.id.profile_city);
        profile_province = findViewById(R.id.profile_province);

        change_profile_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens a single-image picker; its result comes back through onActivityResult.
                ImagePicker.create(ProfileActivity.this)
                        .single()
                        .toolbarImageTitle("انتخاب عکس")
                        .toolbarDoneButtonText("ذخیره")
                        .toolbarFolderTitle("پوشه ها")
                        .start();
            }
        });

        initProvinceSpinner();

        setData();
    }

    private void initProvinceSpinner() {
        // Index 0 holds the "استان" placeholder. isSpinnerDefaultSelected compares the selected
        // text against it to detect that no real province was chosen.
        ArrayList<ProvinceModel> provinceModels = new ArrayList<>();
        ProvinceModel provinceModel = new ProvinceModel();
        provinceModel.setName("استان");
        provinceModels.add(provinceModel);
        // Relies on MainActivity's static province list being loaded already. If it is empty, the
        // spinner shows only the placeholder.
        provinceModels.addAll(MainActivity.provinceList);

        pAdapter = new ProvinceAdapter(this, R.layout.spinner_layout, provinceModels);
        profile_province.setAdapter(pAdapter);

        profile_province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // A real province gives the city spinner a placeholder plus that province's
                // cities. The province placeholder gives a list holding only the "شهر"
                // placeholder, so validation in onProfileUpdateClick blocks submission.
                if (!isSpinnerDefaultSelected(profile_province)) {
                    initCitySpinner(pAdapter.getItem(i).getCitys(), true);
                } else {
                    ArrayList<CityModel> emptyCitylist = new ArrayList<>();
                    CityModel model = new CityModel();
                    model.setName("شهر");
                    emptyCitylist.add(model);
                    initCitySpinner(emptyCitylist, false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The listener is registered before this selection and the flag is set first, so the
        // resulting onItemSelected call rebuilds the city spinner and also preselects the stored
        // city.
        if (user.getProfile() != null && user.getProfile().getProvince() != null) {
            waitForSelectCity = true;
            profile_province.setSelection(pAdapter.getPosition(fixNullValue(user.getProfile().getProvince())));
        }
    }

    /**
     * needDefault true puts the "شهر" placeholder before the given cities. With false the list is
     * used as is, because the caller already passes a placeholder-only list.
     */
    private void initCitySpinner(ArrayList<CityModel> list, Boolean needDefault) {
        ArrayList<CityModel> citys = new ArrayList<>();

        CityAdapter cAdapter;
        if (needDefault) {
            CityModel cityModel = new CityModel();
            cityModel.setName("شهر");
            citys.add(cityModel);
            citys.addAll(list);

            cAdapter = new CityAdapter(this, R.layout.spinner_layout, citys);
        } else {
            cAdapter = new CityAdapter(this, R.layout.spinner_layout, list);
        }
        profile_city.setAdapter(cAdapter);

        if (waitForSelectCity) {
            // getProfile() is non-null here because waitForSelectCity is set only when the profile
            // and its province exist.
            profile_city.setSelection(cAdapter.getPosition(fixNullValue(user.getProfile().getCity())));
        }
    }

    private void setData() {
        // With no profile, the form stays blank and the spinners keep their placeholders.
        if (user.getProfile() == null) {
            return;
        }

        // The stored image value is appended to a fixed base URL to build the picture address.
        Glide.with(this).load("http://reports.example/" + user.getProfile().getImage()).into(profile_image);
        profile_name.setText(fixNullValue(user.getProfile().getName()));
        profile_year.setText(fixNullValue(user.getProfile().getYear()));
        profile_month.setText(fixNullValue(user.getProfile().getMonth()));
        profile_day.setText(fixNullValue(user.getProfile().getDay()));

        // Any sex value other than "female", compared ignoring case, checks the second radio
        // button, and getSex() must not be null.
        if (user.getProfile().getSex().equalsIgnoreCase("female")) {
            checkRadioButton(0);
        } else {
            checkRadioButton(1);
        }

    }

    private void checkRadioButton(int index) {
        // Assumes the RadioGroup's children at indexes 0 and 1 are the radio buttons themselves.
        RadioButton button = (RadioButton) profile_gender.getChildAt(index);
        button.setChecked(true);
    }

    public void onProfileBackClick(View view) {
        finish();
    }

    private String getSpinnerValue(Spinner spinner) {
        // The selected item's text is used both for the placeholder checks and as the province or
        // city value sent in updateProfile.
        return spinner.getSelectedItem().toString() == null ? "" : spinner.getSelectedItem().toString();
    }

    private Boolean isSpinnerDefaultSelected(Spinner spinner) {
        // Both placeholder texts are checked for either spinner, so "استان" or "شهر" selected in
        // either one counts as unselected.
        return getSpinnerValue(spinner).equalsIgnoreCase("استان") || getSpinnerValue(spinner).equalsIgnoreCase("شهر");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // shouldHandle filters the result to the picker's own request; other results go straight
        // to super.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            Image image = ImagePicker.getFirstImageOrNull(data);

            compressImage(new File(image.getPath()));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void compressImage(File file) {
        // The preview loads the original file at once, before compression finishes.
        Glide.with(this).load(file).into(profile_image);

        File newFile = new File(Environment.getExternalStorageDirectory() + "/moshkelat_shahri/comp/");
        // Prefixing the current time keeps names unique; picking photo.jpg at time 1234 gives
        // 1234photo.jpg.
        String fileName = System.currentTimeMillis() + file.getName();

        try {
            // Scales the image to fit within 640x480 and writes a JPEG at quality 60 into the comp
            // folder, blocking the calling thread until done.
            File compressedImageFile = new Compressor(this)
                    .setMaxWidth(640)
                    .setMaxHeight(480)
                    .setQuality(60)
                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setDestinationDirectoryPath(newFile.getAbsolutePath())
                    .compressToFile(file, fileName);

            profileImage = compressedImageFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "مشکلی در ذخیره تصویر به وجود آمده است!", Toast.LENGTH_SHORT).show();
        }
    }

    private void updateProfile() {
        final Dialog loadingDialog = new SpotsDialog.Builder().setContext(this).setMessage("در حال ارسال اطلاعات").build();
        loadingDialog.show();

        // When no new image exists, img keeps whatever it held before, which is null on the first
        // submit.
        if (!profileImage.equalsIgnoreCase("")) {
            img = new File(profileImage);
        }
        // Arguments are wrapped one by one and must follow the order of
        // ApiInterface.updateProfile: token, name, gender, image, day, month, year, province and
        // city. The date parts go as raw text.
        Call<ResponseBody> call = api.updateProfile(Utils.textBuilder(AppClass.getApiToken()),
                Utils.textBuilder(getText(profile_name)), Utils.textBuilder(getGender()),
                Utils.profileImageBuilder(img),
                Utils.textBuilder(getText(profile_day)), Utils.textBuilder(getText(profile_month)),
                Utils.textBuilder(getText(profile_year)), Utils.textBuilder(getSpinnerValue(profile_province)),
                Utils.textBuilder(getSpinnerValue(profile_city)));

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                loadingDialog.dismiss();

                // finish() comes after startActivity so this form leaves the back stack once
                // SplashActivity is launched.
                if (response.isSuccessful()) {
                    AppClass.saveProfileFilled(true);
                    startActivity(new Intent(ProfileActivity.this,SplashActivity.class));
                    finish();
                } else {
                    // The error body is expected to be JSON with an "error" string. Anything else
                    // falls to the generic toast.
                    try {
                        String res = response.errorBody().string();

                        JSONObject object = new JSONObject(res);
                        Toast.makeText(ProfileActivity.this, object.getString("error"), Toast.LENGTH_SHORT).show();
                        Utils.log("updateProfileError : " + res);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(ProfileActivity.this, "مشکلی در ارسال اطلاعات به وجود آمده است!", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure only dismisses the dialog and logs; the user sees no message.
                loadingDialog.dismiss();
                Utils.log("MSG : " + t.getMessage());
            }
        });
    }

    private String getText(EditText editText) {
        return editText.getText().toString();
    }

    private String getGender() {
        // With nothing checked, getCheckedRadioButtonId returns -1 and findViewById gives null,
        // which yields "".
        RadioButton button = findViewById(profile_gender.getCheckedRadioButtonId());
        if (button == null || button.getText() == null) {
            return "";
        }
        // Any checked button whose text is not "مرد" is sent as "female".
        if (button.getText().toString().equalsIgnoreCase("مرد")) {
            return "male";
        } else {
            return "female";
        }
    }

    public void onProfileUpdateClick(View view) {
        // Blocks submission while either spinner shows a placeholder or the name is empty. Date
        // fields and gender are not checked.
        if (isSpinnerDefaultSelected(profile_province) || isSpinnerDefaultSelected(profile_city) || getText(profile_name).equalsIgnoreCase("")) {
            Toast.makeText(this, "لطفا تمام فیلد ها را وارد کنید!", Toast.LENGTH_SHORT).show();
        } else {
            updateProfile();
        }
    }

    private String fixNullValue(String value) {
        return value == null ? "" : value;
    }
}
