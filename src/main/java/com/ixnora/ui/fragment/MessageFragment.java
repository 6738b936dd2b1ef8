/*
 * Lets the user type a text message, optionally attach a GPS fix, and send both from background
 * tasks. The add-location checkbox toggles the field mLocation. If no fix is held, GetLocationTask
 * fetches one when GPS is on; otherwise the user is asked to open GPS settings, and
 * onActivityResult handles the return from that screen. GetLocationTask writes mLocation,
 * SendMessageTask reads it, and removeLocation clears it. Sending starts only when a network
 * connection exists.
 */
package com.ixnora.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnora.common.AndroidUtils;
import com.ixnora.common.Utils;
import com.ixnora.connection.ConnectionUtils;
import com.ixnora.location.GpsConnection;
import com.ixnora.logic.MessageLogic;
import com.ixnora.ui.MessageHandler;
import com.ixnora.ui.R;
import com.ixnora.ui.dialog.MobileNetworkSettingsDialog;
import com.ixnora.ui.dialog.ProgressDialogFragment;
import com.ixnora.ui.view.CustomAlertBuilder;

public class MessageFragment extends BaseFragment
{
	private static final String TAG = "MessageFragment";

	private GpsConnection mConnection;

	private TextView mLatField = null;
	private TextView mLonField = null;
	private EditText mMessageField = null;
	private CheckBox mAddLocationCheckBox = null;
	/**
	 * Null means no location is attached; a non-null value goes with the next message sent.
	 */
	private Location mLocation;

