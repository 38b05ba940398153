package com.evvira.rnf.avatxt.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evvira.rnf.avatxt.R;
import com.evvira.rnf.avatxt.activities.BaseActivity;
import com.evvira.rnf.avatxt.activities.MainActivity;

public class BaseFragment extends Fragment
{
    protected String title;

    /**
     * Since fragments sometimes get stored in the background, we have to
     * check the currently associated fragment and reflect the appropriate button
     * to the user through the drawer.
     */
    private void syncNavigationState()
    {
        // check the parent container re-associating what it is showing now.
        Fragment fragmentOwnedByParent = getActivity().getSupportFragmentManager().findFragmentById(R.id.container);

        // Only these fragments show the drawer icon, and only MessageDetailFragment hides it. Any
        // other fragment leaves the icon as it was, so each new top-level screen has to be added
        // to this list.
        if (fragmentOwnedByParent instanceof AboutFragment
                || fragmentOwnedByParent instanceof ComposeFragment
                || fragmentOwnedByParent instanceof ContactFragment
                || fragmentOwnedByParent instanceof HomeFragment
                || fragmentOwnedByParent instanceof SettingsFragment
                || fragmentOwnedByParent instanceof WordPadFragment)
        {
            // With no drawer controller yet, the icon state is left unchanged.
            if (((MainActivity) getActivity()).getDrawerController() != null)
                // accommodate the drawer for the correct visual change.
                ((MainActivity) getActivity()).getDrawerController()
                        .showDrawerIcon();
        }
        else if (fragmentOwnedByParent instanceof MessageDetailFragment)
        {
            if (((MainActivity) getActivity()).getDrawerController() != null)
                ((MainActivity) getActivity()).getDrawerController().hideDrawerIcon();
        }
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * True while this fragment is added to its activity.
     */
    public boolean isShowing()
    {
        return isAdded();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Stores the value only; the toolbar is untouched. setActivityTitle is the method that changes
     * it.
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setActivityTitle(String title)
    {
        // Does nothing when the host is not a BaseActivity, and the same holds for
        // setTitleResource.
        if (getActivity() instanceof BaseActivity)
            ((BaseActivity)getActivity()).setToolbarTitle(title);
    }

    public void setTitleResource(int resource)
    {
        if (getActivity() instanceof BaseActivity)
            ((BaseActivity)getActivity()).setTitle(resource);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // since the visibility of the drawer icon depends on the current displaying fragment
        // sync navigation state to allow for proper hiding and showing of whatever drawer
        // icon that's appropriate.
        syncNavigationState();
    }
}
