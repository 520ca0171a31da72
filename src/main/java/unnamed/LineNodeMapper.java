package unnamed;

import androidx.lifecycle.LiveData;
import com.lanviren.swkrylzj.repository.LineRepository;
import com.lanviren.swkrylzj.ui.line.LineNodeViewModel;

import java.util.Map;

import kotlin.Pair;
import kotlin.Result;
import kotlin.jvm.functions.Function1;

/**
 * Maps a (Map, Boolean) pair to a repository call: kind 0 loads the node info, kind 1 the line list
 * and any other kind the member detail.
 */
public final class LineNodeMapper implements Function1<Object, LiveData<Result<Object>>> {
    public final int kind;
    public final LineNodeViewModel viewModel;

    public LineNodeMapper(LineNodeViewModel lineNodeViewModel, int kind) {
        this.kind = kind;
        this.viewModel = lineNodeViewModel;
    }

    @Override
    public final LiveData<Result<Object>> invoke(Object value) {
        // A value that is not a Pair, or a second component that is not a Boolean, throws
        // ClassCastException. A null flag throws NullPointerException when unboxed.
        Pair pair = (Pair) value;
        // The loading handler is only passed on when the pair's flag is set.
        switch (this.kind) {
            case 0:
                return LineRepository.loadNodes((Map) pair.component1(),
                        ((Boolean) pair.component2()).booleanValue() ? this.viewModel.loadingHandler : null);
            case 1:
                return LineRepository.loadLineList((Map) pair.component1(),
                        ((Boolean) pair.component2()).booleanValue() ? this.viewModel.loadingHandler : null);
            default:
                return LineRepository.loadMemberDetail((Map) pair.component1(),
                        ((Boolean) pair.component2()).booleanValue() ? this.viewModel.loadingHandler : null);
        }
    }
}
