/*
 * Builds and runs a form for registering an asset, with a store, an item type, a sub type and a
 * scanned barcode, shown as rows of a ListView. Each row is a FormItem whose sub-item text starts
 * as a hint and counts as entered once it differs from that hint; every sub-text change re-checks
 * whether the confirm button may be shown. Choosing an item type notifies the sub-type item, which
 * swaps in the matching choice list. A barcode comes back from a separate scanning fragment and is
 * read on resume. Submitting copies the row values into an Asset and sends it as a message on a
 * background thread.
 */
package com.solletia.mmessanger;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solletia.model.Asset;
import com.solletia.model.Message;
import com.solletia.model.Row;
import com.solletia.model.User;
import com.solletia.service.tcp.TCPConnectionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The form state lives in the FormItem objects rather than in the views, so rows can be rebuilt at
 * any time and the items can outlive the fragment's view.
 */
public class RegisterAssetFragment extends Fragment implements OnClickListener {
	
	public static final String TAG = "RegisterAssetFragment";
	
	/**
	 * Called by RadioGroupItem.setSelectedIndex on each registered listener, with an empty string
	 * when the selection is cleared.
	 */
	interface ChoiceListener{
		
		public void onChoiceMade(RadioGroupItem choiceItem, String choiceString);
	}
	
	/**
	 * The item text is the row label and the sub-item text is the value shown beneath it;
	 * RegisterAssetListAdapter uses the concrete type to decide how a row is drawn.
	 */
	interface FormItem{
		
		public String getItemText();
		public String getSubItemText();
		public boolean hasUserEnteredData();
		
		public void setItemText(String text);
		public void setSubItemText(String text);		
	}
	
	/**
	 * A plain TextFormItem is drawn as a section header and never counts as entered data.
	 */
	private class TextFormItem implements FormItem{
		private String text;
		private String subItemText;
		
		public TextFormItem(String itemText){
			setItemText(itemText);
		}		

		@Override
		public void setItemText(String text) {
			this.text = text;			
		}

		@Override
		public String getItemText() {
			return text;
		}
		
		@Override
		public void setSubItemText(String subItemText) {
			this.subItemText = subItemText;
			// Every sub-text change re-evaluates the confirm button, so callers only need to
			// refresh the list.
			checkAllFieldsEntered();
		}

		@Override
		public String getSubItemText() {
			return subItemText;
		}

		@Override
		public boolean hasUserEnteredData() {
			return false;
		}
	}
	
	private class ClickableFormItem extends TextFormItem{

		private String hintText;
		private OnClickListener onClickListener;
		
		public ClickableFormItem(String itemText, String hintText){
			super(itemText);
			setHintText(hintText);
			// The row starts out showing its hint, so hasUserEnteredData stays false until another
			// value is set.
			setSubItemText(hintText);
		}

		public void setHintText(String hintText) {
			this.hintText = hintText;
		}

		public String getHintText() {
			return hintText;
		}			
		
		@Override
		public boolean hasUserEnteredData() {
			// A value equal to the hint text counts as not entered.
			return !getSubItemText().equals(hintText);
		}

		public void setOnClickListener(OnClickListener onClickListener) {
			this.onClickListener = onClickListener;
		}

		public OnClickListener getOnClickListener() {
			return onClickListener;
		}		
	}
	
	/**
	 * A single-choice field shown as a spinner whose drop-down rows look like radio buttons; other
	 * RadioGroupItems can listen for its choices.
	 */
	private class RadioGroupItem implements FormItem, ChoiceListener{
		private String itemText = "";
		private String hintText = "";
		private String subItemText = "";
		
		/**
		 * -1 means nothing is selected, and the sub text then shows the hint.
		 */
		private int selectedIndex = -1;
		private List<String> choiceStrings = new ArrayList<String>();
		/**
		 * Field initializers run before the constructor body, so this set exists, empty, when the
		 * constructor calls setSelectedIndex.
		 */
		private Set<RadioGroupItem> choiceListeners = new HashSet<RadioGroupItem>();
		
