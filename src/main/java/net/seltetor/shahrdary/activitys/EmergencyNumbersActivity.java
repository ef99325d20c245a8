/*
 * Shows a loading dialog and fetches a list of phone entries from the API through Retrofit. On
 * success it binds the list to a vertical RecyclerView through PhoneAdapter. The dialog is
 * dismissed in both callbacks. A network failure shows a toast, while a non-2xx response leaves
 * the screen empty with no message. The on-screen back button and the system back key both end the
 * activity.
 */
package net.seltetor.shahrdary.activitys;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import dmax.dialog.SpotsDialog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import net.seltetor.shahrdary.R;
import net.seltetor.shahrdary.adapters.PhoneAdapter;
import net.seltetor.shahrdary.helper.Utils;
import net.seltetor.shahrdary.models.Phones;
import net.seltetor.shahrdary.networking.RetrofitProvider;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmergencyNumbersActivity extends AppCompatActivity {

    private RecyclerView phones_recycler_view;
    private Dialog loadingDialog;
    /**
     * The adapter is created only after a successful response, so this empty list is replaced
     * wholesale rather than filled in place.
     */
    private ArrayList<Phones> phones = new ArrayList<>();
    private PhoneAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setNavigationBarColor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_numbers);

        // Shown before the request is enqueued so it covers the whole call; each Retrofit callback
        // dismisses it.
        loadingDialog = new SpotsDialog.Builder().setContext(this).setMessage("در حال دریافت اطلاعات").build();
        loadingDialog.show();

        phones_recycler_view = findViewById(R.id.phones_recycler_view);
        phones_recycler_view.setLayoutManager(new LinearLayoutManager(this));

        GetPhones();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void GetPhones() {
        Call<ArrayList<Phones>> call = new RetrofitProvider(this).getApi().getEmergencyPhones();

        // Retrofit runs the call off the main thread and, on Android, delivers these callbacks on
        // the main thread, so views can be touched here.
        call.enqueue(new Callback<ArrayList<Phones>>() {
            @Override
            public void onResponse(Call<ArrayList<Phones>> call, Response<ArrayList<Phones>> response) {
                loadingDialog.dismiss();

                // Non-2xx responses fall through without a message, so the list stays empty.
                if (response.isSuccessful()) {
                    phones = response.body();

                    adapter = new PhoneAdapter(phones, EmergencyNumbersActivity.this);
                    phones_recycler_view.setAdapter(adapter);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Phones>> call, Throwable t) {
                loadingDialog.dismiss();

                Toast.makeText(EmergencyNumbersActivity.this, "خطا در ارتباط با سرور لطفا بعدا دوباره تلاش کنید", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void BackButton(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Passes null because BackButton ignores its View argument; the same method also serves as
        // an XML onClick handler.
        BackButton(null);
    }
}
