package ir.selnerio.golestanapp.login;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ir.selnerio.golestanapp.R;
import ir.selnerio.golestanapp.kabootar.Kabootar;
import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.SQLiteHandler;

/**
 * Login screen: hosts Kabootar's SMS login fragment, which starts MainActivity and finishes this
 * activity once the user is verified.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if (Configs.sql == null) {
            Configs.sql = new SQLiteHandler(this);
        }

        // After a re-creation the FragmentManager restores the fragment by itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.login_fragment_container, new Kabootar.KabootarFragment())
                    .commit();
        }
    }
}
