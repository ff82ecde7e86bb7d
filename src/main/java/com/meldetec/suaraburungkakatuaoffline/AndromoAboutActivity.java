package com.meldetec.suaraburungkakatuaoffline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    /** The toolbar widget, if used. */
    protected Toolbar toolbar;

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);

        // Lookup the toolbar and use it for the actionbar
        this.toolbar = (Toolbar)findViewById(R.id.toolbar);
        // Every lookup in this method is null-checked, so a layout without a given view still
        // loads. Without a toolbar, the theme's own action bar is configured instead if
        // getSupportActionBar returns one.
        if (this.toolbar != null) {
            setSupportActionBar(this.toolbar);
        }
        // Configure the action bar and set its title
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // getString with an argument formats the about_dialog_title resource, using the app
            // name as its argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

		final TextView versionLabel = (TextView) this.findViewById(R.id.app_version);
		if (versionLabel != null) {
			// The version name comes from AppInfo, is inserted into a format resource, and the
			// result is parsed as HTML.
			versionLabel.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo
					.getVersionName(this))));
		}

		final TextView developerLabel = (TextView) this.findViewById(R.id.app_developer);
		if (developerLabel != null) {
			// The argument already carries bold tags, which Html.fromHtml turns into styled text.
			// The label is then made visible whatever its layout default is.
			developerLabel.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by,
					"<b>indonesia</b>")));
			developerLabel.setVisibility(View.VISIBLE);
		}

		final TextView buildLabel = (TextView) this.findViewById(R.id.build_version);
		if (buildLabel != null) {
			buildLabel.setText(getString(R.string.about_dialog_build_version, "5.0.5/404"));
		}

		final TextView copyrightLabel = (TextView) this.findViewById(R.id.copyright);
		if (copyrightLabel != null) {
			copyrightLabel.setText(getString(R.string.about_dialog_copyright,
                    "2017"));
		}

		// The analytics notice, the three views looked up at the end, and the custom text are all
		// hidden; only the separator is made visible.
		final View analyticsNoticeLabel = this.findViewById(R.id.analytics_notice);
        if (analyticsNoticeLabel != null) {
            analyticsNoticeLabel.setVisibility(View.GONE);
        }

		final View aboutSeparatorView = this.findViewById(R.id.about_separator);
        if (aboutSeparatorView != null) {
            aboutSeparatorView.setVisibility(View.VISIBLE);
        }

		final View aboutAndromoView = this.findViewById(R.id.about_andromo);
		if (aboutAndromoView != null) {
			aboutAndromoView.setVisibility(View.GONE);
		}
		final View andromoLogoView = this.findViewById(R.id.andromo_logo);
        if (andromoLogoView != null) {
            andromoLogoView.setVisibility(View.GONE);
        }
		final View andromoBannerView = this.findViewById(R.id.andromo_banner);
		if (andromoBannerView != null) {
			andromoBannerView.setVisibility(View.GONE);
		}

		final TextView customTextLabel = (TextView) this.findViewById(R.id.custom_text);
		if (customTextLabel != null) {
			customTextLabel.setVisibility(View.GONE);
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Process Toolbar back button clicks
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        // Up presses call finish() and then still fall through to the superclass, whose return
        // value is passed back.
        return super.onOptionsItemSelected(item);
    }

	/* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onStart()
     */
    @Override
    protected void onStart() {
        // onStart and onStop only delegate to the superclass.
        super.onStart();
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
    }


}
