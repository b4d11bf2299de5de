package com.bratenix.ui.elog;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import app.asset.CommonHelper;
import app.asset.TrsnStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ELogInfoActivity extends AppCompatActivity {
    private ImageView logoImage = null;
    private TextView companyText = null;
    private TextView deviceText = null;
    private TextView versionText = null;
    private TextView copyrightText = null;
    private Button closeButton = null;

    private void bindViews() {
        if (this.logoImage == null) {
            this.logoImage = (ImageView) findViewById(R.id.imgLogo);
            this.logoImage.setImageBitmap(CommonHelper.loadLogoBitmap(getApplicationContext()));
        }
        if (this.companyText == null) {
            this.companyText = (TextView) findViewById(R.id.textCompany);
        }
        if (this.deviceText == null) {
            this.deviceText = (TextView) findViewById(R.id.textDevice);
        }
        if (this.versionText == null) {
            this.versionText = (TextView) findViewById(R.id.textVersion);
        }
        if (this.copyrightText == null) {
            this.copyrightText = (TextView) findViewById(R.id.textCopyright);
        }
        if (this.closeButton == null) {
            this.closeButton = (Button) findViewById(R.id.btnClose);
            this.closeButton.setText(CommonHelper.getSettingOrDefault("00079", "BACK"));
        }
    }

    private void populateLabels() {
        TrsnStore settings = PDroidApp.getSettings();
        this.companyText.setText(settings.getCompanyN());
        this.deviceText.setText(CommonHelper.getSettingOrDefault("00576", "Device") + ": " + settings.getUnit());
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        this.versionText.setText("Version " + version);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.US);
        this.copyrightText.setText(String.format("%1$s - %2$s%3$s", "Copyright \u00a91999", sdf.format(new Date()), " Example Software Ltd"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elog_info_activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }

        bindViews();
        populateLabels();
    }

    public void closeInfo(View view) {
        this.finish();
    }
}