		public RadioGroupItem(String itemText, String hintText, List<String> choiceStrings){
			setItemText(itemText);
			// The hint must be set before setChoiceStrings, which copies it into the sub text.
			setHintText(hintText);
			setSubItemText(hintText);
			setChoiceStrings(choiceStrings);
		}
		
		public void addChoiceListener(RadioGroupItem listener){
			choiceListeners.add(listener);
		}
		
		public void removeChoiceListener(RadioGroupItem listener){
			choiceListeners.remove(listener);
		}
		
		@Override
		public void onChoiceMade(RadioGroupItem choiceItem, String choiceString) {}		
		
		@Override
		public void setItemText(String itemText) {
			this.itemText = itemText;
		}
		
		@Override
		public String getItemText() {
			return itemText;
		}
		
		public void setHintText(String hintText) {
			this.hintText = hintText;
		}
		
		public String getHintText() {
			return hintText;
		}
		
		@Override
		public boolean hasUserEnteredData(){
			return !getSubItemText().equals(hintText);
		}
		
		/**
		 * An index outside the list clears the selection; for example, with three choices both 3
		 * and -1 give -1 and show the hint, while 1 shows the second choice.
		 */
		public void setSelectedIndex(int index){
			String choiceString;
			if(index < 0 || index >= choiceStrings.size()){
				selectedIndex = -1;
				setSubItemText(getHintText());
				choiceString = "";
			}else{				
				selectedIndex = index;
				choiceString = choiceStrings.get(selectedIndex);
				setSubItemText(choiceString);
			}
			// Listeners hear about clears as well; clearing the item type sends "" to the sub
			// type, which resets itself and matches no case, so its choices stay.
			for(RadioGroupItem listener:choiceListeners){
				listener.onChoiceMade(this, choiceString);
			}
		}
		
		@Override
		public void setSubItemText(String subItemText) {
			this.subItemText = subItemText;
			checkAllFieldsEntered();
		}
		
		@Override
		public String getSubItemText() {
			return subItemText;
		}
		
		/**
		 * The field refers to the given list itself, and replacing it always drops any earlier
		 * selection and notifies listeners with "".
		 */
		public void setChoiceStrings(List<String> choiceStrings) {
			this.choiceStrings = choiceStrings;			
			setSubItemText(getHintText());
			setSelectedIndex(-1);			
		}
		
		public List<String> getChoiceStrings() {
			if(choiceStrings == null){
				choiceStrings = new ArrayList<String>();
			}
			return choiceStrings;
		}
		
		public int getSelectedIndex() {
			return selectedIndex;
		}
	}
	
	/**
	 * Supplies one RadioGroupItem's choices to a spinner, always reading the item's current list.
	 */
	private class SpinnerAdapter extends ArrayAdapter<String> {
		
		private RadioGroupItem formItem;
		private boolean isEmpty = false;

		public SpinnerAdapter(Context context, int resource, RadioGroupItem formItem) {
			// The list passed to the superclass is the one held at construction, but the overrides
			// below ask formItem each time, so a later setChoiceStrings is still seen.
			super(context, resource, formItem.getChoiceStrings());
			this.formItem = formItem;
		}
		
		@Override
		public boolean isEmpty(){
			// The flag is only refreshed by getCount, so it reflects the list as of the last
			// count.
			return this.isEmpty;
		}
		
		@Override
		public int getCount(){
			List<String> choiceStrings = formItem.getChoiceStrings();
			// An empty spinner still reports one row so that it is drawn
			if(choiceStrings.isEmpty()){
				isEmpty = true;
				return 1;
			}
			isEmpty = false;
			return choiceStrings.size();
		}
		
		@Override
		public String getItem(int position){
			return formItem.getChoiceStrings().get(position);
		}
		
