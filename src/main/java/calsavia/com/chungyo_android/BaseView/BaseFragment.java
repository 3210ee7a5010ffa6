package calsavia.com.chungyo_android.BaseView;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import calsavia.com.chungyo_android.Activity.MainActivity;

/**
 * Base of every page. Pages open other pages through MainActivity, which holds the page container.
 */
public class BaseFragment extends Fragment {

    public void changeFragment(Fragment fragment, Bundle bundle) {
        ((MainActivity) getActivity()).changeFragment(fragment, bundle);
    }

    public void changeFragmentWithTag(Fragment fragment, Bundle bundle, String tag) {
        ((MainActivity) getActivity()).changeFragmentWithTag(fragment, bundle, tag);
    }
}
