/*
 * Binds a list of bookmarks to list rows that show each bookmark's name, part number and position
 * within the part. Taps on a row, and the rename and remove choices in its popup menu, are passed
 * to a Listener together with the row position. Rows are recycled through a view holder kept in
 * each view's tag. getView reads from the same list instance the ArrayAdapter was built with, so
 * that list must be kept in step with what the adapter shows.
 */
package com.mitara.audiobook.bookmark;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitara.audiobook.R;

import java.util.List;

public class BookmarkAdapter extends ArrayAdapter<Bookmark> {

	private static final String TAG = BookmarkAdapter.class.getSimpleName();

	private Context context;

	/**
	 * The same list instance passed to super, indexed here directly by row position.
	 */
	private List<Bookmark> bookmarks;
	private final Listener listener;

	public BookmarkAdapter(Context context, int textViewResourceId, List<Bookmark> bookmarks, Listener listener) {
		super(context, textViewResourceId, bookmarks);
		this.context = context;
		this.bookmarks = bookmarks;
		this.listener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final BookmarkViewHolder holder;

		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A row is inflated only when there is no recycled view to reuse; storing the holder in
		// the tag lets later binds skip the findViewById lookups.
		if (view == null) {
			view = vi.inflate(R.layout.bookmark_list_item, null);

			holder = new BookmarkViewHolder();
			holder.view = (LinearLayout) view.findViewById(R.id.bookmark_row);
			holder.title = (TextView) view.findViewById(R.id.bookmark_title);
			holder.time = (TextView) view.findViewById(R.id.bookmark_time);
			holder.part = (TextView) view.findViewById(R.id.bookmark_part);
			holder.setting = (AppCompatImageButton) view.findViewById(R.id.bookmark_setting);

			view.setTag(holder);
		} else {
			holder = (BookmarkViewHolder) view.getTag();
		}

		// Listeners are set again on every bind because a recycled row would otherwise keep the
		// listener, and captured position, of the row it showed before.
		holder.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onBookmarkRowClicked: index: " + position);

				// With no listener the tap is only logged.
				if (listener != null)
					listener.startPlayingAtBookmarkPosition(position);
			}
		});

		holder.title.setText(bookmarks.get(position).getName());
		// getPartIndex is already one-based, so row 0 of part 0 shows "1".
		holder.part.setText(String.valueOf(bookmarks.get(position).getPartIndex()));
		holder.time.setText(bookmarks.get(position).getPartPosition());

		holder.setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(v.getContext(), v);

				popup.inflate(R.menu.bookmark_menu);

				Log.d(TAG, "onBookmarkSettingsClicked: index: " + position);

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Menu ids other than rename and remove fall through without any callback.
						switch (item.getItemId()) {
							case R.id.bookmark_rename:
								if (listener != null)
									listener.onRenameBookmarkClicked(position, bookmarks.get(position).getName());
								break;
							case R.id.bookmark_remove:
								if (listener != null)
									listener.onRemoveBookmarkClicked(position);
								break;
						}
						// Returns false whether or not an item matched.
						return false;
					}
				});

				popup.show();
			}
		});

		return view;
	}

	/**
	 * Each index is a position in the list the adapter was built with.
	 */
	public interface Listener {
		void startPlayingAtBookmarkPosition(int index);

		void onRenameBookmarkClicked(int bookmarkIndex, String name);

		void onRemoveBookmarkClicked(int bookmarkIndex);
	}

	private class BookmarkViewHolder {
		public LinearLayout view;
		public TextView title;
		public TextView time;
		public TextView part;
		public AppCompatImageButton setting;
	}
}
