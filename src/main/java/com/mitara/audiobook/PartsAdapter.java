/*
 * Feeds a ListView with one row per book part, showing the part's name and drawing the current
 * part in bold. markPart moves the highlight and tells the list to redraw.
 */
package com.mitara.audiobook;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitara.audiobook.book.BookPart;

import java.util.List;

public class PartsAdapter extends BaseAdapter {
    /**
     * The activity view inflater
     */
    private LayoutInflater chapterInf;

    /**
     * List of book parts
     */
    private List<BookPart> parts;

    /**
     * Starts at 0, so the first part is bold until markPart is called.
     */
    private int currentPart;

    public PartsAdapter(Context c, List<BookPart> parts) {
        this.parts = parts;
        chapterInf = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        return parts.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void markPart(int position) {
        currentPart = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row on every call without reusing convertView; the parent is passed only
        // for layout params, not to attach the row.
        LinearLayout chapterLay = (LinearLayout) chapterInf.inflate
                (R.layout.chapter_layout, parent, false);
        // Get the title view
        TextView chapterView = (TextView) chapterLay.findViewById(R.id.chapter_title);

        Font.RobotoRegular(chapterView);

        chapterView.setText(parts.get(position).name);

        if (position == currentPart) {
            chapterView.setTypeface(chapterView.getTypeface(), Typeface.BOLD);
        } else {
            chapterView.setTypeface(chapterView.getTypeface(), Typeface.NORMAL);
        }

        // Stores the position on the row as an Integer tag, which can be read back from the row
        // view later.
        chapterLay.setTag(position);
        return chapterLay;
    }

}
