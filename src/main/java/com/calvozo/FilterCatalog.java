/*
 * Shows the fabric names from the string array resource as a multiple-choice list. Apply walks the
 * list in order and collects the checked names into a JSON array, returns it in the result and
 * closes the screen. The adapter is built from the same array that Apply reads, so a list position
 * is also an index into that array.
 */
package com.calvozo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import org.json.JSONArray;

/**
 * Lets the user check fabrics. Apply returns RESULT_OK with "filterIndex", the JSON array of the
 * checked names; Back or Up returns RESULT_CANCELED.
 */
public class FilterCatalog extends AppCompatActivity {
    ListView fabricList;
    Button applyFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_catalog);
        getSupportActionBar().setTitle("Filter");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Declared final so that the anonymous click listener below can read it; it is also the
        // single source of both the rows and the names returned.
        final String[] fabrics = getResources().getStringArray(R.array.fabrics);
        fabricList = findViewById(R.id.fabricList);
        fabricList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        fabricList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, fabrics));
        applyFilter = findViewById(R.id.applyFilter);
        applyFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONArray filterIndex = new JSONArray();
                // The loop runs over every position, so checking none gives the empty array "[]".
                // Checking position 1 alone gives ["Silk"], which CategoryTest expects from the
                // real resource.
                for (int i = 0; i < fabrics.length; i++) {
                    if (fabricList.isItemChecked(i)) {
                        filterIndex.put(fabrics[i]);
                    }
                }
                setResult(RESULT_OK, new Intent().putExtra("filterIndex", filterIndex.toString()));
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // finish() only marks the screen to close, so the superclass still gets the item and its
        // return value is passed on.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
