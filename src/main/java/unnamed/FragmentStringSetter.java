package unnamed;

import com.lanviren.swkrylzj.ui.MyFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class FragmentStringSetter implements Function1 {
    public final MyFragment fragment;
    public final int kind;

    public FragmentStringSetter(MyFragment myFragment, int kind) {
        this.kind = kind;
        this.fragment = myFragment;
    }

    /**
     * A null value leaves the fragment field unchanged, and Unit is always returned. Kind 0 sets
     * homeUrl and any other kind sets helpUrl.
     */
    @Override
    public final Object invoke(Object value) {
        String str = (String) value;
        switch (this.kind) {
            case 0:
                if (str != null) {
                    this.fragment.homeUrl = str;
                }
                return Unit.INSTANCE;
            default:
                if (str != null) {
                    this.fragment.helpUrl = str;
                }
                return Unit.INSTANCE;
        }
    }
}
