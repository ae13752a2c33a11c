/*
 * Builds the navigation drawer list and wires it to a host DrawerLayout and Toolbar. onCreate
 * loads labels and icons into static arrays, and onCreateView turns them into rows shown in a
 * RecyclerView. onCreateView also hides the purchase row, or makes it clickable, depending on a
 * stored premium flag. setUp binds a drawer toggle to the toolbar and assigns the drawer layout
 * and container view. The row and purchase click handlers use those fields, so setUp, and
 * setDrawerListener for rows, must have run before the user taps.
 */
package net.raltenix.midisequencer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.raltenix.midisequencer.utils.MainActivityInAppUtils;

/**
 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
 */
public class FragmentDrawer extends Fragment {

    /**
     * Static, so every instance shares these arrays and each onCreate overwrites them; getData
     * assumes both arrays have the same length.
     */
    private static String[] titles = null;
    private static Drawable[] iconsDrawables = null;
    private static String TAG = FragmentDrawer.class.getSimpleName();
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;

    private View containerView;
    private FragmentDrawerListener drawerListener;

    public FragmentDrawer() {

    }

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }

    /**
     * Creates one item per title, paired with the icon at the same index. Only indexes 2, 4 and 6
     * get setShowBottomView(true). Because it reads the static arrays, onCreate must have run
     * first, or titles is null.
     */
    private static List<NavigationDrawerItem> getData() {
        List<NavigationDrawerItem> data = new ArrayList<>();

        for (int i = 0; i < titles.length; i++) {
            NavigationDrawerItem item = new NavigationDrawerItem();
            item.setTitle(titles[i]);
            item.setIconDrawable(iconsDrawables[i]);

            if (i == 2) {
                item.setShowBottomView(true);
            }

            if (i == 4) {
                item.setShowBottomView(true);
            }

            if (i == 6) {
                item.setShowBottomView(true);
            }

            data.add(item);
        }

        return data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titles = getActivity().getResources().getStringArray(R.array.nav_drawer_labels);
        // The array is sized from the label array, and every slot first gets the cymbal icon, so
        // any label past the fixed nine still has an icon.
        iconsDrawables = new Drawable[titles.length];

        for (int i = 0; i < titles.length; i++) {
            iconsDrawables[i] = ContextCompat.getDrawable(getActivity(), R.drawable.icon_drumset_49_cymbal);
        }

        // These fixed assignments cover indexes 0 to 8, so the label array needs at least nine
        // entries, or this throws ArrayIndexOutOfBoundsException.
        iconsDrawables[0] = ContextCompat.getDrawable(getActivity(), R.drawable.icon_drumpads_ffffff);
        iconsDrawables[1] = ContextCompat.getDrawable(getActivity(), R.drawable.icon_bars_ffffff);
        iconsDrawables[2] = ContextCompat.getDrawable(getActivity(), R.drawable.icon_list_ffffff);
        iconsDrawables[3] = ContextCompat.getDrawable(getActivity(), R.drawable.icon_mixer_ffffff);
        iconsDrawables[4] = ContextCompat.getDrawable(getActivity(), R.drawable.icon_disc_ffffff);
        iconsDrawables[5] = ContextCompat.getDrawable(getActivity(), R.drawable.icon_cog_fffff);
        iconsDrawables[6] = ContextCompat.getDrawable(getActivity(), R.drawable.icon_midi_port_ffffff);
        iconsDrawables[7] = ContextCompat.getDrawable(getActivity(), R.drawable.icon_info_circle_ffffff);
        iconsDrawables[8] = ContextCompat.getDrawable(getActivity(), R.drawable.icon_privacy_policy);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // The flag defaults to false when it was never stored, so the purchase row stays visible
        // and clickable.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean isPremium = preferences.getBoolean(getString(R.string.prefs_purchase_premium), false);

        LinearLayout purchaseLayout = (LinearLayout) view.findViewById(R.id.purchaseLayout);

        if (isPremium) {
            purchaseLayout.setVisibility(View.GONE);
        } else {
            purchaseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes the drawer before starting the billing request; the cast requires the
                    // host activity to be a MainActivity.
                    mDrawerLayout.closeDrawer(containerView);
                    MainActivityInAppUtils.INSTANCE.showInAppBillingRequest((MainActivity)getActivity());
                }
            });
        }

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.drawerList);
        NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(getActivity(), getData());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Receives the adapter position found by the touch listener and passes it to the
                // host before closing the drawer.
                drawerListener.onDrawerItemSelected(view, position);
                mDrawerLayout.closeDrawer(containerView);
            }

        }));

        return view;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar) {
        // The view found by fragmentId is the one closed by both click handlers, so it must be the
        // drawer's own view inside drawerLayout.
        containerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Rebuilds the options menu each time the drawer fully opens or closes.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // getActivity returns null once the fragment is detached, so the close callback
                // checks it before use.
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // slideOffset runs from 0 when closed to 1 when open, so the toolbar fades from
                // alpha 1 to 0.5; for example, an offset of 0.5 gives 0.75.
                toolbar.setAlpha(1 - slideOffset / 2);
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Posting runs syncState from the view's message queue after the current work, so the
        // toggle icon matches the drawer's state once it is settled.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

    }

    /**
     * Returns null until setUp has created the toggle.
     */
    public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    interface FragmentDrawerListener {
        void onDrawerItemSelected(View view, int position);
    }

    /**
     * Watches touches passing through the list without consuming them. Because onSingleTapUp
     * returns true, the detector reports true only on the up event of a single tap. The row under
     * that event then receives the click.
     */
    private static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private final GestureDetector gestureDetector;
        private final ClickListener clickListener;

        RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {

            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            // Null when the touch lands outside every row, such as in empty space below the list,
            // and then no click is sent.
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildAdapterPosition(child));
            }

            // Returning false leaves scrolling and child touch handling to the RecyclerView, so
            // onTouchEvent here is never called.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * Callback that carries the tapped row view and its adapter position from
     * RecyclerTouchListener to the fragment.
     */
    interface ClickListener {
        void onClick(View view, int position);
    }
}
