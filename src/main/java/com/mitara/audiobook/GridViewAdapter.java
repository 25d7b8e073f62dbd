/*
 * Binds a list of books to RecyclerView grid cards, setting each card's title, cover, colours and
 * progress bar. Two special path values act as non-book tiles. "handle_book_item" is the settings
 * tile, which shows the settings icon and calls onAddBooks when clicked. "example_book" uses the
 * empty cover and opens like a normal book. Neither tile shows the overflow menu. Picking from
 * that menu on any other book blacklists it and calls onListChanged(true), unless the book is
 * being read, in which case it only calls onListChanged(false). Books in the reading state all
 * share the max and progress values set by updateBookProgress.
 */
package com.mitara.audiobook;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitara.audiobook.book.BlackList;
import com.mitara.audiobook.book.Book;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

class GridViewAdapter extends RecyclerView.Adapter<GridViewAdapter.BookViewHolder> {

    private static final String TAG = GridViewAdapter.class.getSimpleName();
    private final Listener listener;
    private List<Book> books;
    /**
     * Together with progress, applied to every item whose read state is READ_STATE_READING, not to
     * a single position.
     */
    private int max;
    private int progress;

    GridViewAdapter(List<Book> books, Listener listener) {
        this.books = books;
        this.listener = listener;
    }

    /**
     * Replaces the list reference and redraws every item.
     */
    void setBooks(List<Book> books) {
        this.books = books;
        notifyDataSetChanged();
    }

    /**
     * Rebinds the whole grid so the reading item picks up the new values.
     */
    void updateBookProgress(int max, int progress) {
        this.max = max;
        this.progress = progress;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.book_grid_item, viewGroup, false);
        return new BookViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BookViewHolder bookViewHolder, int position) {
        // Holders are recycled, so visibility is reset here. setCoverImage hides the menu again
        // for the two special tiles.
        bookViewHolder.setting.setVisibility(View.VISIBLE);
        setBookTitle(bookViewHolder, position);
        setCoverImage(bookViewHolder, position);
        setProgressBar(bookViewHolder, position);
        bookViewHolder.itemView.setClickable(true);
    }

    private void setBookTitle(BookViewHolder bookViewHolder, int position) {
        bookViewHolder.name.setText(books.get(position).name());
    }

    private void setCoverImage(BookViewHolder bookViewHolder, int position) {
        // Stays null when the book has no image path, leaving the placeholder and error drawable
        // chosen below to stand in.
        Uri imageUri = null;
        if (books.get(position).imagePath() != null) {
            imageUri = Uri.fromFile(new File(books.get(position).imagePath()));
        }
        // The settings tile and the example book have no overflow menu
        int alternateDrawable;
        if (books.get(position).path().equals("handle_book_item")) {
            alternateDrawable = R.drawable.icon_setting;
            bookViewHolder.setting.setVisibility(View.GONE);
        } else {
            alternateDrawable = R.drawable.empty_cover_art;

        }
        // Checked after the settings check, so an "example_book" path gets the empty cover and a
        // hidden menu.
        if (books.get(position).path().equals("example_book")) {
            alternateDrawable = R.drawable.empty_cover_art;
            bookViewHolder.setting.setVisibility(View.GONE);
        }
        Picasso.with(AudiobookApplication.get())
                .load(imageUri)
                .config(Bitmap.Config.RGB_565)
                .placeholder(alternateDrawable)
                .error(alternateDrawable)
                .fit()
                .centerCrop()
                .into(bookViewHolder.cover);

        // The title colour also tints the overflow icon so it matches the text.
        bookViewHolder.name.setTextColor(books.get(position).getTitleTextColor());
        bookViewHolder.background.setBackgroundColor(books.get(position).getBackgroundColor());
        bookViewHolder.setting.setColorFilter(books.get(position).getTitleTextColor());
    }

    /**
     * A started book uses its own duration and progress, and the bar appears only past 1000 ms:
     * 800 stays hidden, 1500 shows. A book being read uses the shared max and progress and is
     * always shown. Any other state hides the bar.
     */
    private void setProgressBar(BookViewHolder bookViewHolder, int position) {
        switch (books.get(position).getReadState()) {
            case Book.READ_STATE_STARTED:
                bookViewHolder.progressBar.setMax((int) books.get(position).durationMillis());
                bookViewHolder.progressBar.setProgress((int) books.get(position).progressMillis());
                if (books.get(position).progressMillis() > 1000) {
                    bookViewHolder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    bookViewHolder.progressBar.setVisibility(View.GONE);
                }
                break;
            case Book.READ_STATE_READING:
                bookViewHolder.progressBar.setMax(max);
                bookViewHolder.progressBar.setProgress(progress);
                bookViewHolder.progressBar.setVisibility(View.VISIBLE);
                break;
            default:
                bookViewHolder.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    /**
     * Implemented by the screen hosting the grid: onBookClicked receives a book path, onAddBooks
     * is triggered by the settings tile, and onListChanged reports whether a menu pick changed the
     * blacklist.
     */
    interface Listener {
        void onBookClicked(String bookPath);

        void onAddBooks();

        void onListChanged(boolean changed);
    }

    class BookViewHolder extends RecyclerView.ViewHolder {

        private TextView name;
        private RelativeLayout background;
        private ImageView cover;
        private ProgressBar progressBar;
        private AppCompatImageButton setting;
        private CardView cardView;

        BookViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            name = (TextView) itemView.findViewById(R.id.book_name);
            Font.RobotoRegularCondensed(name);
            background = (RelativeLayout) itemView.findViewById(R.id.title_background);
            cover = (ImageView) itemView.findViewById(R.id.book_cover);
            progressBar = (ProgressBar) itemView.findViewById(R.id.book_progressBar);
            setting = (AppCompatImageButton) itemView.findViewById(R.id.book_setting);


            // Before Lollipop, a different drawable resource is used for the overflow icon.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                setting.setImageResource(R.drawable.ic_action_vert_settings);
            } else {
                setting.setImageResource(R.drawable.ic_more_vert_24dp);
            }
            setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(v.getContext(), v);
                    popup.inflate(R.menu.book_menu);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Every menu item hides the book; the item id is not checked. A pick
                            // while a data-set change is still to be laid out has no position.
                            if (books != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                                Book bookToHide = books.get(getAdapterPosition());
                                // The book currently being read is never blacklisted; the listener
                                // is told nothing changed.
                                if (bookToHide.reading()) {
                                    listener.onListChanged(false);
                                } else {
                                    BlackList.addBookToBlackList(bookToHide);
                                    listener.onListChanged(true);
                                }
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION occurs while a pending data-set change has not yet been laid
                    // out, so such taps are ignored.
                    int adapterPos = getAdapterPosition();
                    if (adapterPos != RecyclerView.NO_POSITION) {
                        onItemClick(adapterPos);
                    }
                }
            });
        }

        /**
         * Only the settings tile goes to onAddBooks. The example book and real books both pass
         * their path to onBookClicked.
         */
        private void onItemClick(int adapterPos) {
            if (books.get(adapterPos).path().equals("handle_book_item")) {
                if (listener != null) {
                    listener.onAddBooks();
                }
            } else if (books.get(adapterPos).path().equals("example_book")) {
                if (listener != null) {
                    listener.onBookClicked(books.get(adapterPos).path());
                }
            } else {
                if (listener != null) {
                    listener.onBookClicked(books.get(adapterPos).path());
                }
            }

        }
    }
}
