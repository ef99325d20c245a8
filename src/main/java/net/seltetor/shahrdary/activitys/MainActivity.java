/*
 * Acts as the home screen of a city-problem reporting app. It gathers runtime permissions and the
 * device location, then takes the user through a report: take a photo, choose a category,
 * optionally add more images and a voice clip, and upload everything as one multipart request. The
 * report in progress lives in static fields (pictureList, recorded, isSendFromSMS), in the
 * category id kept by AppClass and in finalDialog; both a cancel and a successful upload clear all
 * of them. Control runs from the camera result to onPictureTaken, then to a category dialog that
 * calls onCatSelected, which builds or reshows FinalSubmitDialog; later callbacks add images or
 * audio and finally call onSubmitProblemClick. At start it also checks the stored API token with
 * the server, refreshing the drawer profile or redirecting to the login or profile screen.
 */
package net.seltetor.shahrdary.activitys;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.esafirm.imagepicker.features.ImagePicker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.hdodenhof.circleimageview.CircleImageView;

import dmax.dialog.SpotsDialog;

import id.zelory.compressor.Compressor;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.util.ArrayList;

import net.seltetor.shahrdary.AppClass;
import net.seltetor.shahrdary.Interfaces.AddExtraInterface;
import net.seltetor.shahrdary.Interfaces.SendProblemInterFace;
import net.seltetor.shahrdary.Interfaces.onAddNewExtraListener;
import net.seltetor.shahrdary.Interfaces.onLocationReceiveListener;
import net.seltetor.shahrdary.R;
import net.seltetor.shahrdary.dialogs.ChooseCatDialog;
import net.seltetor.shahrdary.dialogs.ChooseCatForDonedDialog;
import net.seltetor.shahrdary.dialogs.ECitizenDialog;
import net.seltetor.shahrdary.dialogs.FinalSubmitDialog;
import net.seltetor.shahrdary.dialogs.SendWithSMSDialog;
import net.seltetor.shahrdary.dialogs.VoiceRecorderDialog;
import net.seltetor.shahrdary.helper.GPSTracker;
import net.seltetor.shahrdary.helper.MyGPSTracker;
import net.seltetor.shahrdary.helper.Utils;
import net.seltetor.shahrdary.models.ProvinceModel;
import net.seltetor.shahrdary.models.RequestTypeModel;
import net.seltetor.shahrdary.models.UserModel;
import net.seltetor.shahrdary.networking.ApiInterface;
import net.seltetor.shahrdary.networking.RetrofitProvider;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements four listener interfaces so that the dialogs created here, which receive this
 * activity as their listener, can call back into it for categories, extras, voice and location.
 */
public class MainActivity extends AppCompatActivity implements SendProblemInterFace, onAddNewExtraListener, AddExtraInterface, onLocationReceiveListener {

    /**
     * Voice clip attached to the current report; null means no audio, and the value goes unchanged
     * to Utils.voiceBuilder on submit. Because it is static, it is shared across activity
     * instances within the process.
     */
    public static File recorded;
    /**
     * Absolute paths of the compressed JPEGs for the current report, in the order they were added.
     * Submit reads only indexes 0 to 4, so a sixth or later entry is not uploaded.
     */
    public static ArrayList<String> pictureList = new ArrayList<>();
    public static ArrayList<ProvinceModel> provinceList = new ArrayList<>();
    /**
     * Replaced with the list decoded from the JSON cached in AppClass, and only on the offline
     * path of onSendProblemClick.
     */
    public static ArrayList<RequestTypeModel> requestTypes = new ArrayList<>();
    /**
     * Set by the offline "send by SMS" choice so that the next onCatSelected opens
     * SendWithSMSDialog instead of the submit dialog; onCatSelected resets it right after using
     * it.
     */
    public static Boolean isSendFromSMS = false;

