/*
 * Shows scanned assets as a vertical list and lets the user swipe a row left or right to delete
 * it. The host must call setAssets and setCallingFragment before the view is built, because
 * onCreateView hands the current list straight to a new adapter. A swipe goes through
 * SwipeToDeleteCallBack to the adapter's deleteAt. deleteAt removes the row from that shared list,
 * passes the list back to the calling fragment, and reports the removed asset's first barcode.
 */
package com.solletia.mmessanger;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solletia.model.AssetRegistry;

import java.util.ArrayList;

public class AssetListFragment extends Fragment
{
    private String TAG = "AssetListFragment";
    private RecyclerView assetRecyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private ArrayList<String> barcodes = new ArrayList<>();
    /**
     * Starts empty so an adapter can still be built if setAssets is never called. The adapter
     * keeps this same list object, so removals change the caller's list too.
     */
    private ArrayList<AssetRegistry> scannedAssets = new ArrayList<>();

    /**
     * deleteAt calls this fragment on every swipe-delete, so it must be set before the first
     * swipe.
     */
    private TaskType6Fragment callingFragment;

    public void setBarcodes(ArrayList<String>barcodes)
    {
        this.barcodes = barcodes;
    }

    public void setAssets( ArrayList<AssetRegistry> assets )
    {
        this.scannedAssets = assets;
    }

    public void setCallingFragment( TaskType6Fragment fragment )
    {
        this.callingFragment = fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        Log.d(TAG,"onCreateView");
        View view = inflater.inflate(R.layout.asset_list_layout, container, false);

        assetRecyclerView = view.findViewById(R.id.asset_list);

        layoutManager = new LinearLayoutManager( getContext() );
        assetRecyclerView.setLayoutManager(layoutManager);
        // The title is set only when a host activity with a support action bar exists. The cast
        // assumes the host is an AppCompatActivity.
        if( getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null )
        {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.assets);
        }

        Log.d(TAG,"assets: "+scannedAssets.size());

        adapter = new AssetListAdapter(scannedAssets);
        assetRecyclerView.setAdapter(adapter);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallBack((AssetListAdapter) adapter));
        itemTouchHelper.attachToRecyclerView( assetRecyclerView );

        return view;
    }

    public class AssetListAdapter extends RecyclerView.Adapter<AssetListAdapter.AssetViewHolder>
    {
        private ArrayList<AssetRegistry> assets;

        /**
         * The barcode is read before the row is removed, because afterwards pos names the next
         * asset. For example, deleting pos 1 of three assets reports the barcode of the asset that
         * was at 1 and leaves two assets.
         */
        public void deleteAt( int pos )
        {
            Log.d(TAG, "deleteAt "+pos );
            String barcode = assets.get(pos).getBarcodes().get(0);
            assets.remove(pos);
            // Sends back the same list object, now one shorter, then passes the removed barcode to
            // deleteFromAlreadyScanned.
            callingFragment.setAssetList(assets);
            callingFragment.deleteFromAlreadyScanned(barcode);
        }

        public AssetListAdapter( ArrayList<AssetRegistry> assets )
        {
            this.assets = assets;
        }

        @androidx.annotation.NonNull
        @Override
        public AssetViewHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.asset_row, parent, false);
            AssetViewHolder vh = new AssetViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(@androidx.annotation.NonNull final AssetViewHolder holder, final int position) {
            TextView titleText = holder.title;
            TextView label = holder.label;

            AssetRegistry asset = assets.get(position);

            // A null or empty name hides the title. Otherwise the title is built from the type
            // title and estate ID, not from the name.
            if( asset.getAssetName() == null || asset.getAssetName().equals("") )
            {
                titleText.setVisibility(View.GONE);
            }
            else
            {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(asset.getTypeTitle() + " with Trust ID " + asset.getEstateID());
            }
            // Only the first barcode is shown, and only when at least one exists.
            if( !asset.getBarcodes().isEmpty() )
            {
                label.setText( asset.getBarcodes().get(0));
            }
        }

        @Override
        public int getItemCount() {
            return assets.size();
        }

        public class AssetViewHolder extends RecyclerView.ViewHolder {
            private TextView title;
            private TextView label;
            public AssetViewHolder(@androidx.annotation.NonNull View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.asset_title);
                label = itemView.findViewById(R.id.asset_label);

            }
        }
    }


    public class SwipeToDeleteCallBack extends ItemTouchHelper.SimpleCallback
    {
        private final AssetListAdapter adapter;

        public SwipeToDeleteCallBack( AssetListAdapter adapter )
        {
            // Drag directions are 0, so rows cannot be reordered, and a swipe either way deletes.
            super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            this.adapter = adapter;
        }

        @Override
        public boolean onMove(@androidx.annotation.NonNull RecyclerView recyclerView, @androidx.annotation.NonNull RecyclerView.ViewHolder viewHolder, @androidx.annotation.NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@androidx.annotation.NonNull RecyclerView.ViewHolder viewHolder, int direction)
        {

            // The position is captured before the list changes and is used inside the posted task.
            final int adapterPosition = viewHolder.getBindingAdapterPosition();

            if( getActivity() != null ) {
                getActivity().runOnUiThread( () -> {
                            adapter.deleteAt(adapterPosition);
                            // Redraws the whole list so the rows after the removed one rebind at
                            // their new positions.
                            adapter.notifyDataSetChanged();
                        } );
            }

        }
    }
}
