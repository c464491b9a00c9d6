/*
 * Base class for the app's fragments that gives them typeface lookup by the numeric font constants
 * and a short Snackbar helper.
 */
package syvodor.sunshine.theweatherforecast.ui;

import android.graphics.Typeface;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.View;

import syvodor.sunshine.theweatherforecast.utils.FontsUtil;

/**
 * BaseFragment Class For The Fragments
 */
public class BaseFragment extends Fragment {

    //Font Constant That Identifies Each One Of Them
    protected static final int LATO_BOLD = 0;
    /**
     * The IDs are passed to FontsUtil.getTypeface through getTypeface below.
     */
    protected static final int LATO_LIGHT = 1;
    protected static final int MYRIADPRO_REGULAR = 2;
    protected static final int MYRIADPRO_SEMI_BOLD = 3;
    protected static final int OPENSANS_REGULAR = 4;
    protected static final int OPENSANS_LIGHT = 5;

    /**
     * Uses the hosting activity as the context, so it is only useful while the fragment is
     * attached; otherwise getActivity returns null.
     */
    public Typeface getTypeface(final int fontFamily) {
        return FontsUtil.getTypeface(getActivity(), fontFamily);
    }

    public void showSnackbar(View rootView, String message) {
        Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show();
    }


}
