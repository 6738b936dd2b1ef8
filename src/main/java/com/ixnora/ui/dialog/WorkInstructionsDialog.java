/*
 * Builds and shows a read-only alert for a task or a storage site, turning the model's fields into
 * one message text. For a task, the description is first scanned for phone-number-like text. When
 * numbers are found, two spinners are added that open the dialer or the messaging app for the
 * chosen number. Storage dialogs never fill the number list, so they show only the message and the
 * OK button. Any exception while building or showing the dialog ends in a short error toast
 * instead of a dialog.
 */
package com.ixnora.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixnora.common.AndroidUtils;
import com.ixnora.common.SystemOfMeasurements;
import com.ixnora.model.MobileStorage;
import com.ixnora.model.MobileTask;
import com.ixnora.ui.R;
import com.ixnora.ui.view.CustomAlertBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WorkInstructionsDialog {

    /**
     * Used for string resources, the layout inflater and the builder, and to start the call and
     * SMS activities.
     */
    Context mContext;
    /**
     * Numbers found in the task description, in order of appearance. It stays null for storage
     * dialogs, and makeInstructionDialog treats null the same as an empty list.
     */
    ArrayList<String> mPhoneNumberList;

    /**
     * The dialog is shown from inside the constructor and no handle to it is kept, so callers only
     * construct the object.
     */
    public WorkInstructionsDialog(Context context, MobileTask mobileTask){
        mContext = context;
        createDialog(mobileTask);
    }

    public WorkInstructionsDialog(Context context, MobileStorage mobileStorage){
        mContext = context;
        createDialog(mobileStorage);
    }


    /**
     * The list is reset before parsing so that it holds only this task's numbers. Parsing must run
     * before makeInstructionDialog, because that method decides from the list whether to add the
     * call and SMS spinners. A null description makes the matcher throw, and the catch below
     * handles it.
     */
    private void createDialog(MobileTask mobileTask){
        mPhoneNumberList = new ArrayList<>();
        try{
            parsePhoneNumber(mobileTask.getDescription());
            AlertDialog alert = makeInstructionDialog(makeTaskMessageString(mobileTask), mobileTask.getName());
            alert.show();
            AndroidUtils.checkDialogStyles(alert);
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * mPhoneNumberList is never set here, so storage dialogs get no call or SMS spinners. The
     * title is the storage's project name.
     */
    private void createDialog(MobileStorage mobileStorage){
        try{
            AlertDialog alert = makeInstructionDialog(makeStorageMessageString(mobileStorage), mobileStorage.getProjectName());
            alert.show();
            AndroidUtils.checkDialogStyles(alert);
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    // Parses phone number from a string with regular expression
    private void parsePhoneNumber(String text){
        // Matches an optional plus with 1–4 digits, then an optional bracketed 1–3 digit group,
        // then groups of 3, 1–4 and 1–2 digits, each optionally separated by a space, dot or dash.
        // For example, "+1 555 123 4567" matches whole: the 1–4 digit group backs off to "45" so
        // that "67" fills the last group. Seven digits in a row, such as 1234567, are already
        // enough for a match.
        Pattern pattern = Pattern.compile("(\\+?\\d{1,4})[\\s.-]?\\(?\\d{1,3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{1,4}[\\s.-]?\\d{1,2}");

        Matcher matcher = pattern.matcher(text);
        // find() continues after the previous match, so every non-overlapping match is collected,
        // duplicates included.
        while (matcher.find()) {
            mPhoneNumberList.add(matcher.group());
        }
    }

    // Creates instructions dialog for user, that shows task desription and buttons to call or send sms
    private AlertDialog makeInstructionDialog(String descriptionText, String title){

        CustomAlertBuilder builder = new CustomAlertBuilder(mContext);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Check if task description has phone number
        if(mPhoneNumberList != null && mPhoneNumberList.size() > 0){
            addCallSmsButtons(builder);
        }

        builder.setMessage(descriptionText);
        builder.setIcon(R.drawable.action_about);

        builder.setTitle(title);
        // Back presses and outside taps do not close the dialog; the OK button is the way out.
        builder.setCancelable(false);
        return builder.create();
    }

    // Adds call and sms buttons to existing dialog
    private void addCallSmsButtons(CustomAlertBuilder builder){
        final LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the builder's root view with attachToRoot false, so layout parameters
        // come from that parent while adding the view is left to builder.addView.
        View layout = inflater.inflate(R.layout.call_sms_button_layout, builder.getRootView(), false);

        // Custom spinner style used instead of buttons
        ArrayList<String> callArray = new ArrayList<>();
        callArray.add(mContext.getString(R.string.call));
        callArray.addAll(mPhoneNumberList);

        //Create adapter for spinners, spinner list contains the label and phone numbers
        final ArrayAdapter<String> callAdapter = new ArrayAdapter<>(mContext,
                android.R.layout.simple_list_item_1, callArray);

        final Spinner callButton = (Spinner) layout.findViewById(R.id.call_button);
        callButton.setAdapter(callAdapter);
        callButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is skipped because the spinner reports its initial selection of item
                // 0 when it is laid out, and that must not dial anything.
                if(position > 0){
                    startCallActivity(callButton.getSelectedItem().toString());
                    // Resetting to the label lets the user pick the same number again, since a
                    // spinner does not report re-selection of its current item.
                    callButton.setSelection(0);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Custom spinner style used instead of buttons
        ArrayList<String> smsArray = new ArrayList<>();
        smsArray.add(mContext.getString(R.string.menuSms));
        smsArray.addAll(mPhoneNumberList);

        //Create adapter for spinners, spinner list contains the label and phone numbers
        final ArrayAdapter<String> smsAdapter = new ArrayAdapter<>(mContext,
                android.R.layout.simple_list_item_1, smsArray);

        final Spinner smsButton = (Spinner) layout.findViewById(R.id.sms_button);
        smsButton.setAdapter(smsAdapter);
        smsButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position > 0){
                    startSmsActivity(smsButton.getSelectedItem().toString());
                    smsButton.setSelection(0);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        builder.addView(layout, 0);
    }

    // Start phone call activity
    private void startCallActivity(String phoneNumber){
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));
        mContext.startActivity(callIntent);
    }

    // Start send sms activity
    private void startSmsActivity(String phoneNumber){
        // An sms: URI with ACTION_VIEW opens a messaging app addressed to the number, and sending
        // is left to the user.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setData(Uri.parse("sms:" + phoneNumber));
        mContext.startActivity(smsIntent);
    }

    /**
     * Each semicolon-separated part of the description becomes its own paragraph. For example,
     * "Site A;Gate 12" gives "Site A\n\nGate 12\n\n". Tasks whose type is not "common" also get
     * coordinates, when both are present, and the deadline.
     */
    private String makeTaskMessageString(MobileTask mobileTask){
        List<String> descriptionList = new ArrayList<String>(Arrays.asList(mobileTask.getDescription().split(";")));
        StringBuilder message = new StringBuilder();

        for(String infoField : descriptionList){
            message.append(infoField);
            message.append("\n\n");
        }

        // A null type throws here, and createDialog turns that into the error toast.
        if(!mobileTask.getType().equals("common")){
            if(mobileTask.getLon() != null && mobileTask.getLat() != null){
                message.append(mContext.getText(R.string.lon));
                message.append(": ");
                message.append(mobileTask.getLon());
                message.append("\n");
                message.append(mContext.getText(R.string.lat));
                message.append(": ");
                message.append(mobileTask.getLat());
                message.append("\n\n");
            }
            message.append(mContext.getText(R.string.deadline));
            message.append(": ");
            message.append(mobileTask.getDeadline());
            message.append("\n");
        }
        return message.toString();
    }

    /**
     * Moisture, property owner and the coordinates are written only when non-null. The other
     * fields are always written, whatever their value.
     */
    private String makeStorageMessageString(MobileStorage mobileStorage){
        StringBuilder message = new StringBuilder();

        message.append(mContext.getText(R.string.materialType));
        message.append(": ");
        message.append(mobileStorage.getMaterialType());
        message.append("\n\n");

        if(mobileStorage.getMoisture() != null){
            message.append(mContext.getText(R.string.moisture));
            message.append(": ");
            message.append(mobileStorage.getMoisture());
            message.append("\n\n");
        }

        message.append(mContext.getText(R.string.roadCondition));
        message.append(": ");
        message.append(mobileStorage.getRoadCondition());
        message.append("\n\n");

        if(mobileStorage.getPropertyOwner() != null){
            message.append(mContext.getText(R.string.propertyOwner));
            message.append(": ");
            message.append(mobileStorage.getPropertyOwner());
            message.append("\n\n");
        }

        message.append(mContext.getText(R.string.mwh));
        message.append(": ");
        message.append(mobileStorage.getMwh());
        message.append("\n\n");

        message.append(mContext.getText(R.string.status));
        message.append(": ");
        message.append(mobileStorage.getState());
        message.append("\n\n");

        // This header line has no value. The three remaining amounts follow, each indented by
        // three tabs, with unit labels taken from SystemOfMeasurements for this context.
        message.append(mContext.getText(R.string.storageRemaining));
        message.append(": ");
        message.append("\n\n");

        message.append("\t\t\t");
        message.append(SystemOfMeasurements.getVolumeLabel(mContext));
        message.append(": ");
        message.append(mobileStorage.getRemainingM3());
        message.append("\n\n");

        message.append("\t\t\t");
        message.append(SystemOfMeasurements.getLooseVolumeLabel(mContext));
        message.append(": ");
        message.append(mobileStorage.getRemainingLm3());
        message.append("\n\n");

        message.append("\t\t\t");
        message.append(SystemOfMeasurements.getWeightLabel(mContext));
        message.append(": ");
        message.append(mobileStorage.getRemainingKg());
        message.append("\n\n\n");

        if(mobileStorage.getLon() != null && mobileStorage.getLat() != null){
            message.append(mContext.getText(R.string.lon));
            message.append(": ");
            message.append(mobileStorage.getLon());
            message.append("\n");
            message.append(mContext.getText(R.string.lat));
            message.append(": ");
            message.append(mobileStorage.getLat());
            message.append("\n");
        }

        return message.toString();
    }
}
