package ir.selnerio.golestanapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.SQLiteHandler;

/**
 * Hosts SettingsFragment. The starting intent's "type" extra picks the mode: "save" shows the
 * saved Golestan credentials, anything else the account information.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        if (Configs.sql == null) {
            Configs.sql = new SQLiteHandler(this);
        }

        // After a re-creation the FragmentManager restores the fragment by itself.
        if (savedInstanceState == null) {
            String type = getIntent().getStringExtra("type");
            if (type == null || !type.equals("save"))
                type = "";
            getFragmentManager().beginTransaction()
                    .add(R.id.settings_container, SettingsFragment.newInstance(type, ""))
                    .commit();
        }
    }
}
