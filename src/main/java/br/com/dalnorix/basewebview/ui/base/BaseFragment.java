/*
 * Fragment base whose back-press hook declines by default, returning false.
 */
package br.com.dalnorix.basewebview.ui.base;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    public boolean handleBackPress() {
        return false;
    }
}
