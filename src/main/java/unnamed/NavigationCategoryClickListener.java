/*
 * Click listener bound to a NavigationFragment that selects one fixed NavigationCategory on every
 * click, chosen by kind: 0 social, 1 video, 2 news, anything else other. The clicked view is not
 * used.
 */
package unnamed;

import android.view.View;

import com.lanviren.swkrylzj.model.NavigationCategory;
import com.lanviren.swkrylzj.ui.navigation.NavigationFragment;

public final class NavigationCategoryClickListener implements View.OnClickListener {
    public final NavigationFragment fragment;
    public final int kind;

    public NavigationCategoryClickListener(NavigationFragment navigationFragment, int kind) {
        this.kind = kind;
        this.fragment = navigationFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.fragment.selectCategory(NavigationCategory.SOCIAL);
                return;
            case 1:
                this.fragment.selectCategory(NavigationCategory.VIDEO);
                return;
            case 2:
                this.fragment.selectCategory(NavigationCategory.NEWS);
                return;
            // Negative and out-of-range kinds also select OTHER, so any kind value still picks a
            // category.
            default:
                this.fragment.selectCategory(NavigationCategory.OTHER);
                return;
        }
    }
}
