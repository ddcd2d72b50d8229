/*
 * Lists the assets of one chosen category and passes the user's choice to a post-registration
 * screen. The store and category are set through setters before the fragment is shown, and they
 * survive recreation through the saved instance state. When the view is created, the category
 * picks a fixed list of string resources that fills a RecyclerView. Tapping a row records the
 * asset and opens PostRegistrationFragment, and addBarcode opens the same screen with the scanned
 * barcode. onResume swaps this fragment out when SAMS is the target system.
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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solletia.util.WorkflowUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class AssetRegistrationSelectAssetFragment extends Fragment {

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private String TAG = "AssetRegistrationSelectAssetFragment";
    /**
     * Filled by loadAssets from the selected category. The adapter reads it for both the row count
     * and the click lookup.
     */
    private ArrayList<String> assets;
    /**
     * Set only by addBarcode, while selectedAsset is set only by a row tap. Both are passed on
     * together, so either one may still be null.
     */
    private String scannedBarcode;

    private String selectedStore, selectedCategory, selectedAsset;
    private TextView header;

    public void setSelectedStore(String selectedStore) {
        this.selectedStore = selectedStore;
    }

    public void setSelectedCategory(String selectedCategory) {
        this.selectedCategory = selectedCategory;
    }

    /**
     * Stores the barcode and opens the next screen at once, with whatever asset has been selected
     * so far.
     */
    public void addBarcode(String barcode) {
        Log.d(TAG, "addBarcode");
        scannedBarcode = barcode;
        loadPostRegistrationFragment();
    }

    public AssetRegistrationSelectAssetFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the store and category are restored. The chosen asset and the barcode are not part
        // of the saved state.
        if (savedInstanceState != null) {
            selectedStore = savedInstanceState.getString("selectedStore");
            selectedCategory = savedInstanceState.getString("selectedCategory");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read back in onCreate.
        outState.putString("selectedStore", selectedStore);
        outState.putString("selectedCategory", selectedCategory);
    }

    private void loadAssets() {
        // Each case label must equal the category string given to setSelectedCategory. A category
        // with no case leaves assets unchanged. The order of resources in each case becomes the
        // row order.
        switch (selectedCategory) {
            case "Seating":
                assets = new ArrayList<>(Arrays.asList(
                        getString(R.string.foam_raise_4),
                        getString(R.string.foam_raise_2),
                        getString(R.string.cushion_memaflex),
                        getString(R.string.foam_wedge)
                ));
                break;
            case "Transfer":
                assets = new ArrayList<>(Arrays.asList(
                        getString(R.string.belt_small),
                        getString(R.string.belt_medium),
                        getString(R.string.belt_large),
                        getString(R.string.leg_lifters),
                        getString(R.string.transfer_board_straight),
                        getString(R.string.transfer_board_curved)
                ));
                break;
            case "Toilet":
                assets = new ArrayList<>(Arrays.asList(
                        getString(R.string.free_standing),
                        getString(R.string.mowbray),
                        getString(R.string.commode_mayfair),
                        getString(R.string.raised_2),
                        getString(R.string.raised_4),
                        getString(R.string.commode_static)
                ));
                break;

            case "Shower":
                assets = new ArrayList<>(Arrays.asList(
                        getString(R.string.shower_chair_wheeled),
                        getString(R.string.shower_stool),
                        getString(R.string.shower_chair)
                ));
                break;
            case "Bed":
                assets = new ArrayList<>(Arrays.asList(
                        getString(R.string.alarm_mat),
                        getString(R.string.bed_lever),
                        getString(R.string.heavy_duty),
                        getString(R.string.slatted),
                        getString(R.string.bed_sticks),
                        getString(R.string.glide_sheets),
                        getString(R.string.multi_glade),
                        getString(R.string.bed_cradle)
                ));
                break;
            case "Kitchen":
                assets = new ArrayList<>(Arrays.asList(
                        getString(R.string.perching_stool),
                        getString(R.string.kitchen_trolley)
                ));
                break;
            case "Mobility":
                assets = new ArrayList<>(Arrays.asList(
                        getString(R.string.walking_frame_7341),
                        getString(R.string.walking_frame_7344),
                        getString(R.string.walking_frame_7343),
                        getString(R.string.wheels),
                        getString(R.string.delta_rollator),
                        getString(R.string.wheeled_walker),
                        getString(R.string.walking_stick_metal),
                        getString(R.string.walking_stick_left),
                        getString(R.string.walking_stick_right),
                        getString(R.string.crutches)
                ));
                break;
            case "Dressing":
                assets = new ArrayList<>(Arrays.asList(
                        getString(R.string.sock_aids)
                ));
                break;
            case "Bath":
                assets = new ArrayList<>(Arrays.asList(
                        getString(R.string.bathboard_26),
                        getString(R.string.bathboard_27),
                        getString(R.string.bathboard_28),
                        getString(R.string.swivel_bather),
                        getString(R.string.medici_bathset_6),
                        getString(R.string.medici_bathset_8),
                        getString(R.string.medici_bathset_12)
                ));
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View layout = inflater.inflate(R.layout.asset_list_layout, container, false);
        recyclerView = layout.findViewById(R.id.asset_list);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is attached before loadAssets runs. It reads assets when the list lays out,
        // and that happens after this method returns.
        adapter = new AssetAdapter();
        recyclerView.setAdapter(adapter);

        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(selectedCategory);

        }

        header = layout.findViewById(R.id.header_text);
        header.setVisibility(View.VISIBLE);
        header.setText(R.string.select_asset);

        loadAssets();
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The opposite test to the SAMS form: when SAMS is the target system, this screen is
        // replaced with the flag true. Otherwise the navigation drawer is disabled.
        if (WorkflowUtils.usingSamsTargetSystem()) {
            WorkflowUtils.replaceRegistrationFragment(getActivity().getSupportFragmentManager(), true);
        } else {
            if (getActivity() instanceof DrawerActivity) {
                ((DrawerActivity) getActivity()).setDrawerEnabled(false);
            }
        }
    }

    private void loadPostRegistrationFragment() {
        Log.d(TAG, "loadPostRegistrationFragment");
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Reuses the fragment registered under the postRegisterFragment tag if there is one. Its
        // data is loaded before the replace, and the back-stack entry lets Back return to this
        // list.
        PostRegistrationFragment postRegistrationFragment = (PostRegistrationFragment)
                fragmentManager.findFragmentByTag(String.valueOf(R.id.postRegisterFragment));
        if (postRegistrationFragment == null) {
            postRegistrationFragment = new PostRegistrationFragment();
        }

        postRegistrationFragment.loadAssetInfo(selectedStore, selectedCategory, selectedAsset, scannedBarcode);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, postRegistrationFragment, String.valueOf(R.id.postRegisterFragment))
                .addToBackStack(null)
                .commit();
    }


    /**
     * The click listener is attached once per created row view. It looks up the row's current
     * layout position when clicked, because holders are reused across positions.
     */
    private class AssetAdapter extends RecyclerView.Adapter<AssetAdapter.AssetViewHolder> {
        @NonNull
        @Override
        public AssetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.asset_row, parent, false);
            view.setOnClickListener(view1 -> {
                int itemPosition = recyclerView.getChildLayoutPosition(view1);
                Log.d(TAG, "item clicked at " + assets.get(itemPosition));
                // The chosen row's text becomes selectedAsset before the next screen opens.
                selectedAsset = assets.get(itemPosition);

                loadPostRegistrationFragment();

            });
            return new AssetViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AssetViewHolder holder, int position) {
            holder.title.setText(assets.get(position));
        }

        @Override
        public int getItemCount() {
            return assets.size();
        }

        /**
         * Caches the row's title view so that binding does not search the layout again.
         */
        private class AssetViewHolder extends RecyclerView.ViewHolder {
            private TextView title;

            public AssetViewHolder(@NonNull View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.asset_title);
            }
        }
    }
}
