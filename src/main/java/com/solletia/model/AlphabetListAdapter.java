/*
 * Shows a searchable list of contacts and teams mixed with section header rows. The initial rows
 * come from setRows. A search through getFilter rebuilds the candidates from ContactsFragment and
 * publishes the matches into the same rows field, replacing whatever setRows set. getCount,
 * getItem and getView all read that field, so it must be set before the list first asks for a
 * count. setOnlySipContacts switches searching from names to SIP extensions. getView picks a
 * layout by row type: user, team or section header.
 */
package com.solletia.model;

import android.content.Context;
import android.os.Parcel;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletia.appearcrew.R;
import com.solletia.mmessanger.ContactsFragment;

import java.util.ArrayList;
import java.util.List;

public class AlphabetListAdapter extends BaseAdapter implements Filterable
{
    private static final String TAG = "ABCAdapter";
    private List<Row> originalData;
    private ArrayList<Row> filteredData;
    /**
     * The rows currently displayed. Both setRows and publishResults replace this reference
     * outright.
     */
    private List<Row> rows;
    /**
     * Read on every filter run. When true, users are matched on their SIP extension instead of
     * their name.
     */
    private boolean isOnlySipContacts = false;

    @Override
    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                // Each filter run rebuilds the full list from ContactsFragment, users first and then teams.
                // This is needed because publishResults replaces rows with the previous result, so
                // without the rebuild a search would only narrow the last one.
                List<Row> allRows = new ArrayList<>();
                allRows.addAll(ContactsFragment.getUsers());
                allRows.addAll(ContactsFragment.getTeams());

