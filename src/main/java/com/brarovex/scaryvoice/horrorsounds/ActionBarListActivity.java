/*
 * Abstract activity base that also handles AdapterView item clicks; it declares no members of its
 * own.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
