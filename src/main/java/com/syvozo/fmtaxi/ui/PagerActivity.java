/*
 * Shows a four-page introduction carousel, each page an image with a description chosen by its
 * position. A page indicator follows the pager through onPageSelected. startRegistration opens
 * ActivationActivity and finishes this activity.
 */
package com.syvozo.fmtaxi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.ui.views.PageControlView;

public class PagerActivity extends FragmentActivity {

    PagesAdapter mAdapter;
    ViewPager mPager;
    private PageControlView mPageControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pager);
        mAdapter = new PagesAdapter(getSupportFragmentManager());

        mPager = (ViewPager)findViewById(R.id.pager);
        mPageControl = (PageControlView) findViewById(R.id.page_control);
        // The count of 4 must match PagesAdapter.getCount and the cases in
        // PagerFragment.onCreateView.
        mPageControl.setNumberOfPages(4,this);
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Only page selection is used, keeping the indicator on the page the user settled
                // on.
                mPageControl.choosePosition(position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * The View parameter fits the layout onClick signature. Finishing means Back from registration
     * does not reopen the introduction.
     */
    public void startRegistration(View view){
        startActivity(new Intent(this,ActivationActivity.class));
        finish();
    }

    /**
     * FragmentPagerAdapter keeps created fragments in the manager, so getItem runs only when no
     * fragment exists yet for a position.
     */
    public static class PagesAdapter extends FragmentPagerAdapter {
        public PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            return PagerFragment.newInstance(position);
        }
    }

    public static class PagerFragment extends Fragment {
        int position;

        /**
         * The position is stored in the arguments so it survives fragment recreation.
         */
        static PagerFragment newInstance(int item) {
            PagerFragment f = new PagerFragment();
            Bundle args = new Bundle();
            args.putInt("resource", item);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the fragment falls back to position 1, which shows the second
            // page.
            position = getArguments() != null ? getArguments().getInt("resource") : 1;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.pager_image, container, false);
            ImageView image = (ImageView) v.findViewById(R.id.image);
            TextView description = (TextView) v.findViewById(R.id.pager_description);

            // A position outside 0 to 3 leaves the inflated layout's default image and text.
            switch (position) {
                case 0:
                    image.setImageResource(R.drawable.presentation_1);
                    description.setText(R.string.description_pager_1);
                    break;
                case 1:
                    image.setImageResource(R.drawable.presentation_2);
                    description.setText(R.string.description_pager_2);
                    break;
                case 2:
                    image.setImageResource(R.drawable.presentation_3);
                    description.setText(R.string.description_pager_3);
                    break;
                case 3:
                    image.setImageResource(R.drawable.presentation_4);
                    description.setText(R.string.description_pager_4);
                    break;
            }
            return v;
        }
    }
}
