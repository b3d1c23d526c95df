/*
 * Shows the guest bill as a list of dated rows with a total, driven by LiveData from
 * ViewbillViewModel. onCreateView gets the repository and view model and looks up the views.
 * onViewCreated then attaches four observers to the view lifecycle: the status schedules a delayed
 * refresh, the total fills its text, the loading flag toggles the indicator, and each item list
 * builds a new InvoiceItemsAdapter. The adapter reads app colors from the repository when it
 * inflates a row, so repo must be assigned before rows are drawn.
 */
package com.bravolin.rcontrol.ui.viewbill;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.bravolin.amara.data.GuestBillReply;
import com.bravolin.rcontrol.DataRepository;
import com.bravolin.rcontrol.R;

import java.util.List;

public class ViewbillFragment extends Fragment {

    private static final String TAG = "ViewbillFragment";

    private ViewbillViewModel viewbillViewModel;
    /**
     * Assigned in onCreateView and read by InvoiceItemsAdapter for row background and text colors
     * when a row is inflated.
     */
    private DataRepository repo;
    private ListView viewbillListView;
    private TextView viewbillTotal;
    /**
     * Replaced by a new instance on every bill items emission rather than updated in place.
     */
    private InvoiceItemsAdapter mAdapter;
    private View loadingIndicator;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        repo = DataRepository.getInstance(null);
        viewbillViewModel = new ViewModelProvider(this).get(ViewbillViewModel.class);

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself; passing container still lets the root's layout params resolve.
        View root = inflater.inflate(R.layout.fragment_viewbill, container, false);

        viewbillListView = root.findViewById(R.id.viewbillListView);
        viewbillTotal = root.findViewById(R.id.viewbill_total);
        loadingIndicator = root.findViewById(R.id.loadingIndicator);
        return root;
    }

    /**
     * Runs after onCreateView, so the view fields are already bound when observers fire. Observers
     * use getViewLifecycleOwner, so they stop when the view is destroyed and are registered fresh
     * when it is recreated, rather than stacking up.
     */
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        // Create the observer which updates the UI.
        viewbillViewModel.getBillStatus().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String billStatus) {
                Log.d(TAG, "getBillStatus " + billStatus);
                // Poll again while the bill is still being prepared.
                if (("wait".equalsIgnoreCase(billStatus)) || ("loading".equalsIgnoreCase(billStatus))) {
                    // The Handler binds to the looper of the thread running onChanged, which is
                    // the main thread for LiveData observers, so updateBill runs there 2500 ms
                    // later. Each wait or loading value schedules exactly one call. A later
                    // emission with one of those values schedules another; any other value,
                    // including null, schedules nothing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Actions to do after 2.5 seconds
                            viewbillViewModel.updateBill();
                        }
                    }, 2500);
                }
            }
        });
        viewbillViewModel.getBillTotal().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String billTotal) {
                viewbillTotal.setText(billTotal);
            }
        });

        // show indicator if still loading items
        viewbillViewModel.getIsLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isLoading) {
                if (isLoading) {
                    loadingIndicator.setVisibility(View.VISIBLE);
                } else {
                    loadingIndicator.setVisibility(View.GONE);
                }
            }
        });

        viewbillViewModel.getBillItems().observe(getViewLifecycleOwner(), new Observer<List<GuestBillReply.BillItems>>() {
            @Override
            public void onChanged(List<GuestBillReply.BillItems> billItems) {
                // Each emission replaces the whole adapter with one over the new list, so rows are
                // rebuilt rather than merged.
                setupAdapter(billItems);
            }
        });

    }

    /**
     * Sets up the adapter for the bill items.
     */
    private void setupAdapter(List<GuestBillReply.BillItems> items) {
        // getContext() is reached only from an observer bound to the view lifecycle, so the
        // fragment is attached at this point.
        mAdapter = new InvoiceItemsAdapter(getContext(),
                R.layout.viewbill_row, items);
        viewbillListView.setAdapter(mAdapter);
    }

    /**
     * ViewHolder class
     *
     **/
    private class ViewBillViewHolder {
        /**
         * Cached lookups of the three row views, kept in the row's tag so recycled rows skip
         * findViewById.
         */
        TextView tvBDate;
        TextView tvBText;
        TextView tvBAmount;
    }

    /**
     * Adapter class to show the invoice items
     */
    private class InvoiceItemsAdapter extends ArrayAdapter<GuestBillReply.BillItems> {
        /**
         * Row layout id used to inflate new rows in getView.
         */
        private int mResId;

        public InvoiceItemsAdapter(Context context,
                                   int layResId,
                                   List<GuestBillReply.BillItems> objects) {
            super(context, layResId, objects);
            mResId = layResId;
        }

        /**
         * @see android.widget.ArrayAdapter#getView(int, View, ViewGroup)
         */
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            ViewBillViewHolder viewHolder = null;

            // Only newly inflated rows get colors and a holder. Recycled rows already carry both
            // from their first inflation, so their colors stay as they were when first created.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(mResId, parent, false);
                view.setBackgroundColor(repo.getAppTextIconsColor());

                viewHolder = new ViewBillViewHolder();

                viewHolder.tvBDate = view.findViewById(R.id.bdate);
                viewHolder.tvBDate.setTextColor(repo.getAppSecondaryTextColor());

                viewHolder.tvBText = view.findViewById(R.id.btext);
                viewHolder.tvBText.setTextColor(repo.getAppPrimaryColor());

                viewHolder.tvBAmount = view.findViewById(R.id.bamount);
                viewHolder.tvBAmount.setTextColor(repo.getAppPrimaryColor());

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewBillViewHolder) view.getTag();
            }

            // Text is bound on every call because a recycled row may have shown a different
            // position.
            GuestBillReply.BillItems item = getItem(position);

            viewHolder.tvBDate.setText(item.bdate);
            viewHolder.tvBText.setText(item.btext);
            viewHolder.tvBAmount.setText(item.bamount);

            return view;
        }
    }
}
