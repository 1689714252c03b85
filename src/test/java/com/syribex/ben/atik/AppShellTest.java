/*
 * Robolectric tests for the app shell: the About screen reached from the launcher's overflow menu,
 * the market link with its web fallback, Glide's decode format, the preferences fragment,
 * AspectRatioImageView measuring, the texture-limit record and the interstitial action timing.
 * Activities are built with Robolectric.buildActivity, and started intents are read back from
 * shadows instead of being launched. A ServiceHost for AudioService is run after the player is
 * built. The private helpers at the end register viewer activities for a URI scheme, build image
 * views around a 200x100 drawable, and find views inside a toolbar.
 */
package com.syribex.ben.atik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aboutOpensFromTheOverflowItemAndUpClosesIt() {
        // (StartTest covers the application and the launcher screen's start)
        ServiceHost host = new ServiceHost(AudioService.class);
        // setup() takes the activity through create, start and resume, so its toolbar and menu
        // exist before the assertions.
        Audio169242 player = Robolectric.buildActivity(Audio169242.class).setup().get();
        host.run();
        Toolbar toolbar = player.findViewById(R.id.toolbar);
        // the launcher screen has no parent to go up to
        assertNull(toolbar.getNavigationIcon());

        Menu menu = toolbar.getMenu();
        // Finds About by its title because its id isn't known here; if no item matches, -1 remains
        // and the action below fails the assertion.
        int about = -1;
        for (int i = 0; i < menu.size(); i++) {
            if ("About".equals(menu.getItem(i).getTitle().toString())) {
                about = menu.getItem(i).getItemId();
            }
        }
        assertTrue(menu.performIdentifierAction(about, 0));
        // Robolectric records the started intent instead of launching it, so the About screen is
        // built from that same intent.
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());

        AndromoAboutActivity aboutScreen = Robolectric.buildActivity(AndromoAboutActivity.class, intent)
                .setup().get();
        // These expected texts must change whenever the app's name, version or developer text
        // changes.
        assertEquals("About Atik Audio", aboutScreen.getSupportActionBar().getTitle().toString());
        assertEquals("Version 5.0.3", text(aboutScreen, R.id.app_version));
        assertEquals("Developed by sampledev", text(aboutScreen, R.id.app_developer));
        assertEquals("Build 5.0.3/391", text(aboutScreen, R.id.build_version));
        assertEquals(View.GONE, aboutScreen.findViewById(R.id.analytics_notice).getVisibility());

        // Up is the toolbar's ImageButton child, and clicking it must finish the About screen.
        upButton(aboutScreen.toolbar).performClick();
        assertTrue(aboutScreen.isFinishing());
    }

    @Test
    public void runIntentStartsTheMarketIntent() {
        // With a viewer only for market: URIs, runIntent must send the market link.
        registerViewer("com.example.market", "market");
        new Market119213().runIntent(app);
        assertEquals("market://details?id=com.syribex.ben.atik",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void runIntentFallsBackToTheWebWithoutAMarketApp() {
        // Only an http viewer exists, so the market link has no handler and runIntent must fall
        // back to the store's web page.
        registerViewer("com.example.browser", "http");
        new Market119213().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.syribex.ben.atik",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void glideAppliesArgb8888ThroughTheManifestModule() throws Exception {
        // Read by reflection with setAccessible, so this test depends on Glide keeping this method
        // name.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        // Glide.get builds the singleton on first use and applies the module declared in the
        // manifest at that time.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(Glide.get(app)));
    }

    @Test
    public void preferencesFragmentShowsInAnActivity() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.getListView().isAttachedToWindow());
        assertNull(fragment.getPreferenceScreen());
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawable() {
        // 200x100 drawable, both fits, 300x300: the tighter limit scales it to 300x150
        AspectRatioImageView both = imageView("width|height", null);
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // fitWidth: a width of 320 gives the height 160
        AspectRatioImageView width = imageView("width", null);
        // AT_MOST 1000 leaves room, so the height follows the drawable's ratio: 320 * 100 / 200 =
        // 160.
        width.measure(exactly(320), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(160, width.getMeasuredHeight());

        // fitHeight under a 400px high parent with ratio 0.5 and 20px padding: 180 high, so 360 wide
        AspectRatioImageView height = imageView("height", "0.5");
        height.setPadding(0, 10, 0, 10);
        FrameLayout parent = new FrameLayout(app);
        // Gives the parent the id that imageView's parentId attribute names, so the view can find
        // its parent.
        parent.setId(R.id.toolbar);
        parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        parent.addView(height);
        height.measure(exactly(1000), exactly(1000));
        // 400 * 0.5 = 200, and 200 minus 20 of padding leaves 180; the 2:1 drawable then needs a
        // width of 360.
        assertEquals(360, height.getMeasuredWidth());
    }

    @Test
    public void maxTextureSizeLayoutRecordsTheHardwareCanvasLimitsOnce() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(app, null);
        // This anonymous Canvas reports hardware acceleration with limits of 4096x2048, which
        // onDraw must copy into TextureSizeLimits.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        // These static fields keep their values for the rest of the process, so later tests see
        // 4096 and 2048.
        assertEquals(4096, TextureSizeLimits.maxBitmapWidth);
        assertEquals(2048, TextureSizeLimits.maxBitmapHeight);
        // After recording the limits, the layout must have turned drawing off, so later draws
        // don't record them again.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void showRunsTheActionAsTheTimingSays() {
        // the ads stand-in never has an ad: a show fails and runs the action once, whatever the timing
        for (int timing : new int[] {ActionTiming.BEFORE_SHOW, ActionTiming.AFTER_SHOW, ActionTiming.ON_FAILED,
                ActionTiming.ON_FAILED_OR_DISMISSED}) {
            StringBuilder log = new StringBuilder();
            InterstitialHelper helper = new InterstitialHelper(timing);
            // show returns false when no ad can show; whatever the timing, show and the failure
            // callback together must run the action exactly once.
            assertFalse(helper.show(null, () -> log.append("action ")));
            helper.onAdFailed();
            assertEquals("action ", log.toString());
        }
        // an ad that shows needs the test's own helper
        assertEquals("action show ", show(ActionTiming.BEFORE_SHOW, null));
        assertEquals("show action ", show(ActionTiming.AFTER_SHOW, null));
        // Under ON_FAILED a dismissed ad never runs the action, while a failed one runs it after
        // the failure callback.
        assertEquals("show dismissed ", show(ActionTiming.ON_FAILED, "dismissed"));
        assertEquals("show failed action ", show(ActionTiming.ON_FAILED, "failed"));
        assertEquals("show dismissed action ", show(ActionTiming.ON_FAILED_OR_DISMISSED, "dismissed"));
    }

    /**
     * Builds a helper that can always show and is always ready, with the timing as its state. It
     * logs show, the action and the given event in the order they happen; a null event stops the
     * log after show.
     */
    private static String show(final int timing, String event) {
        final StringBuilder log = new StringBuilder();
        InterstitialHelperBase helper = new InterstitialHelperBase() {
            @Override protected int getState() { return timing; }
            @Override protected boolean canShow(android.app.Activity activity) { return true; }
            @Override protected boolean isReady() { return true; }
            @Override protected boolean tryShow(android.app.Activity activity) {
                log.append("show ");
                return true;
            }
        };
        helper.show(null, () -> log.append("action "));
        if (event != null) {
            // The event is logged before its callback runs, so an action the callback triggers
            // appears after it in the log.
            log.append(event).append(' ');
            if (event.equals("failed")) {
                helper.onAdFailed();
            } else {
                helper.onAdDismissed();
            }
        }
        return log.toString();
    }

    private void registerViewer(String pkg, String scheme) {
        // checkActivities(true) makes startActivity fail unless a registered activity resolves the
        // intent, so runIntent only reaches the viewers registered here.
        shadowOf(app).checkActivities(true);
        // The component name is built from pkg; for example, com.example.market gives
        // com.example.market.View.
        ComponentName viewer = new ComponentName(pkg, pkg + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private AspectRatioImageView imageView(String fit, String heightRatio) {
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit);
        if (heightRatio != null) {
            // parentId and heightRatio are set together and only when a ratio is given; parentId
            // points at R.id.toolbar.
            attrs.addAttribute(R.attr.parentId, "@id/toolbar").addAttribute(R.attr.heightRatio, heightRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
        // A drawable with an intrinsic size of 200x100 gives every view built here a 2:1 ratio.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    private static String text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first ImageButton child, which is the type Toolbar uses for its navigation
     * button; with none, the AssertionError fails the test.
     */
    private static View upButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no Up button");
    }
}
