/*
 * Shows a fixed list of nine category names for a store chosen on the previous screen. Tapping a
 * row opens an asset-selection fragment that carries both the store and the category. The store
 * arrives through setSelectedStore, is saved in the instance bundle and is read back in onCreate
 * only when no value was set. onCreateView builds the list, sets the header and uses the store as
 * the action bar title, then fills categories, which the adapter reads for its count, its labels
 * and its clicks. onResume either hands control to WorkflowUtils or turns the navigation drawer
 * off.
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
import java.util.Arrays;

public class AssetRegistrationSelectCategoryFragment extends Fragment {

    /**
     * Tag used by every Log call in this fragment.
     */
    private String TAG = "AssetRegistrationSelectCategoryFragment";

    /**
     * Category labels in display order; a row's adapter position is its index here, which is how a
     * click maps back to a label.
     */
    private ArrayList<String> categories;

    /**
     * Store name; it becomes the action bar title and is passed on to the asset-selection
     * fragment.
     */
    private String selectedStore;

    private TextView header;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    public AssetRegistrationSelectCategoryFragment() {

    }

    /**
     * Bundle key shared by onSaveInstanceState and onCreate.
     */
    private static final String KEY_SELECTED_STORE = "selectedStore";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the bundle only when the field is still null, so a store already set through
        // setSelectedStore is not replaced by a saved value.
        if (savedInstanceState != null && selectedStore == null) {
            selectedStore = savedInstanceState.getString(KEY_SELECTED_STORE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the store so that a recreated instance can restore it in onCreate before
        // onCreateView sets the title.
        outState.putString(KEY_SELECTED_STORE, selectedStore);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.asset_list_layout, container, false);

        recyclerView = view.findViewById(R.id.asset_list);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter has no data of its own and reads the categories field of this fragment
        // directly.
        adapter = new CategoryAdapter();

        recyclerView.setAdapter(adapter);

        header = view.findViewById(R.id.header_text);

        header.setVisibility(View.VISIBLE);
        header.setText(R.string.select_category);

        // Only a missing activity is checked here, and the activity is cast to AppCompatActivity
        // to reach its action bar.
        if (getActivity() != null) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(selectedStore);
        }

        // Rebuilds the list each time the view is created, for example when this screen comes back
        // from the back stack.
        loadCategories();

        return view;
    }

    /**
     * Call this before the fragment is shown; onCreateView uses the value for the title, and taps
     * forward it.
     */
    public void setSelectedStore(String selectedStore) {
        this.selectedStore = selectedStore;
    }

    private void loadCategories() {
        // The nine categories are fixed string resources; their order here is both the screen
        // order and the index that clicks use.
        categories = new ArrayList<>(Arrays.asList(this.getString(R.string.bed), this.getString(R.string.bath),
                this.getString(R.string.toilet), this.getString(R.string.shower), this.getString(R.string.kitchen),
                this.getString(R.string.dressing), this.getString(R.string.mobility), this.getString(R.string.transfer),
                this.getString(R.string.seating)));
    }

    @Override
    public void onResume() {
        super.onResume();

        // If WorkflowUtils.usingSamsTargetSystem() returns true, this screen is replaced through
        // replaceRegistrationFragment with true. Otherwise the drawer is disabled, which the store
        // list screen reverses by enabling it.
        if (WorkflowUtils.usingSamsTargetSystem()) {
            WorkflowUtils.replaceRegistrationFragment(getActivity().getSupportFragmentManager(), true);
        } else {
            if (getActivity() instanceof DrawerActivity) {
                ((DrawerActivity)getActivity()).setDrawerEnabled(false);
            }
        }
    }

    /**
     * Reuses a fragment already registered under the asset-selection tag or creates one. Either
     * way, the store and the category are set before the replace, and the transaction goes onto
     * the back stack so that Back returns here.
     */
    private void loadAssetSelectionFragment(String category) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The tag is the resource id turned into its decimal string, and the replace below uses
        // the same tag so that a later lookup finds this instance.
        AssetRegistrationSelectAssetFragment selectFragment = (AssetRegistrationSelectAssetFragment)fm.findFragmentByTag(String.valueOf(R.id.selectAssetFragment));
        if(selectFragment == null){
            selectFragment = new AssetRegistrationSelectAssetFragment();
        }

        selectFragment.setSelectedStore(selectedStore);
        selectFragment.setSelectedCategory(category);

        fm.beginTransaction().replace(R.id.content_frame, selectFragment, String.valueOf(R.id.selectAssetFragment)).addToBackStack(null).commit();
    }

    private class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

        private class CategoryViewHolder extends RecyclerView.ViewHolder {
            private TextView title;

            public CategoryViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.asset_title);
            }
        }

        @NonNull
        @Override
        public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.asset_row, parent, false);
            // Adds one listener per created row. The position is looked up at click time with
            // getChildLayoutPosition, so a recycled row maps to the item it currently shows.
            view.setOnClickListener((View clickedView) -> {
                int itemPosition = recyclerView.getChildLayoutPosition(clickedView);
                Log.d(TAG, "item clicked at " + categories.get(itemPosition));
                loadAssetSelectionFragment(categories.get(itemPosition));
            });
            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
            // Row text is simply the category label at that position.
            holder.title.setText(categories.get(position));

        }

        @Override
        public int getItemCount() {
            // The row count follows the categories list, so there are nine rows once
            // loadCategories has run.
            return categories.size();
        }
    }
}
