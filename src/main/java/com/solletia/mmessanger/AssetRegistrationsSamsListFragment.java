/*
 * Shows a caller-supplied list of attribute values and writes the tapped one into the
 * AssetRegistrationSamsFragment registered under its tag, then pops the back stack. attributeType
 * chooses which of that fragment's setters receives the value. Choosing a type clears manufacturer
 * and model, and choosing a manufacturer clears model. Both fields come in through setters before
 * the view is created and survive recreation through the instance bundle. onResume reverses the
 * check used by the other registration screens: it replaces this screen when
 * WorkflowUtils.usingSamsTargetSystem() is false and otherwise disables the drawer.
 */
package com.solletia.mmessanger;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solletia.util.WorkflowUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class AssetRegistrationsSamsListFragment extends Fragment {
    private String TAG = "AssetRegistrationsSamsListFragment";

    /**
     * Expected to be "Type", "Manufacturer" or "Model", the labels matched in recordItemSelection;
     * any other value sets nothing there.
     */
    private String attributeType;

    /**
     * Values shown as rows; a row's position is its index here.
     */
    private ArrayList<String> attributeValues;

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    public AssetRegistrationsSamsListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.asset_list_layout, container, false);

        // attributeValues must be set through setAttributeValues before the view is first created,
        // and is restored from the saved state when the screen is recreated. Both this log and the
        // adapter read it.
        if (savedInstanceState != null) {
            // Restores each field only when it is still null, so values passed through the setters
            // win over saved ones.
            if (attributeValues == null) {
                attributeValues = savedInstanceState.getStringArrayList("attributeValues");
            }
            if (attributeType == null) {
                attributeType = savedInstanceState.getString("attributeType");
            }
        }
        Log.d(TAG, Arrays.toString(attributeValues.toArray()));

        recyclerView = view.findViewById(R.id.asset_list);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // MyListAdapter reads attributeValues directly from this fragment.
        adapter = new MyListAdapter();

        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // Note the negation: this screen stays only when the check is true, the opposite of the
        // store and category screens.
        if (!WorkflowUtils.usingSamsTargetSystem()) {
            WorkflowUtils.replaceRegistrationFragment(getActivity().getSupportFragmentManager(), false);
        } else {
            if (getActivity() instanceof DrawerActivity) {
                ((DrawerActivity)getActivity()).setDrawerEnabled(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read back in onCreateView.
        outState.putStringArrayList("attributeValues", attributeValues);
        outState.putString("attributeType", attributeType);
    }

    /**
     * Records the tapped value on the registration fragment and then leaves this list. For
     * example, picking a value while attributeType is "Manufacturer" sets the manufacturer and
     * resets the model to an empty string.
     */
    private void recordItemSelection(String attributeValue) {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        AssetRegistrationSamsFragment samsFragment = (AssetRegistrationSamsFragment)fm.findFragmentByTag(String.valueOf(R.id.registerAssetSamsFragment));
        if(samsFragment != null) {
            // String switch on attributeType. An unmatched value falls through with no setter
            // called, but the back stack is still popped.
            switch (attributeType) {
                case "Type":
                    samsFragment.setSelectedType(attributeValue);
                    samsFragment.setSelectedManufacturer("");
                    samsFragment.setSelectedModel("");
                    break;
                case "Manufacturer":
                    samsFragment.setSelectedManufacturer(attributeValue);
                    samsFragment.setSelectedModel("");
                    break;
                case "Model":
                    samsFragment.setSelectedModel(attributeValue);
                    break;
            }
            // Pops the top back-stack entry, which closes this list after the selection is
            // recorded.
            fm.popBackStack();
        } else {
            // With no fragment under that tag, nothing is recorded and this list stays on screen.
            Log.d(TAG, "something went wrong");
        }
    }

    /**
     * Must be set before the first onCreateView, since the log and the adapter there read this
     * list.
     */
    public void setAttributeValues(ArrayList<String> attributeValues) {
        this.attributeValues = attributeValues;
    }

    /**
     * Decides which field a tap fills in recordItemSelection.
     */
    public void setAttributeType(String attributeType) {
        this.attributeType = attributeType;
    }

    private class MyListAdapter extends RecyclerView.Adapter<MyListAdapter.MyViewHolder> {

        private class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView title;

            public MyViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.asset_title);
            }
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.asset_row, parent, false);
            view.setOnClickListener((View clickedView) -> {
                // The position is resolved at click time, so a recycled row maps to the value it
                // currently shows.
                int itemPosition = recyclerView.getChildLayoutPosition(clickedView);
                Log.d(TAG, "item clicked at " + attributeValues.get(itemPosition));
                recordItemSelection(attributeValues.get(itemPosition));
            });
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            holder.title.setText(attributeValues.get(position));

        }

        @Override
        public int getItemCount() {
            // The row count equals the size of the supplied list, so an empty list shows no rows.
            return attributeValues.size();
        }
    }
}
