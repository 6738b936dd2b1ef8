/*
 * Builds a data-entry form inside an activity's container LinearLayout from MobileTaskWorkField
 * rows that MobileTaskWorkFieldLogic lists by task id, by work sort code, or both. Each
 * createMobileTaskView overload fetches its rows and hands each one to addCorrectView, which picks
 * a spinner, an EditText, a label or a button caption from the field type and either appends the
 * view or inserts it at an index. Every generated input and dropdown is tagged with its field
 * code, required flag and field id. Crop fields gathered while building a task view are kept in
 * mCropWorkFieldsList and replayed each time the add-crop button is confirmed, with mCropCounter
 * numbering the repeated crop labels.
 */
package com.ixnora.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnora.common.AndroidUtils;
import com.ixnora.common.Item;
import com.ixnora.common.Utils;
import com.ixnora.logic.MobileTaskWorkFieldLogic;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MobileTaskWorkField;
import com.ixnora.model.MobileTaskWorkSort;
import com.ixnora.ui.adapter.CustomSpinnerAdapter;
import com.ixnora.ui.view.CustomAlertBuilder;
import com.ixnora.ui.view.CustomSpinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;

public class MobileTaskViewCreator 
{
	public static final String TAG = "MobileTaskViewCreator";
			
	private final Activity mContext;
	
	private final LayoutInflater mInflater;

	private final ActionBar mActionBar;
	
	private final LinearLayout mContainerView;
	
	/**
	 * Starts at 1 and is post-incremented for each "crop_label" label, so the first crop label
	 * ends in " 1", the next in " 2", and so on.
	 */
	private int mCropCounter=1;
	
	/**
	 * Filled only by createMobileTaskView(MobileTask) and read by addNewCropFields, which
	 * re-renders these same field objects for every added crop group.
	 */
	private ArrayList<MobileTaskWorkField> mCropWorkFieldsList = new ArrayList<MobileTaskWorkField>();
	
	/**
	 * Set by addCorrectView when it meets a field of type "button"; it stays empty if no such
	 * field is listed, and addCropButton uses it for both the button text and the confirmation
	 * question.
	 */
	private String mAddCropButtonLabel="";	
	
	private String mWorkSortTitle;
	
	private final TextView mWorkSortElement;
	
	public MobileTaskViewCreator(final Activity context) 
	{
		mContext = context;
		mInflater = mContext.getLayoutInflater();

		// The cast requires the passed Activity to be an AppCompatActivity, or construction throws
		// ClassCastException.
		mActionBar = ((AppCompatActivity) context).getSupportActionBar();

		mContainerView = (LinearLayout)context.findViewById(R.id.mobile_task_view_container);		
		// The work sort title view is always looked up in the activity, even in the constructor
		// that takes a separate view.
		mWorkSortElement = (TextView)context.findViewById(R.id.task_work_sort_title);
	}
	
	public MobileTaskViewCreator(final Activity context, View view) 
	{
		mContext = context;
		mInflater = mContext.getLayoutInflater();
		
		mActionBar = ((AppCompatActivity) context).getSupportActionBar(); 

		// Unlike the first constructor, the container is searched in the given view rather than in
		// the activity's own layout.
		mContainerView = (LinearLayout) view.findViewById(R.id.mobile_task_view_container);
		mWorkSortElement = (TextView)context.findViewById(R.id.task_work_sort_title);
	}	
	
	
	/**
	 * Method for creating view for specific {@link MobileTask} type with {@link MobileTaskWorkField} fields retrieved from the database.
	 * 
	 * @param mobileTask {@link MobileTask} type.
	 */
	public void createMobileTaskView(MobileTask mobileTask)
	{
		
		mActionBar.setTitle(mobileTask.getName());
		
		List<MobileTaskWorkField> mobileTaskWorkLogList = getWorkLogList(mobileTask);
		
		for(MobileTaskWorkField mobileTaskWorkField : mobileTaskWorkLogList)
		{					
			// An index of 0 means append at the end of the container.
			addCorrectView(mobileTaskWorkField, 0);					
			
			//in case of crop add to list one crop fields group for multiple usage
			if(mobileTaskWorkField.getTag() != null && mobileTaskWorkField.getTag().equals("crop") && 
					(!mobileTaskWorkField.getCode().contains("crop1_") && !mobileTaskWorkField.getCode().contains("crop2_") && !mobileTaskWorkField.getCode().contains("crop3_"))){
				// Only crop-tagged fields whose code contains none of crop1_, crop2_ or crop3_ are
				// kept; for example, tag "crop" with code "crop_label" is kept, while code
				// "crop1_area" is not.
				mCropWorkFieldsList.add(mobileTaskWorkField);
			}
			
		}

		//add add crop button
		if(mobileTask.getMobileTaskId() == 3){
			// Added after the loop so that mAddCropButtonLabel already holds the caption from any
			// "button" field in the list.
			addCropButton();
		}
	}
	
