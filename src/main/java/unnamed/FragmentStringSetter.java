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
     * primaryValue and any other kind sets secondaryValue.
     */
    @Override
    public final Object invoke(Object value) {
        int ordinal = this.kind;
        String str = (String) value;
        switch (ordinal) {
            case 0:
                if (str != null) {
                    this.fragment.primaryValue = str;
                }
                return Unit.INSTANCE;
            default:
                if (str != null) {
                    this.fragment.secondaryValue = str;
                }
                return Unit.INSTANCE;
        }
    }
}
