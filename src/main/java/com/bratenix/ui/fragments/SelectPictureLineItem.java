/*
 * A dialog offers five picture slots; tapping an enabled slot sends that slot's path, plus a slot
 * code, to the host activity and closes the dialog. newInstance packs the path list and an asset
 * flag into the arguments, onCreate reads them back, and onCreateView sets up the slots. In
 * onCreateView, a grey background marks an empty path and a green border marks a filled one, and
 * later slots are enabled only when the paths before them allow it. The shared click listener maps
 * the tapped view to its slot index and to a code that depends on the asset flag.
 */
package com.bratenix.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bratenix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must implement PictureSelectedListener, because the selection is delivered by
 * casting getActivity() to that interface.
 */
public class SelectPictureLineItem  extends DialogFragment {
    private Button cancelButton;
    private ImageView pictureView1;
    private ImageView pictureView2;
    private ImageView pictureView3;
    private ImageView pictureView4;
    private ImageView pictureView5;

    /**
     * Holds one path per slot, indexed 0 to 4, with an empty string meaning the slot has no
     * picture; onCreateView and the click listener read all five indexes, so the list needs at
     * least five entries.
     */
    private List<String> pictureList = new ArrayList<>();
    /**
     * Set in onCreateView when slot 0 holds a path; it gates whether a filled slot also unlocks
     * the slot after it.
     */
    private boolean firstPictureSet = false;
    private boolean assetPicture = false;
    /**
     * True between onResume and onPause.
     */
    private boolean resumed = false;

    /**
     * Values go into the argument bundle rather than fields, so onCreate can read them back when
     * the fragment is recreated.
     */
    public static SelectPictureLineItem newInstance(ArrayList<String> list, boolean isAssetPicture)
    {
        SelectPictureLineItem f = new SelectPictureLineItem();

        Bundle args = new Bundle();
        args.putSerializable("PictureList", list);
        args.putBoolean("isAssetPicture",isAssetPicture);

        f.setArguments(args);

        return f;
    }

    /**
     * Throws ClassCastException if the host activity does not implement PictureSelectedListener;
     * the dialog closes only after the listener returns.
     */
    private void notifyPictureSelected(String picturePath, String pictureCode) {
        PictureSelectedListener listener = (PictureSelectedListener)getActivity();
        listener.onPictureSelected(picturePath,pictureCode);
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the field's empty default with the list passed to newInstance.
        this.pictureList = (List) getArguments().getSerializable("PictureList");
        this.assetPicture  = getArguments().getBoolean("isAssetPicture");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.select_picture_line_fragment, container, false);
        // Calls on getDialog() rely on the dialog already existing, which DialogFragment ensures
        // before onCreateView.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        cancelButton = (Button)view.findViewById(R.id.Cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });

        pictureView1 = (ImageView) view.findViewById(R.id.buttonPicture1);
        pictureView2 = (ImageView) view.findViewById(R.id.buttonPicture2);
        pictureView3 = (ImageView) view.findViewById(R.id.buttonPicture3);
        pictureView4 = (ImageView) view.findViewById(R.id.buttonPicture4);
        pictureView5 = (ImageView) view.findViewById(R.id.buttonPicture5);

        pictureView1.setOnClickListener(pictureClickListener);
        pictureView2.setOnClickListener(pictureClickListener);
        pictureView3.setOnClickListener(pictureClickListener);
        pictureView4.setOnClickListener(pictureClickListener);
        pictureView5.setOnClickListener(pictureClickListener);

        // Slots 2 to 5 start disabled and half transparent; the checks below enable them. A
        // disabled view does not deliver clicks, so these slots cannot be selected until enabled.
        pictureView2.setEnabled(false);
        pictureView2.setAlpha(0.5f);
        pictureView3.setEnabled(false);
        pictureView3.setAlpha(0.5f);
        pictureView4.setEnabled(false);
        pictureView4.setAlpha(0.5f);
        pictureView5.setEnabled(false);
        pictureView5.setAlpha(0.5f);


