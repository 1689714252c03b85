package com.syribex.ben.atik;

/**
 * Base of the dashboard screens, the app's home screens of tiles.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
