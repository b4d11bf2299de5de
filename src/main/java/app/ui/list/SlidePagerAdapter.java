/*
 * Feeds a ViewPager one image page per file path. Each page inflates slide_item, turns its path
 * into a content Uri through FileProvider, and has Picasso load the image into the page's
 * ImageView. The returned page view is itself the key object: isViewFromObject compares it by
 * identity, and destroyItem removes it from the container.
 */
package app.ui.list;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;

import com.bratenix.R;
import com.squareup.picasso.Picasso;

import java.io.File;

public class SlidePagerAdapter extends PagerAdapter {

    public Context context; public LayoutInflater inflater;
    public String[] paths;

    public SlidePagerAdapter(Context context, String[] paths) {
        this.context = context;
        this.paths   = paths;
        inflater     = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return paths.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The cast means the root of slide_item must be a LinearLayout; any other root type throws
        // a ClassCastException here and in destroyItem.
        return (view == (LinearLayout)object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        View itemView = inflater.inflate(R.layout.slide_item, container, false);

        LinearLayout layoutImage = itemView.findViewById(R.id.layoutImage);
        ImageView imageView = itemView.findViewById(R.id.imageViewMain);

        File image = new File(paths[position]);
        // The authority is the package name plus ".provider", which must match a provider the app
        // declares; getUriForFile throws an IllegalArgumentException for a file outside that
        // provider's configured paths.
        Uri photoURI = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", image);

        // Picasso loads the image asynchronously, so the page is returned before the image
        // appears.
        Picasso.get().load(photoURI).into(imageView);

        // The page is attached to the container only on KitKat (API 19) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            container.addView(itemView);
        }

        return itemView;
    }
}
