/*
 * Fragment whose view is just the inflated qmenu layout, inflated without attaching to the
 * container so the fragment manager can add it itself.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bratenix.R;

public class QuickMenuFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.qmenu, container, false);
        return rootView;
    }
}
