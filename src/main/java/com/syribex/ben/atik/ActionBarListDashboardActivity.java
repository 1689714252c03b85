/*
 * Abstract dashboard activity base that also receives adapter item clicks.
 */
package com.syribex.ben.atik;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
