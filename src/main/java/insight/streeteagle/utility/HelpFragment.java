/*
 * Shows the help screen with the app version from GlobalScope.versionName, and sets the hosting
 * drawer activity's action bar title while hiding its navigation spinner.
 */
package insight.streeteagle.utility;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class HelpFragment extends Fragment {

    AppCompatActivity me;
    private View view;

    public HelpFragment() {
        // Required empty public constructor
    }

    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.help_screen, container, false);

        // The host is taken from GlobalScope.drawerAct rather than getActivity(); the cast
        // requires it to be a DrawerActivity, and the title calls are skipped when it has no
        // action bar.
        me = GlobalScope.drawerAct;
        ((DrawerActivity) me).navSpinner.setVisibility(View.GONE);
        if (me.getSupportActionBar() != null) {
            me.getSupportActionBar().setDisplayShowTitleEnabled(true);
            me.getSupportActionBar().setTitle("Help Screen");
        }

        TextView versionTV = view.findViewById(R.id.txtVersionName);
        versionTV.setText("Version " + GlobalScope.versionName);

        return view;
    }


}
