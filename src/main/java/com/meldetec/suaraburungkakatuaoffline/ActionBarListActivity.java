/*
 * Base activity type that also receives AdapterView item clicks from lists.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity
        implements AdapterView.OnItemClickListener {

}
