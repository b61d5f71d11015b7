/*
 * A list preference whose own row shows the chosen entry's title and icon, and whose dialog lists
 * every entry with an icon and a radio button. Icon resource ids come from an array resource,
 * given either by the entriesListIcons attribute or by setListIcons, and are indexed like the
 * entries. onPrepareDialogBuilder checks the array lengths and installs the row adapter. A row
 * click runs the change listener, rewrites the row view kept by onBindView, stores the value and
 * records the position in mSelectedEntry, which later binds use instead of parsing the value.
 */
package com.jallenix.taquin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * A list icon preference is a preference dialog list with an icon assciated with each list entry
 * and a selected icon in the preference view.  
*/


public class KgtListIconPreference extends ListPreference {
	
	private int mSelectedIconId;
	private Drawable mSelectedIcon;
	private View mListIconView;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private IconsListAdapter mIconsListAdapter;
	/**
	 * Icon resource ids indexed like the entries; while null, no icon is set in the preference row
	 * or in the dialog.
	 */
	private int[] mEntryListIconsId = null;
	private CharSequence[] mEntries;
	private CharSequence[] mEntryValues; // list of value for list ListPreference
	/**
	 * Position picked through the dialog in this instance; while it is -1, the stored value is
	 * parsed as the position instead.
	 */
	private int mSelectedEntry = -1;
	
	public KgtListIconPreference(Context context) {
		this(context, null);
	}

	public KgtListIconPreference(Context context, AttributeSet attrs)  {
	    super(context, attrs);
	    
        mContext = context;
        
		// The layout must hold R.id.icon and R.id.title, which onBindView looks up.
		setLayoutResource(R.layout.preference_list_icon); // set the view for the main preference view
		
		// Styleable
		TypedArray styleAttsArray = mContext.obtainStyledAttributes(attrs, R.styleable.Iconlistpreference);
		// -1 means the icons attribute is absent, and mEntryListIconsId then stays null.
		mSelectedIcon = styleAttsArray.getDrawable(R.styleable.Iconlistpreference_selectedIcon);
		int iconsListResId = styleAttsArray.getResourceId(R.styleable.Iconlistpreference_entriesListIcons, -1);
		if (iconsListResId != -1)
			setListIcons(iconsListResId); // call only if R.attr.entriesListIcons exists
		
		mLayoutInflater = LayoutInflater.from(context);
		
		// Recycled only after both attributes are read; setListIcons works on its own typed array.
		styleAttsArray.recycle();
	}
	
    @Override
    protected void onBindView(View convertView) {
		super.onBindView(convertView);
		
		int position;
		if (mSelectedEntry != -1) {
			position = mSelectedEntry;
		} else {
			// The stored value is read as the entry position, so entry values must be integers
			// from 0 to the entry count minus 1. With values "0", "1", "2" and stored value "2",
			// the third entry and its icon are shown.
			position = Integer.parseInt(getValue());
		}
		
		ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
		TextView tv = (TextView) convertView.findViewById(R.id.title);
		
		tv.setText(getEntries()[position]);
		if (mEntryListIconsId != null)
			iv.setImageResource(mEntryListIconsId[position]);
		
		// A dialog click rewrites this view, so the preference must be bound before its dialog is
		// used.
		mListIconView = convertView;
    }
    
    @Override
    public void setEnabled(boolean enabled) {   	
    	super.setEnabled(enabled);
    }
    
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		
		mEntries = getEntries();
		mEntryValues = getEntryValues();
		
		// test if there are values and entries
		if (mEntries.length != mEntryValues.length)
			throw new IllegalStateException("Entries and Values length must be the same.");
		// Icons are optional, but when given there must be exactly one per entry.
		if ((mEntryListIconsId != null)&&(mEntryListIconsId.length != mEntries.length))
			throw new IllegalStateException("Entries and Icons length must be the same.");
		
		// Create the adapter
		mIconsListAdapter = new IconsListAdapter();
		// No dialog click listener is passed; each row sets its own listener in getView.
		builder.setAdapter(mIconsListAdapter, null);
	}
	
	/*
	 * Set the list of icon in the preference view. 
	 * @param resIdListIcons is int, reference to an array resource.
	 */
	public void setListIcons(int resIdListIcons) {
		// Each array item is read as a resource id; an item that is not a resource gives -1.
		TypedArray icons_array = mContext.getResources().obtainTypedArray(resIdListIcons);
		int[] icons_array_id = new int[icons_array.length()];
		
		for (int i = 0, j = icons_array.length(); i<j; i++)
			icons_array_id[i] = icons_array.getResourceId(i, -1);
		
		mEntryListIconsId = icons_array_id;
		icons_array.recycle();
	}
	
	/*
	 * The list data adapter for the dialog
	 */
    private class IconsListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Sized from the entries captured in onPrepareDialogBuilder, so the dialog must be
            // prepared before the adapter is used.
            return mEntries.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows are identified by position only, through getItemId.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        class ViewHolder {
        	ImageView iv;
        	TextView tv;
        	RadioButton rb;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
    		ViewHolder holder;		
    		
    		// A recycled row that has no holder tag is inflated fresh, like a new one.
    		if (convertView == null || convertView.getTag() == null) {
    			
    			holder = new ViewHolder();
    			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.preference_list_icon_row, null);
                holder.iv = (ImageView) convertView.findViewById(R.id.imageView);
                holder.tv = (TextView) convertView.findViewById(R.id.textView);
                holder.rb = (RadioButton) convertView.findViewById(R.id.radioButton);
                
    			convertView.setTag(holder);
    		} else {
    			holder = (ViewHolder) convertView.getTag();
    		}
    		
    		holder.tv.setText(mEntries[position]);
    		if (mEntryListIconsId != null)
    			holder.iv.setImageResource(mEntryListIconsId[position]);
    		
    		int selected;
    		// Same rule as onBindView: the dialog pick wins, otherwise the parsed stored value.
    		if (mSelectedEntry == -1) {
    			selected = Integer.parseInt(getValue());
    		} else {
    			selected = mSelectedEntry;
    		}
    		
    		holder.rb.setId(position);
    		// The radio button only shows state; taps reach the row listener set below.
    		holder.rb.setClickable(false);
    		holder.rb.setChecked((position == selected) ? true: false);
    		
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    v.requestFocus();

                	Dialog dialog = getDialog();
                	// A listener that returns false rejects the pick: the old value stays shown
                	// and stored.
                	if (!callChangeListener(mEntryValues[position])) {
                		dialog.dismiss();
                		return;
                	}
                    
                	// Only after the listener accepts are the row view, the stored value and
                	// mSelectedEntry updated.
                	TextView tv = (TextView) mListIconView.findViewById(R.id.title);
                	tv.setText(mEntries[position]);
                	ImageView iv = (ImageView) mListIconView.findViewById(R.id.icon);
                	if (mEntryListIconsId != null)
                		iv.setImageResource(mEntryListIconsId[position]);
                	
                	setValue(mEntryValues[position].toString());
                	// Later binds and dialog rows read this position directly.
                	mSelectedEntry = position;

					dialog.dismiss();
                }
            });
                        
            return convertView;
        }
    }
    
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
}