    private ApiInterface api;
    private Dialog loadingDialog;
    private DrawerLayout drawer;
    /**
     * Also marks whether a report is in progress: while null, onSendProblemClick starts a new
     * capture, and once set, that click just reshows this dialog.
     */
    private FinalSubmitDialog finalDialog;
    private GPSTracker gps;
    /**
     * Becomes true only after checkPermissions finds all six permissions granted, and gates
     * onSendProblemClick.
     */
    private Boolean isPermissionsGranted = false;
    /**
     * Latest location fix. onLocationReceive writes it, and the routing, map and submit handlers
     * fill it from last-known sources when it is still null.
     */
    private Location myLocation;
    private UserModel user;
    private LocationManager lm;
    private CircleImageView profile_image;
    private TextView profile_name;
    private Boolean isForDoneList = false;
    /**
     * Tells onActivityResult whether a picker result is the first camera shot of a report (true)
     * or an extra image (false). It starts true and is set to false when the first result is
     * handled, so later results from camera or gallery go to onImageAdded until onSendProblemClick
     * sets it to true again.
     */
    private Boolean isFromCamera = true;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that any interceptors registered with it apply
        // to the views inflated by this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        Utils.setNavigationBarColor(this);


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The API client is created before checkToken and onSubmitProblemClick use it.
        api = new RetrofitProvider().getApi();
        // Permissions are checked early so that location tracking starts at once when they are
        // already granted; lm is used only later, by the click handlers.
        checkPermissions();
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


        // Built once and reused: onSubmitProblemClick shows it for each upload, and every exit
        // path of that upload hides it.
        loadingDialog = new SpotsDialog.Builder()
                .setContext(this)
                .setMessage("در حال ارسال اطلاعات")
                .build();


