/*
 * Lists barcodes with a fixed "Scan barcode" entry first and an optional "Clear all barcodes"
 * entry after them. With n barcodes, position 0 is the scan entry, positions 1 to n are the
 * barcodes and n+1 is the clear entry. The mutating methods change the list without calling
 * notifyDataSetChanged, so the caller must do that.
 */
package com.solletia.model;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solletia.appearcrew.R;

import java.util.ArrayList;

public class BarcodesListAdapter extends BaseAdapter
{
    private final String TAG = "BarcodesListAdapter";
    private ArrayList<String> barcodes;
    private boolean haveDeleteButton; //the delete all barcodes button is an option
    public BarcodesListAdapter(ArrayList<String> allBarcodes, boolean addDeleteAllOption)
    {
        barcodes = allBarcodes;
        haveDeleteButton = addDeleteAllOption;
    }
    @Override
    public int getCount()
    {
        // For example, 3 barcodes give 5 rows with the clear entry or 4 without it. An empty list
        // gives only the scan row, even when the clear entry is enabled.
        if (barcodes.size() > 0)
        {
            int size = barcodes.size() + 1;
            if (haveDeleteButton)
                size++;  //delete all barcodes button is an option

            return size;
        }
        else return 1;  //just the item to add to the list
    }

    @Override
    public String getItem(int position)
    {
        String toReturn = "";
        if (position == 0)
            toReturn = "Scan barcode";
        else if (position == barcodes.size() + 1)
            toReturn = "Clear all barcodes";
        else toReturn = barcodes.get(position - 1);
        return toReturn;
    }


    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.barcode_list_item, parent, false);


        TextView barTextView = (TextView) rowView.findViewById(R.id.barcode_textview);
        barTextView.setText(getItem(position));
        // Marks the clear entry with the platform delete icon.
        if(position == barcodes.size() +1)
        {
            barTextView.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_delete,0, 0, 0);
        }

        return rowView;
    }

    public void setBarcodes (ArrayList<String> allBarcodes)
    {
        barcodes = allBarcodes;
    }
    public void addBarcode (String toAdd)
    {
        Log.d(TAG, "addBarcode " + toAdd);
        barcodes.add(toAdd);
    }
    public void clearAllBarcodes()
    {
        Log.d(TAG, "clearAllBarcodes");
        barcodes.clear();
    }
    public ArrayList<String> getBarcodes()
    {
        return barcodes;
    }
    public void removeBarcode(int positionToDelete)
    {
        Log.d(TAG, "removeBarcode at position " + positionToDelete);
        // Takes an index into the barcode list, not a row position. Row p maps to index p - 1,
        // because row 0 is the scan entry.
        barcodes.remove(positionToDelete);
    }
    public void replaceBarcodes(ArrayList<String> newBarcodes)
    {
        // Refills the list already held rather than swapping the reference the way setBarcodes
        // does, so anyone sharing this list sees the new contents.
        barcodes.clear();
        barcodes.addAll(newBarcodes);
    }

    //true if the barcode is already in the list
    public boolean isDuplicateBarcode(String toTest)
    {
        return barcodes.contains(toTest);
    }

}
