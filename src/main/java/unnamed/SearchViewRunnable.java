/*
 * Runnable that performs one of four actions on a SearchView chosen by kind: 0 calls SearchView.e,
 * 1 show, 2 SearchView.d, and any other kind requestFocusAndShowKeyboardIfNeeded.
 */
package unnamed;

import com.google.android.material.search.SearchView;

public final class SearchViewRunnable implements Runnable {
    public final int kind;
    public final SearchView searchView;

    public SearchViewRunnable(SearchView searchView, int kind) {
        this.kind = kind;
        this.searchView = searchView;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SearchView.e(this.searchView);
                return;
            case 1:
                this.searchView.show();
                return;
            case 2:
                SearchView.d(this.searchView);
                return;
            // Kinds outside 0 to 2 all land here.
            default:
                this.searchView.requestFocusAndShowKeyboardIfNeeded();
                return;
        }
    }
}
