/*
 * Adapters call this when a row is clicked, passing the view (possibly null) and the row's item.
 */
package com.telmevio.maroonnova.adapter;

import android.view.View;

public interface RecyclerViewAdapterInterface {
        void onListItemClick(View v, Object object);
}