	/**
	 * @param mobileTaskWorkSort
	 */
	public void createMobileTaskView(MobileTaskWorkSort mobileTaskWorkSort)
	{	
		// The fields for this work sort arrive with duplicate codes already removed by
		// getWorkLogList.
		List<MobileTaskWorkField> mobileTaskWorkLogList = getWorkLogList(mobileTaskWorkSort);
		
		for(MobileTaskWorkField mobileTaskWorkField : mobileTaskWorkLogList)
		{			
			addCorrectView(mobileTaskWorkField, 0);		
		}
	}
	
	/**
	 * Method for creating view for specific {@link MobileTask} and {@link MobileTaskWorkSort} types with {@link MobileTaskWorkField} fields retrieved from the database.
	 * 
	 * @param mobileTask {@link MobileTask} type.
	 * @param mobileTaskWorkSort {@link MobileTaskWorkSort} type.
	 */
	public void createMobileTaskView(MobileTask mobileTask, MobileTaskWorkSort mobileTaskWorkSort)
	{	
		// Holds only the task's fields that have no work sort code.
		List<MobileTaskWorkField> mobileTaskWorkLogListByTaskId = getTaskWorkLogList(mobileTask);
		List<MobileTaskWorkField> mobileTaskWorkLogListByWorkSort = getWorkLogList(mobileTaskWorkSort);
		
		if (mobileTaskWorkLogListByWorkSort.size() == 0 && mobileTaskWorkLogListByTaskId.size() == 1)
		{
			// When the work sort has no fields and the task has exactly one field without a work
			// sort code, the full task list, including work-sort-bound rows, is used instead.
			mobileTaskWorkLogListByTaskId = getWorkLogList(mobileTask);
		}
		
		for(MobileTaskWorkField mobileTaskWorkField1 : mobileTaskWorkLogListByTaskId)
		{					
			addCorrectView(mobileTaskWorkField1, 0);
			// Each task field is rendered first and any work sort field with the same code is
			// dropped, so a shared code appears once at the task position; task codes A,B and work
			// sort codes B,C render A, B, C.
			ListIterator<MobileTaskWorkField> mobileTaskWorkLogIterator = mobileTaskWorkLogListByWorkSort.listIterator();
			
			while (mobileTaskWorkLogIterator.hasNext()) { 
				MobileTaskWorkField mobileTaskWorkField2 = mobileTaskWorkLogIterator.next();
		
				if (mobileTaskWorkField1.getCode().equals(mobileTaskWorkField2.getCode())){
					mobileTaskWorkLogIterator.remove();
				}
			}
		}
		// Fields coded "state" are rendered before all other work sort fields; the count only
		// chooses which debug line is logged.
		int stateMenuCount = 0;
		// first add all status fields
		for(MobileTaskWorkField mobileTaskWorkField : mobileTaskWorkLogListByWorkSort)	
		{
			if (mobileTaskWorkField.getCode().equals("state")){
				addCorrectView(mobileTaskWorkField, 0);
				stateMenuCount++;
			}
		}
		for(MobileTaskWorkField mobileTaskWorkField : mobileTaskWorkLogListByWorkSort)					
		{
			if (!mobileTaskWorkField.getCode().equals("state")){
				addCorrectView(mobileTaskWorkField, 0);
			}
		}
		if (stateMenuCount != 1){
			Log.d("status menu", "NO STATUS MENU");
		}
		else{
			Log.d("status menu", "FOUND");
		}
	}
	
	
	public void createMobileTaskView(MobileTask mobileTask, MobileTaskWorkSort mobileTaskWorkSort, boolean read_only)
	{	
		// Renders every field of the task, state fields first, the same way the work sort fields
		// are ordered above.
		List<MobileTaskWorkField> mobileTaskWorkLogListByTaskId = getWorkLogList(mobileTask);
		
		int stateMenuCount = 0;
		// first add all status fields
		for(MobileTaskWorkField mobileTaskWorkField : mobileTaskWorkLogListByTaskId)	
		{
			if (mobileTaskWorkField.getCode().equals("state")){
				addCorrectView(mobileTaskWorkField, 0);
				stateMenuCount++;
			}
		}
		for(MobileTaskWorkField mobileTaskWorkField : mobileTaskWorkLogListByTaskId)					
		{
			if (!mobileTaskWorkField.getCode().equals("state")){
				addCorrectView(mobileTaskWorkField, 0);
			}
		}
		if (stateMenuCount != 1){
			Log.d("status menu", "NO STATUS MENU");
		}
		else{
			Log.d("status menu", "FOUND");
		}
	}
	
	
	private ArrayList<MobileTaskWorkField> getWorkLogList(MobileTask targetTask){
		
		MobileTaskWorkFieldLogic mobileTaskWorkLogLogic = new MobileTaskWorkFieldLogic();		
		MobileTaskWorkField mobileTaskWorkField = new MobileTaskWorkField();
		mobileTaskWorkField.setMobileTaskId(targetTask.getMobileTaskId());
		// Query by example: a blank field with only the task id set is passed to list with a null
		// second argument, and the result is cast to ArrayList, so list must return one or this
		// throws ClassCastException.
		return (ArrayList<MobileTaskWorkField>)mobileTaskWorkLogLogic.list(mobileTaskWorkField , null);
	}
	
