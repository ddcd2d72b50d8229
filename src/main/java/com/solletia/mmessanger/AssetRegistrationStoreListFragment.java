/*
 * Starts asset registration by listing stores. The list currently holds one store name from
 * resources. Tapping a row opens the category-selection fragment with that store set. onCreateView
 * builds the list, sets the header and uses a fixed action bar title, then fills stores, which the
 * adapter reads for its count, its labels and its clicks. Unlike the category screen, nothing is
 * saved to the instance bundle. onResume either hands control to WorkflowUtils or turns the drawer
 * on.
 */
package com.solletia.mmessanger;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solletia.util.WorkflowUtils;

import java.util.ArrayList;

public class AssetRegistrationStoreListFragment extends Fragment {

    /**
     * Tag used by every Log call in this fragment.
     */
    private String TAG = "AssetRegistrationStoreListFragment";

    /**
     * Store names in display order; a row's adapter position indexes into this list when it is
     * clicked.
     */
    private ArrayList<String> stores;

    private TextView header;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    public AssetRegistrationStoreListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.asset_list_layout, container, false);

        recyclerView = view.findViewById(R.id.asset_list);

        header = view.findViewById(R.id.header_text);


        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // StoreAdapter reads the stores field of this fragment, so the adapter and the fragment
        // share one list.
        adapter = new StoreAdapter();

        recyclerView.setAdapter(adapter);

        header.setVisibility(View.VISIBLE);
        header.setText(R.string.select_store);

        // The title here is a fixed resource string; the category screen instead shows the chosen
        // store.
        if (getActivity() != null) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.register_new_asset);
        }

        // Rebuilds the list on each view creation, including a return from the back stack.
        loadStores();

        return view;
    }

    private void loadStores() {
        // Builds a new one-element list, so the adapter reports exactly one row.
        stores = new ArrayList<>();
        stores.add(this.getString(R.string.ballymena));
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // Same check as the category screen. Outside that path, the drawer is enabled here, while
        // the later registration steps disable it.
        if (WorkflowUtils.usingSamsTargetSystem()) {
            WorkflowUtils.replaceRegistrationFragment(getActivity().getSupportFragmentManager(), true);
        } else {
            if (getActivity() instanceof DrawerActivity) {
                ((DrawerActivity)getActivity()).setDrawerEnabled(true);
            }
        }
    }

    /**
     * Reuses the fragment registered under the category tag or creates one, then gives it the
     * tapped store before it is shown. The back-stack entry makes Back return to this list.
     */
    private void loadCategorySelectionFragment(String store) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The tag is the decimal string of the resource id, matching the tag passed to replace
        // below.
        AssetRegistrationSelectCategoryFragment selectFragment = (AssetRegistrationSelectCategoryFragment)fm.findFragmentByTag(String.valueOf(R.id.selectCategoryFragment));
        if(selectFragment == null){
            selectFragment = new AssetRegistrationSelectCategoryFragment();
        }

        selectFragment.setSelectedStore(store);

        fm.beginTransaction().replace(R.id.content_frame, selectFragment, String.valueOf(R.id.selectCategoryFragment)).addToBackStack(null).commit();
    }

    private class StoreAdapter extends RecyclerView.Adapter<StoreAdapter.StoreViewHolder> {

        private class StoreViewHolder extends RecyclerView.ViewHolder {
            private TextView title;

            StoreViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.asset_title);
            }
        }

        @NonNull
        @Override
        public StoreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.asset_row, parent, false);
            // The position is resolved when the row is clicked, not when it is bound, so recycled
            // rows report the item they currently show.
            view.setOnClickListener((View clickedView) -> {
                int itemPosition = recyclerView.getChildLayoutPosition(clickedView);
                Log.d(TAG, "item clicked at " + stores.get(itemPosition));
                loadCategorySelectionFragment(stores.get(itemPosition));
            });
            return new StoreViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull StoreViewHolder holder, int position) {
            holder.title.setText(stores.get(position));

        }

        @Override
        public int getItemCount() {
            // Row count follows the stores list, which is one after loadStores.
            return stores.size();
        }
    }
}
