/*
 * Shows a vertical list of LineInfo.Vip entries, first filled from the "data" argument list and
 * backed by a LineNodeViewModel scoped to this fragment and built by LineListFragmentFactory.
 * onCreateView inflates the binding and onDestroyView clears it, so binding!! only holds between
 * those two callbacks. onViewCreated wires the adapter and observes lineResults. When the
 * arguments bring no entries, the fragment asks the view model to load lines itself.
 */
package com.lanviren.swkrylzj.ui.line

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanviren.swkrylzj.databinding.FragmentLineListBinding
import com.lanviren.swkrylzj.model.LineInfo
import com.lanviren.swkrylzj.util.RequestHelper
import unnamed.CallbackDispatcher

class LineListFragment : Fragment() {

    private var binding: FragmentLineListBinding? = null
    lateinit var lineListAdapter: LineListAdapter
    private val lineNodeViewModel: LineNodeViewModel
            by viewModels<LineNodeViewModel> { LineListFragmentFactory(this) }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentLineListBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model outlives the view, so each new view points it at the current activity;
        // the cast throws if the activity does not implement LoadingHandler.
        lineNodeViewModel.loadingHandler = requireActivity() as RequestHelper.LoadingHandler

        // Missing arguments or a missing "data" key both give an empty list.
        val initialData = arguments?.getParcelableArrayList<LineInfo.Vip>("data") ?: emptyList<LineInfo.Vip>()

        lineListAdapter = LineListAdapter(
            initialData.toMutableList(),
            binding!!.recyclerView,
            childFragmentManager,
            lineNodeViewModel,//直接传递 ViewModel 实例
            this
        )
        binding!!.recyclerView.layoutManager = LinearLayoutManager(context)
        binding!!.recyclerView.adapter = lineListAdapter
        // Bound to viewLifecycleOwner, so the observer is removed at onDestroyView and a recreated
        // view does not add a second one.
        lineNodeViewModel.lineResults.observe(viewLifecycleOwner) {
            CallbackDispatcher(this, 10)(it)
        }
        if (initialData.isEmpty()) {
            lineNodeViewModel.loadLines(false)//无数据时触发自主请求
        }
    }
}