	private ArrayList<MobileTaskWorkField> getWorkLogList(MobileTaskWorkSort targetWorkSort){
		
		MobileTaskWorkFieldLogic mobileTaskWorkLogLogic = new MobileTaskWorkFieldLogic();		
		MobileTaskWorkField mobileTaskWorkField = new MobileTaskWorkField();
		mobileTaskWorkField.setWorkSortCode(targetWorkSort.getCode());
		ArrayList<MobileTaskWorkField> fieldsList = (ArrayList<MobileTaskWorkField>)mobileTaskWorkLogLogic.list(mobileTaskWorkField , null);
		// Rows that share a code with an earlier row are dropped before the list is returned.
		fieldsList = removeDuplicateWorkFields(fieldsList);
		return fieldsList;
	}

	/**
	 * Keeps the first row for each code and preserves order; codes a, b, a, c give a, b, c. Each
	 * row is compared against every kept row, so the cost grows with the square of the list size.
	 */
	private ArrayList<MobileTaskWorkField> removeDuplicateWorkFields(ArrayList<MobileTaskWorkField> fieldsList) {

		ArrayList<MobileTaskWorkField> unique = new ArrayList<MobileTaskWorkField>();
		for (MobileTaskWorkField val : fieldsList) {
			Boolean contains = false;
			for (MobileTaskWorkField sortedVal : unique){
				if (sortedVal.getCode().equals(val.getCode())){
					contains = true;
				}
			}
			if (!contains){
				unique.add(val);
			}
		}
		return unique;
	}
	
