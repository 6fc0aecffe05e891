package top.dramerel.app.interfaces;

import androidx.fragment.app.Fragment;

/**
 * Moves between the screens stacked in the activity's fragment container.
 */
public interface ChangeFragmentListener {
    void changeFragment(Fragment currentFragment, Fragment replacingFragment, String tag, boolean isMainFragment);

    void backFragment();
}
