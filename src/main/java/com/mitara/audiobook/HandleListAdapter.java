/*
 * Drives a RecyclerView that lists library actions followed by the books it was given, each with
 * an unhide button. Rows are placed by position: 0 is a title, 1 and 2 are the scan and add-folder
 * actions, 3 is a second title, and every position from 4 on shows books.get(position - 4).
 * getItemViewType maps each position to one of three row kinds, onCreateViewHolder builds the
 * matching holder, and onBindViewHolder fills it by position. The action rows and the unhide
 * button report to the Listener, and each call is skipped when the Listener is null.
 */
package com.mitara.audiobook;

import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitara.audiobook.book.BlackList;
import com.mitara.audiobook.book.Book;
import com.mitara.audiobook.utils.ImageViewUtils;

import java.util.List;

class HandleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String TAG = HandleListAdapter.class.getSimpleName();
    /**
     * Held by reference, not copied, and read on every bind, so a caller that changes this list
     * must call a notify method before the rows match it.
     */
    private List<Book> books;
    private static final int VIEW_TYPE_TITLE = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_BLACKLIST = 2;
    /**
     * Number of fixed rows ahead of the books (two titles and two actions), so book i sits at
     * position i + 4.
     */
    private static final int NBR_OF_FILL_ITEMS = 4;
    private final Listener listener;

    HandleListAdapter(List<Book> bookList, Listener listener) {
        this.books = bookList;
        this.listener = listener;
    }

    private View inflate(ViewGroup parent, int id) {
        return LayoutInflater.from(parent.getContext()).inflate(id, null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for a view type other than the three constants, but getItemViewType only ever
        // returns those three.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case VIEW_TYPE_TITLE:
                holder = new TitleHolder(inflate(parent, R.layout.title_row_item));
                break;
            case VIEW_TYPE_ITEM:
                holder = new ItemHolder(inflate(parent, R.layout.book_row_item));
                break;
            case VIEW_TYPE_BLACKLIST:
                holder = new BlacklistHolder(inflate(parent, R.layout.book_row_item));
                break;
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 3 keeps this default, which makes it the second title row; with an empty list
        // getItemCount stops at 3 rows, so this title is never reached.
        int viewType = VIEW_TYPE_TITLE;
        if (position != 0) {
            if (position <= 2) {
                viewType = VIEW_TYPE_ITEM;
            } else if (position > 3) {
                viewType = VIEW_TYPE_BLACKLIST;
            }
        }

        return viewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
        case VIEW_TYPE_TITLE:
            final TitleHolder titleHolder = (TitleHolder) holder;
            // Both title rows share this case, and the position decides which string is shown.
            if (position == 0) {
                titleHolder.setTitle(R.string.manage_library);
            } else if (position == 3) {
                titleHolder.setTitle(R.string.unhide_book);
            }
            break;
        case VIEW_TYPE_ITEM:
            ItemHolder itemHolder = (ItemHolder) holder;
            if (position == 1) {
                itemHolder.setTitle(R.string.scan_for_books);
                itemHolder.setImage(R.drawable.empty_cover_art);
                // A new click listener is set on every bind, replacing the one left from the
                // holder's previous binding.
                itemHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onScanBook();
                        }
                    }
                });
            } else if (position == 2) {
                itemHolder.setTitle(R.string.add_folder);
                itemHolder.setImage(R.drawable.empty_cover_art);
                itemHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAddFolder();
                        }
                    }
                });
            }
            break;
        case VIEW_TYPE_BLACKLIST:
            BlacklistHolder blacklistHolder = (BlacklistHolder) holder;
            // Subtracting the four fixed rows turns the position into a book index, so position 4
            // shows books.get(0).
            blacklistHolder.setTitle(position - NBR_OF_FILL_ITEMS);
            blacklistHolder.setImage(position - NBR_OF_FILL_ITEMS);
            // The holder's constructor hides the button, so it has to be made visible again on
            // each bind.
            blacklistHolder.unhideButton.setVisibility(View.VISIBLE);
            blacklistHolder.unhideButton.setTextColor(
                    books.get(position - NBR_OF_FILL_ITEMS).getTitleTextColor());
            break;
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives 3 rows (the title and the two actions); 5 books give 9 rows,
        // with the books at positions 4 to 8.
        if (books != null && books.size() > 0) {
            return books.size() + NBR_OF_FILL_ITEMS;
        } else {
            return NBR_OF_FILL_ITEMS - 1; //As there is no title while there is no content
        }
    }

    private class TitleHolder extends RecyclerView.ViewHolder {
        private TextView name;

        TitleHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.book_name);
            Font.RobotoRegularCondensed(name);
        }

        public void setTitle(int resource) {
            name.setText(AudiobookApplication.get().getResources().getString(resource));
        }

    }

    /**
     * Holder for the two action rows; it reuses the book row layout, including its unhide button.
     */
    private class ItemHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private ImageView cover;
        private AppCompatButton unhideButton;
        private View background;

        ItemHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.book_name);
            cover = (ImageView) itemView.findViewById(R.id.book_cover);
            unhideButton = (AppCompatButton) itemView.findViewById(R.id.book_unhide_button);
            background = itemView.findViewById(R.id.title_background);
            Font.RobotoRegularCondensed(name);
        }

        public void setTitle(int resource) {
            name.setText(AudiobookApplication.get().getResources().getString(resource));
        }

        public void setImage(int resource) {
            cover.setImageResource(resource);
        }

        /**
         * The same listener goes on both the button and the title background, so a tap on either
         * one runs the action.
         */
        void setOnClickListener(View.OnClickListener clickListener) {
            unhideButton.setOnClickListener(clickListener);
            background.setOnClickListener(clickListener);
        }
    }

    /**
     * Holder for book rows. Its unhide handler is set once in the constructor, and it finds the
     * book from the current adapter position at the moment of the tap.
     */
    private class BlacklistHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private RelativeLayout background;
        private AppCompatImageView cover;
        private AppCompatButton unhideButton;

        BlacklistHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.book_name);
            Font.RobotoRegularCondensed(name);
            background = (RelativeLayout) itemView.findViewById(R.id.title_background);
            cover = (AppCompatImageView) itemView.findViewById(R.id.book_cover);
            unhideButton = (AppCompatButton) itemView.findViewById(R.id.book_unhide_button);
            unhideButton.setVisibility(View.GONE);
            unhideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the book index from the holder's current adapter position, not from
                    // the position it was bound at. A second tap before the rows are laid out
                    // again has no position.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The order is: remove the book from the blacklist, redraw every row with
                    // notifyDataSetChanged, then tell the listener.
                    BlackList.removeBookFromBlackList(
                            books.get(getAdapterPosition() - NBR_OF_FILL_ITEMS));
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onBlackListChanged();
                    }
                }
            });
        }

        /**
         * Takes a book index that has already been reduced by the four fixed rows, not an adapter
         * position.
         */
        public void setTitle(int position) {
            name.setText(books.get(position).name());
        }

        /**
         * Besides the cover, this also sets the title text color and the title background color
         * from the same book.
         */
        public void setImage(int position) {
            ImageViewUtils.SetImageFromPath(cover, books.get(position).imagePath(), R.drawable.empty_cover_art);
            name.setTextColor(books.get(position).getTitleTextColor());
            background.setBackgroundColor(books.get(position).getBackgroundColor());
        }
    }

    interface Listener {
        void onAddFolder();
        void onScanBook();
        void onBlackListChanged();
    }
}