	@Override
        public void onCreate(Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);
    }

	@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
                View view = inflater.inflate(R.layout.message_fragment, container, false);
				setTitle(getString(R.string.message));
                initToolbar(view, true);

				mConnection = new GpsConnection(this.getActivity());

                mLatField = (TextView) view.findViewById(R.id.message_lat);
                mLonField = (TextView) view.findViewById(R.id.message_lon);
                mMessageField = (EditText) view.findViewById(R.id.message_field);

				mAddLocationCheckBox = (CheckBox) view.findViewById(R.id.add_location_checkbox);
				// addLocation chooses its action from mLocation, not from the checkbox's checked
				// state, so the click both starts a fetch and clears a held fix.
				mAddLocationCheckBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						addLocation();
					}
				});

				// Starts with hidden, empty coordinate fields and an unchecked box; it must run
				// after the views above are found, because removeLocation dereferences them.
				removeLocation();

                // Without this call, the send menu item inflated in onCreateOptionsMenu would not
                // appear.
                setHasOptionsMenu(true);

                return view;
        }

	@Override
        public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
        {
                inflater.inflate(R.menu.message_menu, menu);
				super.onCreateOptionsMenu(menu, inflater);
        }

	@Override
        public boolean onOptionsItemSelected(final MenuItem item)
        {
                switch (item.getItemId()){
                        case R.id.menu_send_message:
                                sendMessage();
                                return true;
                        default:
                                return super.onOptionsItemSelected(item);
                }
        }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the GPS settings screen
		if (requestCode == GpsConnection.GPS_SETTINGS_ACTIVITY)
		{
			// The user may come back without enabling GPS, so the state is checked again and the
			// location reset if it is still off.
			if (mConnection.isGpsEnabled())
			{
				new GetLocationTask().execute((Void) null);
			}
			else
			{
				removeLocation();
			}
		}
	}

	public void sendMessage()
	{
		// With no connection, no task starts and only the settings dialog is shown.
		if (ConnectionUtils.haveNetworkConnection(getActivity()))
		{
			new SendMessageTask().execute((Void) null);
		}
		else
		{
			new MobileNetworkSettingsDialog(getActivity());
		}
	}

	@Override
        public void onDestroy()
        {
                super.onDestroy();
        }

	/**
	 * Called on every checkbox click; with a held fix it acts as "remove", and without one it
	 * tries to obtain a fix.
	 */
	private void addLocation()
	{
		if (mLocation == null)
		{
			if (mConnection.isGpsEnabled())
			{
				new GetLocationTask().execute((Void) null);
			}
			else
			{
				AndroidUtils.setSelectedLanguage(getActivity());
				CustomAlertBuilder builder = new CustomAlertBuilder(getActivity());
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						mConnection.startGpsSettingsActivityForResult(MessageFragment.this);
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						removeLocation();
					}
				});

				builder.setMessage(getText(R.string.enableGps) + "?");
				builder.setIcon(R.drawable.action_about);
				builder.setTitle(getText(R.string.info));
				// Not cancelable, so the user must pick one of the two buttons, each of which
				// settles the location state.
				builder.setCancelable(false);
				builder.create();
				AndroidUtils.checkDialogStyles(builder.show());
			}
		}
		else
		{
			removeLocation();
		}
	}

	/**
	 * Resets both the data and the UI together, so a cleared fix never leaves stale coordinates on
	 * screen or the box checked.
	 */
	private void removeLocation()
	{
		mLocation = null;
		mLatField.setText(null);
		mLatField.setVisibility(View.GONE);
		mLonField.setText(null);
		mLonField.setVisibility(View.GONE);
		mAddLocationCheckBox.setChecked(false);
	}

	/**
	 * Shows a blocking progress dialog, reads a fix off the UI thread, then shows it or reports
	 * failure.
	 */
	private class GetLocationTask extends AsyncTask<Void, Location, Location>
	{
		private ProgressDialogFragment dialog;

		@Override
		protected void onPreExecute()
		{
			dialog = ProgressDialogFragment.newInstance(null, getString(R.string.satellitesScanning));
			dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// AsyncTask skips onPostExecute after cancel, so the UI is reset here instead.
					cancel(true);
					removeLocation();
				}
			});
			dialog.setCancelable(false);
			dialog.show(getActivity().getSupportFragmentManager(), "locationDialog");
		}

		@Override
		protected Location doInBackground(Void... params)
		{
			// GPS is checked again on the worker thread; a null result leads to the failure toast
			// in onPostExecute.
			if (mConnection.isGpsEnabled())
			{
				return mConnection.getLocationByTime(30);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Location location)
		{
			if (dialog.getShowsDialog())
			{
				dialog.dismiss();
			}
			if (location != null)
			{
				mLocation  = location;
				mLatField.setVisibility(View.VISIBLE);
				mLonField.setVisibility(View.VISIBLE);
				// Concatenating with an empty string turns the double into its decimal text.
				String lat = location.getLatitude() + "";
				String lon = location.getLongitude() + "";
				mLatField.setText(lat);
				mLonField.setText(lon);
			}
			else
			{
				removeLocation();
				Toast.makeText(getActivity(), R.string.gpsConnectionFailed, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Validates the typed text, sends it with any held location in the background, then clears the
	 * form on success.
	 */
	private class SendMessageTask extends AsyncTask<Void, Boolean, Boolean>
	{
		private ProgressDialogFragment dialog;
		private String message = null;

		@Override
		protected void onPreExecute()
		{
			// The text is read here on the UI thread, because doInBackground must not touch views.
			message = mMessageField.getText().toString();
			if (Utils.isNullOrEmpty(message))
			{
				MessageHandler.showMessageDialog(getActivity(), R.string.messageCreationFailure, MessageHandler.WARNING);
				// Cancelling before the work starts means onPostExecute never runs, so the
				// unassigned dialog is never dereferenced.
				cancel(true);
			}
			else
			{
				dialog = ProgressDialogFragment.newInstance(null, getString(R.string.sendingMessage));
				dialog.setCancelable(false);
				dialog.show(getActivity().getSupportFragmentManager(), "sendingDialog");
			}
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// mLocation may be null, in which case the message is sent without a location.
			return (new MessageLogic().send(message, mLocation)).isSucceeded();
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if (dialog.getShowsDialog())
			{
				dialog.dismiss();
			}
			// Only a successful send clears the location and text; on failure both stay so the
			// user can retry.
			if (result)
			{
				removeLocation();
				mMessageField.setText(null);
				Toast.makeText(getActivity(), R.string.messageSentSuccess, Toast.LENGTH_SHORT).show();
			}
			else
			{
				MessageHandler.showMessageDialog(getActivity(), R.string.messageSentFailed, MessageHandler.ERROR, true);
			}
		}
	}
}