	private ArrayList<MobileTaskWorkField> getTaskWorkLogList(MobileTask targetTask)
	{
		MobileTaskWorkFieldLogic mobileTaskWorkLogLogic = new MobileTaskWorkFieldLogic();		
		MobileTaskWorkField mobileTaskWorkField = new MobileTaskWorkField();
		mobileTaskWorkField.setMobileTaskId(targetTask.getMobileTaskId());
		
		List<MobileTaskWorkField> fullTaskWorkLogList = mobileTaskWorkLogLogic.list(mobileTaskWorkField , null);
		List<MobileTaskWorkField> targetTaskWorkLogList = new ArrayList<MobileTaskWorkField>();
		
		for(MobileTaskWorkField currentField : fullTaskWorkLogList)
		{
			// Keeps only rows not bound to any work sort.
			if(currentField.getWorkSortCode() == null)
			{
				targetTaskWorkLogList.add(currentField);
			}
		}
		
		return (ArrayList<MobileTaskWorkField>)targetTaskWorkLogList;
	}	
	
	
	/**
	 * Type is compared with equals, so every field must have a non-null type; any type other than
	 * menu, input or button becomes a label.
	 */
	private void addCorrectView(MobileTaskWorkField mobileTaskWorkField, int index){
		
		if(mobileTaskWorkField.getType().equals("menu"))
		{
			createMenu(mobileTaskWorkField, index);
		}
		else if(mobileTaskWorkField.getType().equals("input"))
		{
			createInput(mobileTaskWorkField, index);
		}
		else if(mobileTaskWorkField.getType().equals("button"))
		{
			// A "button" field adds no view; it only supplies the caption for the add-crop button.
			mAddCropButtonLabel = mobileTaskWorkField.getName();
		}
		else
		{
			createLabel(mobileTaskWorkField, index);
		}
	}
	
	/**
	 * Creates view for label.
	 * 
	 * @param mobileTaskWorkField
	 * @param index
	 */
	private void createLabel(MobileTaskWorkField mobileTaskWorkField, int index)
	{
		String name;
		if(mobileTaskWorkField.getCode().equals("crop_label")){
			// The counter is read and then incremented, so the label text shows the value before
			// the increment.
			name = mobileTaskWorkField.getName()+" "+mCropCounter++;
		}else{
			name = mobileTaskWorkField.getName();
		}
		
		
		TextView label = new TextView(mContext);
		label.setPadding(10, 30, 0, 20);
		label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		label.setTextSize(24);
		label.setTextColor(mContext.getResources().getColor(R.color.MHG_Green));
		label.setText(name);
		// Because 0 is used as the append signal, these views can never be inserted at the top of
		// the container.
		if(index==0){
			mContainerView.addView(label);
		}else{
			mContainerView.addView(label, index);
		}
	}
		
