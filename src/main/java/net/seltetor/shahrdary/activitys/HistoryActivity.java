/*
 * Shows the user's request history. An adapter is attached to an initially empty list, then the
 * history is requested with the saved API token. Each entry of the JSON "data" array becomes a
 * HistoryModel appended to that list, and the adapter is notified. A 422 response shows the
 * server's "error" text, other error codes are only logged, and a network failure shows a toast.
 * The request is made once per onCreate.
 */
package net.seltetor.shahrdary.activitys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import net.seltetor.shahrdary.AppClass;
import net.seltetor.shahrdary.R;
import net.seltetor.shahrdary.adapters.HistoryAdapter;
import net.seltetor.shahrdary.helper.Utils;
import net.seltetor.shahrdary.models.HistoryModel;
import net.seltetor.shahrdary.networking.RetrofitProvider;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HistoryActivity extends AppCompatActivity {

    /**
     * The adapter holds this same list instance, so rows are appended in place and
     * notifyDataSetChanged refreshes them. Assigning a new list here would detach it from the
     * adapter.
     */
    private ArrayList<HistoryModel> historyModels = new ArrayList<>();
    private HistoryAdapter adapter;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setNavigationBarColor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        preferences = getSharedPreferences("sos", MODE_PRIVATE);

        RecyclerView history_recycler_view = findViewById(R.id.history_recycler_view);

        // The adapter is attached before the request, so the screen shows an empty list until data
        // arrives.
        adapter = new HistoryAdapter(historyModels, this);
        history_recycler_view.setLayoutManager(new LinearLayoutManager(this));
        history_recycler_view.setAdapter(adapter);

        GetHistory();
    }

    private void GetHistory() {
        // The token comes from AppClass and is "" if none was ever saved.
        new RetrofitProvider().getApi().getHistory(AppClass.getApiToken())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        if (response.isSuccessful()) {
                            try {
                                // ResponseBody.string() consumes the stream, so the body can be
                                // read only once per response.
                                JSONObject response_object = new JSONObject(response.body().string());

                                Utils.log(response_object.toString());
                                // "data" is read as a string and parsed again. This works whether
                                // the server sends a JSON array value or a string containing one,
                                // since getString on an array returns its JSON text.
                                JSONArray dataArray = new JSONArray(response_object.getString("data"));

                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject current_object = dataArray.getJSONObject(i);

                                    // Each entry must contain all five keys. A missing key throws
                                    // JSONException into the catch below; entries parsed before it
                                    // stay in the list, but notifyDataSetChanged is skipped.
                                    historyModels.add(new HistoryModel(current_object.getString("id"),
                                            current_object.getString("status"),
                                            current_object.getString("type"),
                                            current_object.getString("send_method"),
                                            current_object.getString("created_at")));
                                }

                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                Toast.makeText(HistoryActivity.this, "خطا در دریافت اطلاعات لطفا مجددا تلاش کنید", Toast.LENGTH_SHORT).show();
                            }
                        } else if (response.code() == 422) {
                            try {
                                JSONObject object = new JSONObject(response.errorBody().string());

                                Toast.makeText(HistoryActivity.this, object.getString("error"), Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // For any other status, the error body is only logged and the user
                            // sees nothing.
                            try {
                                Utils.log(response.errorBody().string());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                        Toast.makeText(HistoryActivity.this, "خطا در ارتباط با سرور لطفا مجددا تلاش کنید", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void BackButton(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        BackButton(null);
    }
}
