/*
 * Lists the blacklisted books through HandleListAdapter, with this activity as its listener, and
 * reports choices back through result extras. Each callback sets RESULT_OK with one boolean extra:
 * "scan_books" or "add_folder" finish at once, while "blacklist_changed" leaves the screen open.
 * Before any callback, onCreate sets a default result carrying "unhide_item" false. Done or back
 * therefore always return RESULT_OK.
 */
package com.mitara.audiobook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mitara.audiobook.book.BlackList;
import com.mitara.audiobook.book.Book;

import java.util.List;

public class HandleActivity extends AppCompatActivity implements HandleListAdapter.Listener {

    private HandleListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);
        List<Book> blackList = BlackList.get();
        adapter = new HandleListAdapter(blackList, this);
        setupBookList();
        AppCompatButton doneButton = (AppCompatButton) findViewById(R.id.library_done_button);
        if (doneButton != null) {
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // This default is replaced by whichever callback calls setResult later.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("unhide_item", false);
        setResult(RESULT_OK, returnIntent);
    }

    private void setupBookList() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            // Tells the RecyclerView that content changes do not change its own size, so it can
            // skip re-measuring.
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onScanBook() {
        Intent scanIntent = new Intent();
        scanIntent.putExtra("scan_books", true);
        setResult(RESULT_OK, scanIntent);
        finish();
    }

    @Override
    public void onBlackListChanged() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("blacklist_changed", true);
        setResult(RESULT_OK, returnIntent);
    }

    @Override
    public void onAddFolder() {
       Intent returnIntent = new Intent();
        returnIntent.putExtra("add_folder", true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
