/*
 * Builds the drawer list of three section titles in code and passes each choice, by position, to
 * the host activity through NavigationDrawerCallbacks. The activity must call setUp with its
 * DrawerLayout and the id of the view holding this fragment. Until it does, isDrawerOpen reports
 * false and choosing an item does not close anything. Opening or closing the drawer makes the
 * activity rebuild its options menu.
 */
package brilavan.proyectos.contumovviascar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Side menu with the three sections (map, history, exit). Choosing one tells the activity and
 * closes the menu; each time the activity is created it chooses the first one, which puts the map
 * in the container.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the host activity; position is 0, 1 or 2 in list order.
     */
    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the activity does not implement the callbacks,
        // so any other host fails on attach.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = new ListView(getActivity());
        mDrawerListView.setBackgroundColor(Color.WHITE);
        // Single choice mode together with the activated item layout lets setItemChecked highlight
        // the current section.
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1, new String[]{
                getString(R.string.title_section1),
                getString(R.string.title_section2),
                getString(R.string.title_section3)}));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        selectItem(0);
    }

    public boolean isDrawerOpen() {
        // False before setUp, while the layout is still null.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        // The action bar menu changes when the side menu opens or closes.
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Asks the activity to rebuild its options menu on every open and close of the
                // drawer.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                getActivity().supportInvalidateOptionsMenu();
            }
        });
    }

    private void selectItem(int position) {
        // Each step checks for null, so selection works before setUp and after detach without
        // failing.
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        // The activity sets the section before the menu closes, which rebuilds the action bar menu.
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
        if (mDrawerLayout != null) {
            // Passing false closes the drawer without animation.
            mDrawerLayout.closeDrawer(mFragmentContainerView, false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment no longer calls into the old activity.
        mCallbacks = null;
    }
}
