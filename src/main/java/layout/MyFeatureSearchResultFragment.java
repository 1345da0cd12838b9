package layout;

import android.support.v4.app.Fragment;

/**
 * Declares only the no-argument constructor that the fragment manager uses when recreating
 * fragments.
 */
public class MyFeatureSearchResultFragment extends Fragment {
    public MyFeatureSearchResultFragment() {
        // Required empty public constructor
    }
}