        // The "user" extra is optional. Without it, user stays null and the drawer shows the name
        // and mobile number cached in AppClass.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("user")) {
            user = (UserModel) getIntent().getExtras().getSerializable("user");
        }


        // initDrawerItems reads user, so it must run after the extra has been unpacked.
        initDrawerItems();
        setAnimationToSendProblemLayout();

        // Token validation is skipped when offline, so the drawer keeps the cached values and no
        // redirect can happen.
        if (Utils.isInternetAvailable()) {
            checkToken();
        }

    }

    /**
     * All six permissions must be granted together. If any one is missing, an explanation dialog
     * requests the full set with request code 215, and onRequestPermissionsResult calls back here,
     * so the check repeats until everything is granted or the dialog is dismissed without its
     * button.
     */
    private void checkPermissions() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            isPermissionsGranted = true;
            // Starts two trackers: GPSTracker, whose location field is the last fallback in
            // onSubmitProblemClick, and MyGPSTracker, which is given this activity as its listener
            // and so pushes fixes into onLocationReceive.
            gps = new GPSTracker(this);
            gps.getLocation();
            MyGPSTracker.getGPS(this, this);
        } else {
            new android.app.AlertDialog.Builder(this)
                    .setMessage("برای کار کردن برنامه و ارسال گزارش نیاز به اعطای مجوزهای پیش رو دارید.")
                    .setNeutralButton("متوجه شدم", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    android.Manifest.permission.RECORD_AUDIO,
                                    android.Manifest.permission.CAMERA,
                                    android.Manifest.permission.SEND_SMS
                            }, 215);
                        }
                    }).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores grantResults and checks every permission again directly, which also covers a
        // partial grant.
        if (requestCode == 215) {
            checkPermissions();
        }
    }

    /**
     * Makes the send-problem button pulse. Each animation runs forward and then in reverse (repeat
     * count 1 with REVERSE mode), about 2000 ms in total, and its end listener starts the other
     * one, so zoom_out and zoom_in alternate for as long as the view is shown.
     */
    private void setAnimationToSendProblemLayout() {
        final RelativeLayout send_problem_ll = findViewById(R.id.send_problem_ll);

        Animation zoom_in = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
        zoom_in.setDuration(1000);
        zoom_in.setRepeatCount(1);
        zoom_in.setRepeatMode(Animation.REVERSE);

        final Animation zoom_out = AnimationUtils.loadAnimation(this, R.anim.zoom_out);
        zoom_out.setDuration(1000);
        zoom_out.setRepeatCount(1);
        zoom_out.setRepeatMode(Animation.REVERSE);

        zoom_in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                send_problem_ll.startAnimation(zoom_out);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        zoom_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                send_problem_ll.startAnimation(zoom_in);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        send_problem_ll.setAnimation(zoom_in);
        send_problem_ll.setAnimation(zoom_out);

        // The cycle begins with zoom_out; startAnimation is the call that actually starts
        // playback.
        send_problem_ll.startAnimation(zoom_out);

    }

    /**
     * Entry point for a new report, wired from the layout. Checks run in order: permissions, then
     * the location service, then whether a report is in progress. A category id of "0" or a null
     * finalDialog means no report is in progress, so it opens the camera when online or offers SMS
     * sending when offline; otherwise it only reshows the existing submit dialog, and only when
     * online.
     */
    public void onSendProblemClick(View view) {
        if (isPermissionsGranted) {
            if (MyGPSTracker.CheckGpsEnable()) {
                if (AppClass.getCategoryId().equalsIgnoreCase("0") || finalDialog == null) {
                    if (Utils.isInternetAvailable()) {
                        ImagePicker.cameraOnly().start(this);
                        // Setting the flag after start() is fine because the result arrives later
                        // in onActivityResult, when the flag is already true.
                        isFromCamera = true;
                    } else {
                        // Loads the cached request types so that the offline SMS path has category
                        // data without a network call.
                        parseRequestTypesFromJson();

                        new AlertDialog.Builder(this)
                                .setMessage("اینترنت شما قطع می باشد. آیا میخواهید به صورت اس ام اس مشکل را ارسال نمایید؟")
                                .setNeutralButton("اینترنت رو روشن کردم", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Runs the whole check chain again; passing null works
                                        // because the method never reads its view argument.
                                        onSendProblemClick(null);
                                    }
                                })
                                .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        isSendFromSMS = true;


                                            // If AppClass.getRequestTypes() is anything other than
                                            // "0", the user first picks a category, and
                                            // onCatSelected then opens the SMS dialog because
                                            // isSendFromSMS is set. Otherwise the SMS dialog opens
                                            // at once with myLocation, which may still be null.
                                            if (!AppClass.getRequestTypes().equalsIgnoreCase("0")) {
                                                new ChooseCatDialog(MainActivity.this, MainActivity.this);
                                            } else
                                                new SendWithSMSDialog(MainActivity.this, myLocation);

                                    }
                                })
                                .setNegativeButton("خیر", null)
                                .show();
                    }
                } else {
                    // With a report in progress and no connection, the click does nothing.
                    if (Utils.isInternetAvailable())
                        finalDialog.show();
                }
            } else {
                new AlertDialog.Builder(this)
                        .setMessage("برای استفاده از برنامه مکان دستگاه باید روشن باشد!")
                        .setNeutralButton("متوجه شدم", null).show();
            }
        } else {
            checkPermissions();
        }
    }




    /**
     * Opens the separate parking app when its package is installed. Otherwise it tries to open
     * that app's store page through a market-scheme intent bound to one store app's package; if
     * that store app is missing, startActivity throws and a toast tells the user.
     */
    public void onFindParkingClick(View view) {

        if(Utils.isPackageInstalled("net.seltetor.mycar",getPackageManager())){
            try {
                Intent myintent = getPackageManager().getLaunchIntentForPackage("net.seltetor.mycar");
                myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myintent);

            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("bazaar://details?id=net.seltetor.mycar"));
                intent.setPackage("com.farsitel.bazaar");
                startActivity(intent);
            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(this, "اپلیکیشن بازار روی گوشی شما نصب نیست!", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Opens driving directions that start from the device location. If no fix has arrived yet and
     * coarse permission is held, it falls back to the network provider's last known location. A
     * latitude of exactly 0 counts as no fix. For example, lat 35.7 and lng 51.4 produce
     * saddr=35.7,51.4 in the query.
     */
    @SuppressLint("MissingPermission")
    public void onRoutingClick(View view) {
        if (myLocation == null && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            myLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (myLocation != null && myLocation.getLatitude() != 0) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?f=d&saddr=" + myLocation.getLatitude() + "," + myLocation.getLongitude()));
                // Targets the Maps app's activity explicitly first; if that throws, the catch
                // opens the same URL with a plain ACTION_VIEW that any handler for the link can
                // take.
                intent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://maps.google.com/maps?f=d&saddr=" + myLocation.getLatitude() + "," + myLocation.getLongitude()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else {
            Toast.makeText(this, "در حال دریافت مکان شما .. لطفا چند ثانیه دیگر امتحان کنید.", Toast.LENGTH_SHORT).show();
        }
    }

    public void onImportantNumbersClick(View view) {
        startActivity(new Intent(MainActivity.this, EmergencyNumbersActivity.class));
    }

    /**
     * Uses the same location fallback as onRoutingClick; on success, MapsActivity receives the
     * coordinates as the double extras "lat" and "lng".
     */
    @SuppressLint("MissingPermission")
    public void onImHereClick(View view) {
        if (myLocation == null && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            myLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (myLocation != null && myLocation.getLatitude() != 0) {
            Intent i = new Intent(this, MapsActivity.class);
            i.putExtra("lat", myLocation.getLatitude());
            i.putExtra("lng", myLocation.getLongitude());
            startActivity(i);

        } else {
            new AlertDialog.Builder(this)
                    .setMessage("در حال دریافت مکان شما .. لطفا چند ثانیه دیگر امتحان کنید.")
                    .setNeutralButton("متوجه شدم", null).show();

        }
    }

    public void onActionsClick(View view) {
        startActivity(new Intent(MainActivity.this, SetadKhabari.class));

    }

    public void onECitizenClick(View view) {
        new ECitizenDialog(this);
    }

    /**
     * Lets the user add one more picture from the camera (item 0) or one image from the gallery
     * (item 1); the indexes follow the order of items. Both results come back through
     * onActivityResult, and because isFromCamera is false by then, they are routed to
     * onImageAdded.
     */
    private void showAddImageOption() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("انتخاب کنید ...");
        final CharSequence[] items = {"دوربین", "گالری"};
        adb.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        ImagePicker.cameraOnly().start(MainActivity.this);
                    }
                    break;
                    case 1: {
                        ImagePicker.create(MainActivity.this) // Activity or Fragment
                                .single() // single mode
                                .toolbarImageTitle("انتخاب عکس") // image selection title
                                .toolbarDoneButtonText("ذخیره")
                                .toolbarFolderTitle("پوشه ها")
                                .start();
                    }
                    break;
                }
            }
        });

        AlertDialog ad = adb.create();

        ad.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // shouldHandle filters out results that belong to other requests, so only picker results
        // reach the branching below.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            // The flag is cleared before the first shot is handled, so no later result can reach
            // onPictureTaken again within the same report.
            if (isFromCamera) {
                isFromCamera = false;
                // Only the first image is used, because both picker modes here are set up for a
                // single image.
                File file = new File(ImagePicker.getFirstImageOrNull(data).getPath());
                onPictureTaken(file);
            } else {
                File file = new File(ImagePicker.getFirstImageOrNull(data).getPath());
                onImageAdded(file);
            }
        }
        // super runs in every case, so results meant for other handlers are still passed on.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called through AddExtraInterface when another image is requested; it only shows the
     * camera-or-gallery chooser.
     */
    @Override
    public void onAddNewImageClick() {
        showAddImageOption();
    }

    /**
     * Binds the drawer header. The picture, name and mobile number come from the user passed in
     * the intent and fall back to values cached in AppClass. Each item closes the drawer (opened
     * at GravityCompat.END) before acting. profile_image and profile_name are kept as fields so
     * that checkToken can update them when the server answers later.
     */
    private void initDrawerItems() {
        drawer = findViewById(R.id.drawer_layout);


        NavigationView navigationView = findViewById(R.id.navigation_view);
        View headerView = navigationView.getHeaderView(0);

        RelativeLayout profile = headerView.findViewById(R.id.drawer_profile);
        RelativeLayout share = headerView.findViewById(R.id.drawer_share);
        RelativeLayout history = headerView.findViewById(R.id.drawer_archive);
        RelativeLayout learn = headerView.findViewById(R.id.drawer_learn);
        RelativeLayout support = headerView.findViewById(R.id.drawer_support);
        RelativeLayout donedList = headerView.findViewById(R.id.drawer_doned_list);
        RelativeLayout exit = headerView.findViewById(R.id.drawer_exit);

        profile_image = headerView.findViewById(R.id.drawer_user_image);
        TextView mobile = headerView.findViewById(R.id.drawer_user_mobile);
        profile_name = headerView.findViewById(R.id.drawer_user_name);

        if (user != null && user.getProfile() != null && user.getProfile().getImage() != null) {
            // The profile's image path is appended to a fixed server base address, so the profile
            // is expected to hold a relative path.
            Glide.with(this).load("http://reports.example/" + user.getProfile().getImage()).into(profile_image);
        }

        if (user != null && user.getProfile() != null && user.getProfile().getName() != null)
            profile_name.setText(user.getProfile().getName());
        else
            profile_name.setText(AppClass.getName());

        // The number is read from user itself, but it is used only when the user also has a
        // profile; otherwise the cached mobile number is shown.
        if (user != null && user.getProfile() != null && user.getMobile() != null)
            mobile.setText(user.getMobile());
        else
            mobile.setText(AppClass.getMobileNumber());


        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.END);
                Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                intent.putExtra("user", user);
                startActivity(intent);
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.END);
                Share();
            }
        });

        history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.END);
                startActivity(new Intent(MainActivity.this, HistoryActivity.class));
            }
        });

        // Only closes the drawer; this item opens no screen.
        learn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.END);
            }
        });

        support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.END);
                startActivity(new Intent(MainActivity.this, DesignActivity.class));
            }
        });

        donedList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.END);
                // The chooser reports the chosen category back through onCatDonedSelected.
                isForDoneList = true;
                new ChooseCatForDonedDialog(MainActivity.this, MainActivity.this);
            }
        });

        // Offers two ways out: the neutral button only finishes this activity, while the positive
        // one also clears the stored API token before going back to SplashActivity.
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage("لطفا نوع خروج را انتخاب کنید")
                        .setNeutralButton("خروج از برنامه", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                drawer.closeDrawer(GravityCompat.END);
                                finish();
                            }
                        }).setPositiveButton("خروج از حساب", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        drawer.closeDrawer(GravityCompat.END);
                        AppClass.setApiToken("");
                        startActivity(new Intent(MainActivity.this, SplashActivity.class));
                        finish();
                    }
                }).show();
            }
        });
    }

    /**
     * Sends a plain-text invitation with the app's store link through the system chooser, so the
     * user picks which app shares it.
     */
    private void Share() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT,
                "نرم افزار  مشکلات شهری(شهر-یار) را از لینک زیر دانلود کنید. \n https://cafebazaar.ir/app/net.seltetor.shahrdary/?l=fa");
        startActivity(Intent.createChooser(i, "اشتراک گذاری توسط ..."));
    }

    @Override
    public void onAddVoiceClick() {
        new VoiceRecorderDialog(this, this);
    }

    @Override
    public void onVoiceRecorded(File file, int voiceLength) {
        recorded = file;
        finalDialog.setAudioRecorded();
        finalDialog.show();
    }

    @Override
    public void onCancelProcess() {
        finalDialog.cancel();
        finalDialog = null;
        AppClass.setCategoryId(0);
        pictureList.clear();
        recorded = null;
    }

    @Override
    public void onVoiceDelete() {
        // Forgets only the reference, so a later submit passes null to Utils.voiceBuilder.
        recorded = null;
    }

    @Override
    public void onPictureTaken(File file) {
        Utils.log("Path : " + file.getAbsolutePath());
        Utils.log("Path : " + file.getPath());

        // The name is built from the current time in milliseconds; for example, 123456 gives
        // img123456shahryar.jpg.
        String fileName = "img" + System.currentTimeMillis() + "shahryar.jpg";

        // comp first holds the target directory and is then replaced by the compressed file that
        // compressToFile returns.
        File comp = new File(Environment.getExternalStorageDirectory() + "/moshkelat_shahri/comp/");
        try {
            comp = new Compressor(this)
                    .setMaxWidth(640)
                    .setMaxHeight(480)
                    .setQuality(60)
                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setDestinationDirectoryPath(comp.getPath())
                    .compressToFile(file,
                            fileName);

            pictureList.add(comp.getAbsolutePath());

            new ChooseCatDialog(this, this);

            Utils.log("Path ; " + comp.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "مشکلی در ذخیره تصویر به وجود آمده است!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCatSelected(int catId) {
        AppClass.setCategoryId(catId);
        if (isSendFromSMS) {
            new SendWithSMSDialog(this, myLocation);
            isSendFromSMS = false;
        } else {
            if (finalDialog == null) {
                finalDialog = new FinalSubmitDialog(this, this);
            } else {
                finalDialog.show();
            }
        }
    }

    @Override
    public void onCatDonedSelected(int catId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String url = "";
        switch (catId) {
            case 1: {
                url = "http://city.example/eghdamat/trash/";
                break;
            }
            case 2: {
                url = "http://city.example/eghdamat/dredging/";
                break;
            }
            case 3: {
                url = "http://city.example/eghdamat/cwaste/";
                break;
            }
            case 4: {
                url = "http://city.example/eghdamat/gspace/";
                break;
            }
            case 5: {
                url = "http://city.example/eghdamat/beautification/";
                break;
            }
            case 6: {
                url = "http://city.example/eghdamat/traffic/";
                break;
            }
            case 7: {
                url = "http://city.example/eghdamat/passages/";
                break;
            }
            case 8: {
                url = "http://city.example/eghdamat/bbridge/";
                break;
            }
            case 9: {
                url = "http://city.example/eghdamat/cviolations/";
                break;
            }
            case 10: {
                url = "http://city.example/eghdamat/beggary/";
                break;
            }
            case 11: {
                url = "http://city.example/eghdamat/danimals/";
                break;
            }
            case 12: {
                url = "http://city.example/eghdamat/barrier/";
                break;
            }
            case 13: {
                url = "http://city.example/eghdamat/other/";
                break;
            }
        }

        // Clears the flag set by the drawer item once the page has been chosen.
        isForDoneList = false;
        intent.setData(Uri.parse(url));
        startActivity(intent);


    }

    @Override
    public void onImageAdded(File file) {
        File comp = new File(Environment.getExternalStorageDirectory() + "/moshkelat_shahri/comp/");
        String fileName = "img" + System.currentTimeMillis() + "shahryar.jpg";

        try {
            comp = new Compressor(this)
                    .setMaxWidth(640)
                    .setMaxHeight(480)
                    .setQuality(60)
                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setDestinationDirectoryPath(comp.getPath())
                    .compressToFile(file,
                            fileName);

            pictureList.add(comp.getAbsolutePath());
            finalDialog.refreshCounter();
            finalDialog.show();


            Utils.log("Path ; " + comp.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "مشکلی در ذخیره تصویر به وجود آمده است!", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onCanceled() {
        finalDialog.show();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onSubmitProblemClick(String description) {
        loadingDialog.show();
        File file1 = new File(pictureList.get(0));
        // Slots beyond the list size stay null; for example, with three paths, file1 to file3 are
        // set and file4 and file5 are null.
        File file2 = (pictureList.size() > 1) ? new File(pictureList.get(1)) : null;
        File file3 = (pictureList.size() > 2) ? new File(pictureList.get(2)) : null;
        File file4 = (pictureList.size() > 3) ? new File(pictureList.get(3)) : null;
        File file5 = (pictureList.size() > 4) ? new File(pictureList.get(4)) : null;
        if (myLocation == null) {
            myLocation = MyGPSTracker.getLastKnownLocation();
            if (myLocation == null)
                myLocation = gps.location;
        }
        if (myLocation == null) {
            // The spinner is hidden before returning so that it does not block the retry.
            loadingDialog.hide();
            new AlertDialog.Builder(this)
                    .setMessage("در حال دریافت مکان شما .. لطفا چند ثانیه دیگر امتحان کنید.")
                    .setNeutralButton("متوجه شدم", null).show();
            return;
        }

        api.sendProblem(
                Utils.textBuilder(AppClass.getApiToken()),
                Utils.textBuilder(String.valueOf(myLocation.getLatitude())),
                Utils.textBuilder(String.valueOf(myLocation.getLongitude())),
                Utils.textBuilder(AppClass.getCategoryId()),
                Utils.textBuilder(description),
                Utils.voiceBuilder(recorded),
                Utils.imageBuilder(file1, "image1"),
                Utils.imageBuilder(file2, "image2"),
                Utils.imageBuilder(file3, "image3"),
                Utils.imageBuilder(file4, "image4"),
                Utils.imageBuilder(file5, "image5")
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only a successful response clears the draft (category 0, finalDialog null,
                // pictures and audio). On an error status the draft is kept so the user can submit
                // it again.
                loadingDialog.hide();
                if (response.isSuccessful()) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage("گزارش شما با موفقیت ثبت شد.")
                            .setNeutralButton("متوجه شدم", null)
                            .show();
                    AppClass.setCategoryId(0);
                    finalDialog = null;
                    pictureList.clear();
                    recorded = null;
                } else {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage("گزارش شما ثبت نشد! لطفا دوباره تلاش کنید.")
                            .setNeutralButton("متوجه شدم", null)
                            .show();
                    try {
                        // errorBody().string() reads the body and can throw, so the logging has
                        // its own try.
                        Utils.log("Error : " + response.errorBody().string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure also keeps the draft intact, so the same report can be sent
                // again.
                loadingDialog.hide();
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage("مشکلی در ارسال گزارش به وجود آمده است!\nلطفا اتصالات خود را چک نمایید.")
                        .setNeutralButton("متوجه شدم", null)
                        .show();
            }
        });

    }

    @Override
    public void onLocationReceive(Location location) {
        myLocation = location;
    }

    public void onDrawerIconClick(View view) {
        // Opens from the END edge to match the closeDrawer calls in initDrawerItems.
        drawer.openDrawer(GravityCompat.END);
    }

    /**
     * Replaces requestTypes with the list decoded from the cached JSON; an empty cache leaves the
     * earlier list as it was. Gson needs the anonymous TypeToken subclass to keep the generic
     * ArrayList<RequestTypeModel> type at runtime.
     */
    private void parseRequestTypesFromJson() {
        if (!AppClass.getRequestTypes().equalsIgnoreCase("")) {
            requestTypes = new Gson().fromJson(AppClass.getRequestTypes(), new TypeToken<ArrayList<RequestTypeModel>>() {
            }.getType());
        }
    }

    /**
     * Checks the stored token with the server. A successful answer with a profile caches the name
     * and image and refreshes the drawer; one without a profile opens ProfileActivity with the
     * returned user. A 404 clears the token and moves to SubmitPhoneActivity, finishing this
     * screen, while other error codes are only logged. A network failure offers a retry, which
     * calls this method again, or an exit.
     */
    private void checkToken() {
        api.checkToken(AppClass.getApiToken()).enqueue(new Callback<UserModel>() {
            @Override
            public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                Utils.log("CheckToken URL : " + response.raw().request().url());
                if (response.isSuccessful()) {
                    if (response.body().getProfile() != null) {
                        // The name is cached even when it is null; only the drawer update is
                        // skipped for null.
                        AppClass.saveProfileFilled(true);
                        AppClass.saveName(response.body().getProfile().getName());
                        if (response.body().getProfile().getName() != null)
                            profile_name.setText(response.body().getProfile().getName());
                        AppClass.saveImage(response.body().getProfile().getImage());
                        if (response.body().getProfile().getImage() != null)
                            Glide.with(MainActivity.this).load("http://reports.example/"+response.body().getProfile().getImage()).into(profile_image);
                    } else {
                        Intent i = new Intent(MainActivity.this, ProfileActivity.class);
                        i.putExtra("user", response.body());
                        startActivity(i);
                    }
                    // Stored after both branches so that the drawer's profile item passes the
                    // server's copy of the user.
                    user = response.body();
                } else {
                    if (response.code() == 404) {
                        AppClass.setApiToken("");
                        startActivity(new Intent(MainActivity.this, SubmitPhoneActivity.class));
                        finish();
                    }

                    try {
                        Utils.log("Error : " + response.errorBody().string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<UserModel> call, Throwable t) {
                Utils.log("MSG : " + t.getMessage());
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage("مشکلی در اتصال به اینترنت به وجود آمده است!\nلطفا اتصالات خود را چک کنید.")
                        .setPositiveButton("دوباره سعی کن", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkToken();
                            }
                        })
                        .setNeutralButton("خروج", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
        });
    }

}
