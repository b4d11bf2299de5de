/*
 * Image slideshow screen. It hides the shared header, links a ViewPager to a dot-style TabLayout,
 * and passes the "images" string array from the intent extras to SlidePagerAdapter. With no extras
 * or no such key, the adapter gets an empty array.
 */
package com.bratenix.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.bratenix.R;

import app.ui.list.SlidePagerAdapter;

public class SlideImagesActivity extends AppCompatActivity {

    public SlidePagerAdapter imagesAdapter;
    public ViewPager viewPager;
    /**
     * Starts as an empty array so the adapter gets a non-null array when no extra is supplied.
     */
    public String[] images = new String[0];

    /**
     * Closes the screen. Its public void (View) signature fits a click handler named in a layout.
     */
    public void clickBack(View v) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slide_images);

        // Remove access to the header
        HeaderLayout menuHeader = (HeaderLayout) findViewById(R.id.rmain_menuheader);
        menuHeader.setVisibility(View.GONE);

        // Find the ViewPager and set it's PagerAdapter so that it can display items
        viewPager = (ViewPager) findViewById(R.id.viewPagerMain);
        TabLayout mTabLayout = (TabLayout) findViewById(R.id.tabDots);

        // With autoRefresh set to true, the tabs follow adapter changes, so linking before
        // setAdapter still produces one dot per image.
        mTabLayout.setupWithViewPager(viewPager, true);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            if (bundle.containsKey("images")){
                images = bundle.getStringArray("images");
            }
        }

        imagesAdapter = new SlidePagerAdapter(this , images);
        viewPager.setAdapter(imagesAdapter);

    }
}
