package com.syribex.ben.atik;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        // When the layout has a toolbar, it becomes the action bar that the next block configures.
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);

            // The up arrow's press arrives in onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // Set all texts
        TextView appVersion = findViewById(R.id.app_version);
        if (appVersion != null) {
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils.getAppVersion(this))));
        }

        TextView appDeveloper = findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>sampledev</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        TextView buildVersion = findViewById(R.id.build_version);
        if (buildVersion != null) {
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.3" + "/" + "391"));
        }

        TextView copyright = findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        // Analytics notice
        View analyticsNotice = findViewById(R.id.analytics_notice);
        // From here on only visibility changes: the separator is shown and the remaining optional
        // views are hidden.
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        View aboutSeparator = findViewById(R.id.about_separator);
        if (aboutSeparator != null) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }

        View aboutAndromo = findViewById(R.id.about_andromo);
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }

        View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        TextView customText = findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this activity. The item is still passed to super, and super's return value
        // is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