		@Override
		public long getItemId(int position){
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// The closed spinner always shows the label and current sub text rather than the row
			// at position, and a fresh view is inflated each time.
			View view = getLayoutInflater().inflate(R.layout.form_item_group_layout, parent, false);  
	        
	        TextView itemTextView = (TextView)view.findViewById(R.id.item_text_view);
	        itemTextView.setText(formItem.getItemText());

	        TextView subitemTextView = (TextView)view.findViewById(R.id.subitem_text_view);	        
	        subitemTextView.setText(formItem.getSubItemText());
			
			return view;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent){
			
			// The single placeholder row of an empty list is drawn as a blank view.
			if(isEmpty){
				return new View(parent.getContext());
			}

			String choiceString = formItem.getChoiceStrings().get(position);
			LinearLayout linearLayout;
			
	        if(convertView == null){
				linearLayout = new LinearLayout(getContext());
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				
		        final float scale = getResources().getDisplayMetrics().density;
		    	// Converts 1dp to pixels with rounding; at density 2.0 this gives (int)2.5 = 2, so
		    	// the padding below is 8px left and 16px top.
		    	int pixels = (int) (1*scale + 0.5f);
		        
		        linearLayout.setPadding(pixels*4, pixels*8, 0, 0);
		        
		        RadioButton radioButton = new RadioButton(parent.getContext());
		        radioButton.setId(R.id.radio_button);
		        radioButton.setPadding(pixels, 0, 0, 0);
		        linearLayout.addView(radioButton);
			}else{
				linearLayout = (LinearLayout)convertView;
			}
			
			RadioButton radioButton = (RadioButton)linearLayout.findViewById(R.id.radio_button);	        
	        radioButton.setText(choiceString);
	        radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	        radioButton.setFocusable(false);
	        radioButton.setClickable(false);
	        // Only the row matching the stored selection is checked; the button ignores clicks so
	        // the spinner itself handles the touch.
	        radioButton.setChecked(position == formItem.getSelectedIndex());
	        
			linearLayout.setTag(Integer.valueOf(position));
			
			return linearLayout;
		}
		
	}
	
	/**
	 * Draws the form rows, picking the layout by the item's type.
	 */
	private class RegisterAssetListAdapter extends BaseAdapter{
		private List<FormItem> items = new ArrayList<FormItem>();
		
		public void setItems(List<FormItem> items){
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public FormItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			FormItem formItem = getItem(position);
			// ClickableFormItem is a subclass of TextFormItem, so it must be tested inside this
			// branch before falling back to the header layout.
			if(formItem instanceof TextFormItem){
				if(formItem instanceof ClickableFormItem){
					convertView = inflater.inflate(R.layout.form_item_group_layout, parent, false);		        
			        final float scale = getResources().getDisplayMetrics().density;
			    	int pixels = (int) (16*scale + 0.5f);			        
			        convertView.setPadding(pixels, 0, 0, (int) (8*scale + 0.5f));
			        
			        TextView itemTextView = (TextView)convertView.findViewById(R.id.item_text_view);
			        itemTextView.setText(formItem.getItemText());

			        TextView subitemTextView = (TextView)convertView.findViewById(R.id.subitem_text_view);	        
			        subitemTextView.setText(formItem.getSubItemText());
			        
			        // The click goes to the item's own listener, which for the barcode row opens
			        // the scanner.
			        convertView.setOnClickListener(((ClickableFormItem)formItem).getOnClickListener());
				}else{
					convertView = inflater.inflate(R.layout.form_item_separator_layout, parent, false);
					TextView itemTextView = (TextView)convertView.findViewById(R.id.item_text_view);
			        itemTextView.setText(formItem.getItemText());
				}		        
			}else if(formItem instanceof RadioGroupItem){
				// Each spinner row builds a new spinner with its own adapter and listener, so
				// rebuilding the list also rebuilds the spinner with the item's current choices.
				final RadioGroupItem radioItem = (RadioGroupItem)formItem;
				LinearLayout linearLayout = new LinearLayout(parent.getContext());
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				
			        final float scale = getResources().getDisplayMetrics().density;
			    	// 16dp left and 8dp bottom padding, rounded; at density 1.5 that is 24px and
			    	// 12px.
			    	int pixels = (int) (16*scale + 0.5f);			        
				linearLayout.setPadding(pixels, 0, 0, (int) (8*scale + 0.5f));
				
				// Notify the listener on every selection, including re-selecting the same position
		        Spinner radioGroup = new AppCompatSpinner(parent.getContext()){
		        	@Override
		        	public void setSelection(int position){
		        		super.setSelection(position);
		        		OnItemSelectedListener listener = getOnItemSelectedListener();
		        		if(listener != null){
		        			listener.onItemSelected(null, null, position, 0);
		        		}
		        	}
		        };
		        radioGroup.setPrompt(formItem.getItemText());

		        final SpinnerAdapter adapter = new SpinnerAdapter(parent.getContext(), android.R.layout.simple_spinner_item, radioItem);				
		        radioGroup.setAdapter(adapter);
		        
		        radioGroup.setOnItemSelectedListener(new OnItemSelectedListener(){
		        	// The spinner fires once on layout; that call is ignored
		        	private boolean firstTime = true;
		        	@Override
		        	public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
		        		// Selections are ignored while the list is empty, and the first non-empty
		        		// call is swallowed by firstTime.
		        		if(!adapter.isEmpty()){
		        			if(!firstTime){
		        				// Storing the index notifies dependent items; refreshing both
		        				// adapters redraws this spinner's text and rebuilds the other
		        				// rows, such as the sub type with its new choices.
		        				radioItem.setSelectedIndex(position);
		        				adapter.notifyDataSetChanged();
		        				notifyDataSetChanged();
		        			}
		        			firstTime = false;
		        		}
		        	}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
		        });
		        
		        // An empty spinner is shown without background and faded to signal that there is
		        // nothing to choose yet.
		        if(adapter.isEmpty()){
		        	radioGroup.setBackground(null);
		            radioGroup.setAlpha(0.2f);
		        }
				
		        linearLayout.addView(radioGroup);
		        
		        convertView = linearLayout;
			}
		    
