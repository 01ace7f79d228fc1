/*
 * Abstract dashboard activity base that also handles AdapterView item clicks; it declares no
 * members of its own.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