	/**
	 * Creates view for input edit text.
	 *	
	 * @param workField
	 * @param index
	 */
	private void createInput(final MobileTaskWorkField workField, int index)
	{
		LinearLayout inputLayout = (LinearLayout) mInflater.inflate(R.layout.form_label_template, null);
		
		// The required marker is hidden only when the flag is exactly "false"; any other value
		// keeps it visible.
		if(workField.getRequired().equals("false")){
			inputLayout.findViewById(R.id.required_indicator).setVisibility(View.GONE);
		}
		
		final TextView label = (TextView) inputLayout.findViewById(R.id.label);
		label.setText(workField.getName());		
		
		final EditText inputField = new EditText(mContext);		
		// These tags identify the control once it is in the form: field code, required flag and
		// field id.
		inputField.setTag(R.id.code, workField.getCode());
		inputField.setTag(R.id.required, workField.getRequired());
		inputField.setTag(R.id.target, workField.getId());
		
		
		// A code containing "_date" takes precedence over the value type; TYPE_NULL suppresses the
		// keyboard and the picker opens on focus, while the click listener reopens it for a field
		// that already has focus.
		if(workField.getCode() != null && workField.getCode().contains("_date")){
			inputField.setInputType(InputType.TYPE_NULL);
			inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					
					if(hasFocus){
						datePickerAction(inputField);
					}else if(workField.getRequired().equals("true")){						
						// Date fields check emptiness on focus loss only when required is exactly
						// "true".
						requiredFieldFocusLostAction(inputField, label);
					}
				}
			});
			
			inputField.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					datePickerAction(inputField);
				}
			});
		}
		else if(workField.getValueType().equals("string"))
		{
			inputField.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		else if(workField.getValueType().equals("integer"))
		{	
			inputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		}
		else if(workField.getValueType().equals("double"))
		{	
			inputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		else 
		{
			Log.w(TAG, "Unknown input type: "+workField.getValueType());
		}
				
		//if no OnFocusChangeListener is set yet and the field is required, set one
		if(inputField.getOnFocusChangeListener() == null && workField.getRequired().equals("true"))
		{
			// Date fields already have a focus listener, so this branch covers only required
			// non-date inputs.
			inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
												
					if(!hasFocus)
					{							
						requiredFieldFocusLostAction(inputField, label);
					}
				}
			});
		}
		
		// Two views are added: the label row at index and the EditText right after it at index +
		// 1.
		if(index == 0)
		{
			mContainerView.addView(inputLayout);
			mContainerView.addView(inputField);
		}
		else
		{
			mContainerView.addView(inputLayout, index);
			mContainerView.addView(inputField, index + 1);
		}
	}

	/**
	 * Check if field is empty and sets text color appropriately.
	 *  
	 * @param inputField
	 * @param label
	 */
	private void requiredFieldFocusLostAction(EditText inputField, TextView label) 
	{
		//if field is empty change label color to red	
		if(Utils.isNullOrEmpty(inputField.getText().toString().trim()))
		{
			// Empty or whitespace-only text turns the label red and clears the field, so stray
			// spaces are not kept; any other text resets the label to black.
			label.setTextColor(mContext.getResources().getColor(R.color.Red));
			inputField.setText(null);
		}
		else
		{
			label.setTextColor(mContext.getResources().getColor(R.color.Black));
		}
	}
	
	/**
	 * Create view for menu
	 * 
	 * @param mobileTaskWorkField
	 * @param index
	 */
	private void createMenu(MobileTaskWorkField mobileTaskWorkField, int index)
	{
		
		LinearLayout menuLayout = (LinearLayout) mInflater.inflate(R.layout.form_label_template, null);
		
		if(mobileTaskWorkField.getRequired().equals("false"))
		{
			menuLayout.findViewById(R.id.required_indicator).setVisibility(View.GONE);
		}

		if (mobileTaskWorkField.getName().equals("Status")){
			// This renames the field object itself, so the localized name stays on it wherever
			// that object is reused.
			mobileTaskWorkField.setName(this.mContext.getApplicationContext().getString(R.string.status));	
		}
		final TextView label = (TextView) menuLayout.findViewById(R.id.label);
		label.setText(mobileTaskWorkField.getName());
		
		// Menus whose value type is not "single" add nothing to the container, not even their
		// label row.
		if(mobileTaskWorkField.getValueType().equals("single"))
		{
			final CustomSpinner dropdown = new CustomSpinner(mContext);

			//add required tag
			dropdown.setTag(R.id.code, mobileTaskWorkField.getCode());
			dropdown.setTag(R.id.required, mobileTaskWorkField.getRequired());
			dropdown.setTag(R.id.target, mobileTaskWorkField.getId());
			
			dropdown.setPadding(50,50,0,80);

			CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(mContext, R.layout.form_menu_item_template);
			
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
			//Add preset to empty selection item when required is false
			if(mobileTaskWorkField.getRequired().equals("false"))
			{
				// The empty-selection item has a null code, so an optional menu starts with
				// nothing chosen.
				Item preset = new Item(null, mContext.getText(R.string.noSelectedItem).toString());
				adapter.addItem(preset);
			}
			//Add preset to empty selection item when required is true and the task id is 3 or 4
			else if(mobileTaskWorkField.getMobileTaskId() != null
					&& (mobileTaskWorkField.getMobileTaskId() == 3 || mobileTaskWorkField.getMobileTaskId() == 4)
					&& !mobileTaskWorkField.getRequired().equals("false"))
			{
				// Required menus on task ids 3 and 4 also start with the empty-selection item.
				Item preset = new Item(null, mContext.getText(R.string.noSelectedItem).toString());
				adapter.addItem(preset);
			}
			
			try 
			{
				// Options are comma-separated "code:value" pairs split at the first colon;
				// "1:A,2:B:C" gives code 1 value A and code 2 value "B:C". A null options string
				// throws and is logged below, leaving only any preset item.
				String[] options = mobileTaskWorkField.getOptions().split(",");
				
				for(String currOption : options)
				{			
					// An option without ":" has no code and is passed over.
					if (!currOption.contains(":"))
					{
						continue;
					}
					Item item = new Item();
					if (!mobileTaskWorkField.getCode().equals("state")){
						item.setCode(currOption.substring(0, currOption.indexOf(":")));
						item.setValue(currOption.substring(currOption.indexOf(":") + 1));
						adapter.addItem(item);
					}else {
						// don't add state 20:
						String pref = currOption.substring(0, currOption.indexOf(":")+1);
						if (!pref.equals("20:")){
							item.setCode(currOption.substring(0, currOption.indexOf(":")));
							item.setValue(currOption.substring(currOption.indexOf(":") + 1));
							adapter.addItem(item);
						}
						else{
							Item preset = new Item(null, mContext.getText(R.string.noSelectedItem).toString());
							adapter.addItem(preset);
						}
					}
				}
			} 
			catch (Exception e)
			{
				// Any exception ends option parsing; items already added stay in the adapter and
				// the menu is still shown.
				Log.d(TAG, String.valueOf(e.getMessage()));	 
			}		
			
			dropdown.setPrompt(mobileTaskWorkField.getName());			
			dropdown.setAdapter(adapter);
			
			if(index == 0)
			{
				mContainerView.addView(menuLayout);
				mContainerView.addView(dropdown);
			}
			else
			{
				mContainerView.addView(menuLayout, index);
				mContainerView.addView(dropdown, index+1);
			}
		}
	}	
	
	/**
	 * Adds add crop button. Button click will add new crop fields.
	 */
	private void addCropButton(){
		
		Button addButton = new Button(mContext);
		addButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addButton.setText(mAddCropButtonLabel);
		addButton.setPadding(0, 20, 0, 20);
		addButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(final View v) 
			{
				CustomAlertBuilder msgbox;				
				msgbox = new  CustomAlertBuilder(mContext );

				msgbox.setPositiveButton(mContext.getString(R.string.yes),new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// The new crop fields are added before the clicked button is removed;
						// addNewCropFields adds a fresh button, so one button remains after each
						// confirmation.
						addNewCropFields();
						mContainerView.removeView(v);
					}
				});
				
				msgbox.setNegativeButton(mContext.getString(R.string.no),new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});


				msgbox.setMessage(mAddCropButtonLabel + "?");
				msgbox.setIcon(R.drawable.action_about);
				msgbox.setTitle(R.string.info);				
				msgbox.setCancelable(false);
				msgbox.create();		
			 	AndroidUtils.checkDialogStyles(msgbox.show());				
			}
		});
			
		// The button goes in with 35 children after it; a container of 50 children puts it at
		// index 15.
		mContainerView.addView(addButton, (mContainerView.getChildCount()-35));
	}
	
	/**
	 * Add crop fields to container view
	 */
	private void addNewCropFields(){		
		
		for(MobileTaskWorkField mobileTaskWorkField : mCropWorkFieldsList){	
			
			// The index is recomputed on each pass, so every new field lands just above the last
			// 35 children and the group keeps list order.
			addCorrectView(mobileTaskWorkField, (mContainerView.getChildCount()-35));
		}
		addCropButton();
	}
	
	/**
	 * Start and handle date picker dialog
	 * 
	 * @param inputField
	 *            {@link EditText}
	 */
	private void datePickerAction(final EditText inputField) 
	{
		Calendar cldr;
		// A date chosen earlier is stored on the field as a Calendar tag, so reopening the picker
		// starts there; otherwise it starts at the current date.
		if(inputField.getTag(R.id.date) == null){
			cldr = Calendar.getInstance();
		}else{
			cldr = (Calendar) inputField.getTag(R.id.date);
		}
		
		int year = cldr.get(Calendar.YEAR);
		int month = cldr.get(Calendar.MONTH);
		int day = cldr.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() 
		{
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
			{
				
				Calendar cld = Calendar.getInstance();
				// Clearing first drops the current time, so the stored Calendar holds only the
				// chosen day; the month is zero-based, as the picker supplies it.
				cld.clear();
				cld.set(year, monthOfYear, dayOfMonth);
				inputField.setTag(R.id.date,cld);
				
				String pattern ="yyyy-MM-dd";
				SimpleDateFormat sdf = new SimpleDateFormat(pattern);
				String d = sdf.format(cld.getTime());
				
				// The text is written as a four-digit year, two-digit month and two-digit day
				// joined by hyphens.
				inputField.setText(d);
			}
		};

		new DatePickerDialog(mContext,onDateSetListener, year, month, day).show();
	}
}