			return convertView;
		}
	}
	
	/**
	 * Non-null only between launching a scan and the next onResume, which reads and clears it.
	 */
	private BarcodeFragment barcodeFragment;
	private FragmentManager fragmentManager;
	private RegisterAssetListAdapter adapter;
	/**
	 * Holds the form items while the view is destroyed so that a recreated view keeps entered
	 * values.
	 */
	private List<FormItem> items;
	private Button confirmButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the barcode row's click listener, which swaps the scanning fragment in.
		fragmentManager = getActivity().getSupportFragmentManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.register_asset_layout, container, false);
        
        confirmButton = (Button)view.findViewById(R.id.submit_button);
        // Stays hidden until checkAllFieldsEntered finds all required fields set.
        confirmButton.setVisibility(View.INVISIBLE);
        confirmButton.setOnClickListener(this);
		
	    return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
        ListView listView = (ListView)view.findViewById(R.id.form_listview);
        adapter = new RegisterAssetListAdapter();
        // A recreated view reuses the saved items; only the first view builds a fresh form.
        List<FormItem> items = this.items==null ? getFormItems() : this.items;
        adapter.setItems(items);
        // Runs after setItems because the check reads rows from the adapter; the button already
        // exists since onCreateView ran first.
        checkAllFieldsEntered();
        listView.setAdapter(adapter);		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
        if(getActivity() instanceof DrawerActivity){
        	((DrawerActivity)getActivity()).setDrawerEnabled(true);
        }
		
		// Returning from the scanner, which went through the back stack, lands here; an empty or
		// null scan leaves the row unchanged.
		if(barcodeFragment != null){
			String barcode = barcodeFragment.getLastScannedBarcode();
			barcodeFragment = null;
			if(barcode != null && barcode.length() > 0){
				// Row 5 is the barcode item; setting its text also re-runs the confirm-button
				// check.
				adapter.getItem(5).setSubItemText(barcode);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		items = adapter.items;
	}
	
	/**
	 * Shows the confirm button only when rows 1, 3, 4 and 5 (store, type, sub type, barcode) all
	 * differ from their hints.
	 */
	private void checkAllFieldsEntered(){
		// The item constructors call this while getFormItems is still building the list, when the
		// adapter has no items yet; the button then stays hidden.
		if(adapter.getCount() > 0){
			if(!adapter.getItem(1).hasUserEnteredData()){
				confirmButton.setVisibility(View.INVISIBLE);
				return;
			}
			
			if(!adapter.getItem(3).hasUserEnteredData()){
				confirmButton.setVisibility(View.INVISIBLE);
				return;
			}
			
			if(!adapter.getItem(4).hasUserEnteredData()){
				confirmButton.setVisibility(View.INVISIBLE);
				return;
			}

			if(!adapter.getItem(5).hasUserEnteredData()){
				confirmButton.setVisibility(View.INVISIBLE);
				return;
			}
			
			confirmButton.setVisibility(View.VISIBLE);
			return;				
		}		
		confirmButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * The row order is fixed: 0 store header, 1 store, 2 type header, 3 type, 4 sub type, 5
	 * barcode; other methods read rows by these indices.
	 */
	private List<FormItem> getFormItems(){
		List<FormItem> formItems = new ArrayList<FormItem>();
		
		formItems.add(new TextFormItem("Store"));
		RadioGroupItem stores = new RadioGroupItem("Store", getString(R.string.please_select), Collections.singletonList("Ballymena"));		
		formItems.add(stores);
		
		formItems.add(new TextFormItem("Item Type"));
		final RadioGroupItem itemType = new RadioGroupItem("Type", getString(R.string.please_select), 
				Arrays.asList(new String[]{"Bed", "Bath", "Toilet", "Shower", "Kitchen", "Dressing", "Mobility", "Transfers", "Seating"}));	
		formItems.add(itemType);
		// The sub type starts with no choices, so its spinner is shown empty and faded until a
		// type is chosen.
		final RadioGroupItem itemSubType = new RadioGroupItem("Sub Type", getString(R.string.please_select), new ArrayList<String>()){
			@Override
			public void onChoiceMade(RadioGroupItem choiceItem, String choiceString){
				super.onChoiceMade(choiceItem, choiceString);
				// Any change to the type first clears the sub-type selection, and the choice list
				// is then replaced for a known type.
				setSelectedIndex(-1);					
				if(choiceItem == itemType){
					switch(choiceString){
						case "Bed":
							setChoiceStrings(Arrays.asList(new String[]{
									"Alarm Mat", 
									"Bed Levers Standard",
									"Heavy Duty",
									"Slatted",
									"Bed Sticks",
									"Glide Sheets One Way 45x45",
									"Multi Glide Sheet",
							"Bed Cradle"}));
							break;
							
						case "Bath":
							setChoiceStrings(Arrays.asList(new String[]{
									"Bathboard 26''", 
									"Bathboard 27''",
									"Bathboard 28''",
									"Swivel Bather",
									"6'' Medici Bathseat",
									"8'' Medici Bathseat",
							"12'' Medici Bathseat"}));
							break;
							
						case "Toilet":
							setChoiceStrings(Arrays.asList(new String[]{
									"Free Standing Toilet Frame", 
									"Mowbray Toilet Frame",
									"Commode Mayfair",
									"Raised Toilet Seats 2''",
									"Raised Toilet Seats 4''",
							"Commode Static",}));
							break;

						case "Shower":
							setChoiceStrings(Arrays.asList(new String[]{
									"Shower Chair Wheeled", 
									"Shower Stool",
							"Shower Chair"}));
							break;
							
						case "Kitchen":
							setChoiceStrings(Arrays.asList(new String[]{
									"Perching Stool", 
							"Kitchen Trolley"}));
							break;
							
						case "Dressing":
							setChoiceStrings(Arrays.asList(new String[]{
							"Sock Aids"}));
							break;
							
						case "Mobility":
							setChoiceStrings(Arrays.asList(new String[]{
									"Walking Frame - 7341", 
									"Walking Frame - 7344",
									"Walking Frame - 7343",
									"Wheels",
									"Delta Rollator",
									"4 Wheeled Walker",
									"Walking Stick Metal Adj",
									"Walking Stick Fisher Handle Left",
									"Walking Stick Fishier Handle Right",
							"Crutches Double Adj Pair"}));
							break;
							
						case "Transfers":
							setChoiceStrings(Arrays.asList(new String[]{
									"Handing Belt Small", 
									"Handing Belt Medium",
									"Handing Belt Large",
									"Leg Lifters",
									"Transfer Board Straight",
									"Transfer Board Curved"}));
							break;
							
						case "Seating":
							setChoiceStrings(Arrays.asList(new String[]{
									"4'' Foam Raise", 
									"2'' Foam Raise",
									"Cushion Memaflex",
									"Foam Wedge"}));
							break;
					}						
				}					
			}
		};
		// Links the two spinners: every type selection or clear reaches the sub type's
		// onChoiceMade.
		itemType.addChoiceListener(itemSubType);
		formItems.add(itemSubType);
		
		ClickableFormItem barcodeItem = new ClickableFormItem("Barcode", getString(R.string.please_scan));
		barcodeItem.setOnClickListener(new OnClickListener(){
	        @Override
	        public void onClick(View view) {
	            if(ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
	            	// Reuses a scanner already registered under this tag, so the same fragment and
	            	// its last barcode are looked up again.
	            	barcodeFragment = (BarcodeFragment)fragmentManager.findFragmentByTag(String.valueOf(R.id.barcodeFragment));
	            	if(barcodeFragment == null){
	            		barcodeFragment = new BarcodeFragment();		            	
	            	}
	            	// Adding to the back stack lets the user return here, which triggers onResume
	            	// and the barcode read.
	            	fragmentManager.beginTransaction()
	                .replace(R.id.content_frame, barcodeFragment, String.valueOf(R.id.barcodeFragment))
	                .addToBackStack(null)
	                .commit();  
	            }else{
	                // Without camera permission the scanner is not opened; permission is requested
	                // with code 0 and the user sees a short notice.
	                ActivityCompat.requestPermissions(MainActivity.getInstance(), new String[]{android.Manifest.permission.CAMERA}, 0);
	                Toast.makeText(MainActivity.getInstance(), R.string.permission_denied_camera, Toast.LENGTH_SHORT).show();
	            }
	        }
	    });
		
		formItems.add(barcodeItem);
		
		return formItems;
	}

	@Override
	public void onClick(View view) {
		// The button is only visible once every required row is entered, so each row read below
		// holds a chosen value.
		if(view.getId() == R.id.submit_button){
			final Asset asset = new Asset();
			asset.setStore(adapter.getItem(1).getSubItemText());
			asset.setCategory(adapter.getItem(3).getSubItemText());
			asset.setAssetName(adapter.getItem(4).getSubItemText());
			asset.setBarcode(adapter.getItem(5).getSubItemText());
			// The scanned barcode is used for both the barcode and the EPC fields.
			asset.setEpc(adapter.getItem(5).getSubItemText());
			
			FormItem formItem = adapter.getItem(5);
			// Resetting the barcode to its hint hides the confirm button again, so the next submit
			// needs a new scan while store and types stay selected.
			formItem.setSubItemText(((ClickableFormItem)formItem).getHintText());
			adapter.notifyDataSetChanged();
			
			new AsyncTask<Void, Void, Boolean>(){	      
				@Override
				protected Boolean doInBackground(Void... params) {
	    		    // The message goes to a single user built here with ID -1.
	    		    ArrayList<Row> users=new ArrayList<Row>();
	    		    User user = new User();
	    		    user.setUserID(-1L);
	    		    users.add(user);
	    			
	    			Message m = new Message();
					m.setPriority(4);
					m.setAsset(asset);
					m.setInboxOutboxCloud(Message.OUTBOX);
					// Runs on the thread-pool executor so the network send does not block the UI
					// thread.
					TCPConnectionManager.getTcpManager().sendMsg_messageToUsers(users, m, "REGISTER");

					return null;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);

					// Shown after every send, since the task always returns null and the result is
					// not checked.
					MainActivity.getInstance().showToast(R.string.asset_submittted);
				}  	    		
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
}