        // A null list leaves slot 1 as the only enabled slot, with every slot keeping its layout
        // background.
        if (this.pictureList != null) {
            pictureView1.setBackgroundResource(this.pictureList.get(0).equals("")? R.drawable.lightgrey_borderbody_roundedcorner : R.drawable.custom_border_icon_green);
            pictureView2.setBackgroundResource(this.pictureList.get(1).equals("")? R.drawable.lightgrey_borderbody_roundedcorner : R.drawable.custom_border_icon_green);
            pictureView3.setBackgroundResource(this.pictureList.get(2).equals("")? R.drawable.lightgrey_borderbody_roundedcorner : R.drawable.custom_border_icon_green);
            pictureView4.setBackgroundResource(this.pictureList.get(3).equals("")? R.drawable.lightgrey_borderbody_roundedcorner : R.drawable.custom_border_icon_green);
            pictureView5.setBackgroundResource(this.pictureList.get(4).equals("")? R.drawable.lightgrey_borderbody_roundedcorner : R.drawable.custom_border_icon_green);



            // Trace for paths ["a","b","","",""]: slot 0 sets firstPictureSet and enables view 2;
            // slot 1 enables view 2 again and, since slot 0 is set, view 3; views 4 and 5 stay
            // disabled.
            if (this.pictureList.get(0).equals("") == false) {
                firstPictureSet = true;
                pictureView2.setEnabled(true);
                pictureView2.setAlpha(1.0f);
            }

            // A filled slot is always enabled itself, but it unlocks the next slot only when slot
            // 0 is also filled.
            if (this.pictureList.get(1).equals("") == false) {
                pictureView2.setEnabled(true);
                pictureView2.setAlpha(1.0f);
                if (firstPictureSet) {
                    pictureView3.setEnabled(true);
                    pictureView3.setAlpha(1.0f);
                }
                         
            }

            if (this.pictureList.get(2).equals("") == false) {
                pictureView3.setEnabled(true);
                pictureView3.setAlpha(1.0f);
                if (firstPictureSet){
                    pictureView4.setEnabled(true);
                    pictureView4.setAlpha(1.0f);
                }

            }

            if (this.pictureList.get(3).equals("") == false) {
                pictureView4.setEnabled(true);
                pictureView4.setAlpha(1.0f);
                if (firstPictureSet){
                    pictureView5.setEnabled(true);
                    pictureView5.setAlpha(1.0f);
                }

            }
            // Slot 4 is the last slot, so there is no next view to unlock.
            if (this.pictureList.get(4).equals("") == false) {
                pictureView5.setEnabled(true);
                pictureView5.setAlpha(1.0f);
            }

        }



        return view;
    }

    /**
     * The list index comes from which view was tapped, and the code string comes from that index
     * together with assetPicture, so each slot has one code for asset pictures and another for the
     * rest.
     */
    private View.OnClickListener pictureClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.buttonPicture1:
                {
                    if (assetPicture ) {
                        notifyPictureSelected((String)pictureList.get(0),"A");
                    }
                    else {
                        notifyPictureSelected((String)pictureList.get(0),"D");
                    }
                    break;
                }
                case R.id.buttonPicture2:
                {
                    if (assetPicture ) {
                        notifyPictureSelected((String)pictureList.get(1),"6");
                    }
                    else {
                        notifyPictureSelected((String)pictureList.get(1),"2");
                    }
                    break;
                }
                case R.id.buttonPicture3:
                {
                    if (assetPicture ) {
                        notifyPictureSelected((String)pictureList.get(2),"7");
                    }
                    else {
                        notifyPictureSelected((String)pictureList.get(2),"3");
                    }
                    break;
                }
                case R.id.buttonPicture4:
                {
                    if (assetPicture ) {
                        notifyPictureSelected((String)pictureList.get(3),"8");
                    }
                    else {
                        notifyPictureSelected((String)pictureList.get(3),"4");
                    }
                    break;
                }
                case R.id.buttonPicture5:
                {
                    if (assetPicture ) {
                        notifyPictureSelected((String)pictureList.get(4),"9");
                    }
                    else {
                        notifyPictureSelected((String)pictureList.get(4),"5");
                    }
                    break;
                }
            }
        }
    };


    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * Receives the chosen path and its slot code; notifyPictureSelected calls it and then
     * dismisses the dialog.
     */
    public interface PictureSelectedListener {
        void onPictureSelected(String picturePath, String pictureCode);
    }

}
