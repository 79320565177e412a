/*
 * Settings screen with a toolbar Up button and a reset button. Each press of the reset button
 * opens a new DOA on this activity and calls clear() on it.
 */
package com.telmevio.maroonnova.ui.activitys;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.database.DOA;

public class PrefActivity extends AppCompatActivity {

    private Context mContext;
    private DOA db;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mContext = this;

        setContentView(R.layout.activity_pref);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View.OnClickListener btnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new DOA is created and opened on each click and then stored in db.
                db = new DOA(mContext);
                db.open();
                db.clear();
            }
        };
        findViewById(R.id.reset_db_button).setOnClickListener(btnClick);

    }


}
