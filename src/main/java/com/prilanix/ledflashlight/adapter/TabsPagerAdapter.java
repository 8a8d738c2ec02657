/*
 * Supplies the two pages of a tab pager: index 0 is a text-to-Morse fragment and index 1 a
 * signal-lamp fragment. Each is created on first request and cached in a sparse array until the
 * pager destroys that page, so getFragmentByIndex returns only pages currently held.
 */
package com.prilanix.ledflashlight.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.prilanix.ledflashlight.MorseFragmentSignalLamp;
import com.prilanix.ledflashlight.MorseFragmentTextToMorse;

public class TabsPagerAdapter extends FragmentPagerAdapter {
	Fragment signalLamp;
	Fragment textToMorse;

    private SparseArray<Fragment> fragmentPages = new SparseArray<>();

	public TabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {

        Fragment fragmentToReturn = fragmentPages.get(index);

		// Case 0 falls through into case 1; the null check there keeps the fragment just made for
		// index 0 from being replaced.
		switch (index) {
			case 0: if (fragmentToReturn == null) { fragmentToReturn = new MorseFragmentTextToMorse(); }
			case 1: if (fragmentToReturn == null) { fragmentToReturn = new MorseFragmentSignalLamp(); }

		}

		fragmentPages.put(index, fragmentToReturn);

		return fragmentToReturn;
	}

    public Fragment getFragmentByIndex(int key){
        return fragmentPages.get(key);
    }

    @Override
    public void destroyItem (ViewGroup container, int position, Object object){
        super.destroyItem(container, position, object);
        // Dropping the cached page means a later getItem for this position builds a fresh
        // fragment.
        fragmentPages.remove(position);
    }

	@Override
	public int getCount() {
		// get item count - equal to number of tabs
		return 2;
	}

}