                FilterResults oReturn = new FilterResults();
                // A null or empty query publishes an empty list, not the full one. Clearing the
                // search therefore shows no rows until setRows is called again.
                if (constraint == null || constraint.length() == 0)
                {
                    oReturn.values = new ArrayList<Row>();
                    oReturn.count = 0;
                }
                else
                {
                    ArrayList<Row> filterList = new ArrayList<>(); // results model
                    for (Row row : allRows)
                    {
                        String testString = "";
                        // In SIP mode a team keeps an empty test string, and a null extension
                        // becomes empty. Since the query here is non-empty, such rows never match.
                        // The extension is not lowercased, so a query of "12" matches extension
                        // "5123".
                        if (isOnlySipContacts)
                        {
                            if (row instanceof User)
                                testString = ((User) row).getSipExt();

                            if (testString == null)
                                testString = "";
                        }
                        else
                        {
                            // First and last names are joined without a space. "Ann" and "Lee"
                            // give "annlee", so the query "nle" matches but "ann lee" does not.
                            if (row instanceof User)
                                testString = (((User)row).getFirstName() + ((User)row).getLastName()).toLowerCase();
                            else if (row instanceof Team)
                                testString = ((Team) row).getName().toLowerCase();
                        }

                        // A plain substring test; in name mode both sides are lowercased, so the
                        // match ignores case.
                        if (testString.contains(constraint.toString().toLowerCase()))
                            filterList.add(row);
                    }
                    oReturn.values = filterList;
                    oReturn.count = filterList.size();
                }
                return oReturn;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                Log.i(TAG, "In publish results");
                // Under the Android Filter contract this runs on the UI thread, after
                // performFiltering has run on a worker thread. That makes it the point where rows
                // can be swapped and the list refreshed.
                rows = (ArrayList<Row>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public void setOnlySipContacts(boolean onlySipContacts)
    {
        isOnlySipContacts = onlySipContacts;
    }

    /**
     * A header row that carries only its label. getItemViewType reports it as view type 1, and
     * getView binds its text into the row_section layout.
     */
    public static final class Section extends Row
    {
        public final String text;

        public Section(final String text)
        {
            this.text = text;
        }

        @Override
        public int compareTo(Row o)
        {
            return 0;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {

        }
    }

    //rows to go in current page
    public void setRows(ArrayList<Row> rowsToUse)
    {
        // The list is kept, not copied. performFiltering builds its own list and does not
        // modify it.
        rows = rowsToUse;
    }

    @Override
    public int getCount()
    {
        return rows.size();
    }

    @Override
    public Row getItem(int position)
    {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        // Type 0 covers users and teams, and type 1 covers section headers. This count must match
        // getItemViewType so that ListView only hands a recycled header view back to a header
        // position.
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        final Row item = getItem(position);
        return item instanceof Section ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        //create new views
        final Row item = getItem(position);

        // User and team rows inflate a fresh view on every call and ignore convertView. Only
        // section headers reuse convertView, which view type 1 guarantees is a row_section layout.
        if (position < rows.size() && !(item instanceof Section))
        {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView;
            if (item instanceof User)
            {
                final User user = (User) rows.get(position);

                rowView = inflater.inflate(R.layout.contact_row_layout, parent, false);
                TextView firstNameTextView = (TextView) rowView.findViewById(R.id.firstNameContactRow);
                TextView lastNameTextView = (TextView) rowView.findViewById(R.id.lastNameContactRow);
                TextView positionTextView = (TextView) rowView.findViewById(R.id.positionContactRow);
                TextView departmentTextView = (TextView) rowView.findViewById(R.id.departmentContactRow);
                ImageView statusImageView = (ImageView) rowView.findViewById(R.id.statusIconContactRow);


                firstNameTextView.setText(user.getFirstName());
                lastNameTextView.setText(user.getLastName());
                positionTextView.setText(user.getPosition());
                departmentTextView.setText(user.getDepartment());

                // Conference users get the conference icon and skip the capability icons entirely.
                if (user.isConferenceUser())
                {
                    statusImageView.setImageResource(R.drawable.conference);
                } else
                {
                    //set user status icon image
                    if (rows.get(position) instanceof User)
                        statusImageView.setImageResource(((User) rows.get(position)).getStatusResourceID());
                    else
                        Log.e("ABCAdapter", "it wasn't a user");

                    ImageView phoneOrRadio = (ImageView) rowView.findViewById(R.id.capabilityTextContactRow);
                    ImageView signal = (ImageView) rowView.findViewById(R.id.capabilityVoiceContactRow);
                    // Type 1 means text only, type 2 voice only and type 3 both. For types 1 to 3,
                    // a non-empty SIP extension replaces the status icon just set with the phone
                    // icon. Type 4 hides both capability icons. Any other type leaves the layout
                    // defaults.
                    switch (user.getType())
                    {
                        case 1:
                            if (user.getSipExt() != null && !user.getSipExt().isEmpty())
                            {
                                statusImageView.setImageResource(R.drawable.phone);
                            }
                            phoneOrRadio.setImageResource(R.drawable.textcapable);
                            signal.setImageResource(R.drawable.incapable);
                            break;
                        case 2:
                            if (user.getSipExt() != null && !user.getSipExt().isEmpty())
                            {
                                statusImageView.setImageResource(R.drawable.phone);
                            }
                            phoneOrRadio.setImageResource(R.drawable.incapable);
                            signal.setImageResource(R.drawable.speechcapable);
                            break;
                        case 3:
                            if (user.getSipExt() != null && !user.getSipExt().isEmpty())
                            {
                                statusImageView.setImageResource(R.drawable.phone);
                            }
                            phoneOrRadio.setImageResource(R.drawable.textcapable);
                            signal.setImageResource(R.drawable.speechcapable);
                            break;
                        case 4:
                            phoneOrRadio.setVisibility(View.GONE);
                            signal.setVisibility(View.GONE);
                    }

                }
            } else if (item instanceof Team)
            {
                rowView = inflater.inflate(R.layout.team_row_layout, parent, false);
                TextView team_name = (TextView) rowView.findViewById(R.id.teamNameTeamRow);

                // Personal groups swap the icon for the personal group icon; other teams keep the
                // icon from the layout.
                if (item instanceof PersonalGroup)
                {
                    ImageView imageView = (ImageView) rowView.findViewById(R.id.teamIconTeamRow);
                    imageView.setImageResource(R.drawable.personalgroup);
                }

                team_name.setText(((Team) rows.get(position)).getName());
            } else
                rowView = null;
            return rowView;
        }
        else
        {
            // A header view is inflated only when there is none to reuse. Otherwise the recycled
            // header just gets new text.
            if (convertView == null)
            {
                convertView = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_section, parent, false);
            }
            final Section section = (Section) item;
            ((TextView) convertView.findViewById(R.id.section_TextView)).setText(section.text);
        }
        return convertView;
    }
}
