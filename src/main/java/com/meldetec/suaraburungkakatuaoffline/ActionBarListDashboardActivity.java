/*
 * Dashboard-based activity base that also receives item clicks from AdapterView lists.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
        implements AdapterView.OnItemClickListener {

}
