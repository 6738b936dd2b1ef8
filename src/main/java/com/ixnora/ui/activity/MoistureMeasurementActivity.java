/*
 * Reads a moisture measurement from a Bluetooth humimeter, or lets the user type one, and saves it
 * as a MoistureMeasurement. The scan menu item turns Bluetooth on if needed and lets the user pick
 * a device in DeviceListActivity. onActivityResult then connects a BluetoothChatService, which is
 * built with mHandler and reports back through it. The get-log button sends a request, and
 * mHandler collects the reply, answering each complete message, until LogParser reports the last
 * log; that log's averages then fill the fields. Save builds the measurement from the log, or from
 * the fields after the edit button, and either returns it to the caller or uploads it, falling
 * back to local storage.
 */
package com.ixnora.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixnora.common.AndroidUtils;
import com.ixnora.common.DateFormat;
import com.ixnora.common.LogicResponse;
import com.ixnora.common.TimeFormat;
import com.ixnora.connection.ConnectionUtils;
import com.ixnora.humimeter.BluetoothChatService;
import com.ixnora.humimeter.LogParser;
import com.ixnora.humimeter.MeasurementLog;
import com.ixnora.logic.MoistureMeasurementLogic;
import com.ixnora.model.MoistureMeasurement;
import com.ixnora.ui.R;
import com.ixnora.ui.view.BaseView;
import com.ixnora.ui.view.TopProgressView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.util.EncodingUtils;

public class MoistureMeasurementActivity extends BaseView
{
	private static final String TAG = MoistureMeasurementActivity.class.getSimpleName();
	private static final String CONFIRM = "&=";									// used by communication
	private static final String RESEND = "&#";									// used by communication
	private static final String GET_LOG_LAST = "&l";
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	public static final String DEVICE_NAME = "device_name";
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final String TOAST = "toast";

	private String mConnectedDeviceName = null;						// Name of the connected device
	private BluetoothAdapter mBluetoothAdapter = null;				// Local Bluetooth adapter
	private BluetoothChatService mChatService = null;				// Member object for the chat services
	private BluetoothDevice device;									// Remote device
	private EditText mMoisture;										// Place to show measured moisture value
	private EditText mTemperature;									// Place to show measured temperature value
	private EditText mDate;											// Place to show measurement date and time.
	private Button mGetDeviceLog;									// Get stored device log button
	private TopProgressView mProgressView;							// Progress view to show Bluetooth connection state
	private LogParser logParser;									// Parser for humimeter log format
	private String resultString = "";								// Received log from humimeter
	/**
	 * True once a reply's header has passed LogParser.checkHeader; until then each complete
	 * message is checked as a header, and afterwards as log data.
	 */
	private boolean isHeaderChecked = false;
	private boolean mEdited = false;								// indicate that measurement data is edited


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AndroidUtils.setSelectedLanguage(this);

		setContentView(R.layout.activity_moisture_measurement);
		setTitle(getString(R.string.getMoisture));
		initToolbar();
		initProgressView();
		setupActivityViews();

		logParser = new LogParser();

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();			// Get local Bluetooth adapter
		if (mBluetoothAdapter == null)										// If the adapter is null, then Bluetooth is not supported
		{
			// The activity stays open for manual entry, and onCreateOptionsMenu disables the scan
			// item so that a null adapter is not used.
			Toast.makeText(this, getString(R.string.bluetoothNotAvailable),
					Toast.LENGTH_LONG).show();
		}
	}

	private void initProgressView()
	{
		View rootView = findViewById(android.R.id.content);
		mProgressView = new TopProgressView(rootView);
		mProgressView.setTitle(getString(R.string.notConnectedToDevice));
	}

	private void setupActivityViews()
	{
		mMoisture = (EditText) findViewById(R.id.edt_measurement_moisture);
		mTemperature = (EditText) findViewById(R.id.edt_measurement_temperature);
		mDate = (EditText) findViewById(R.id.edt_measurement_date);

		mGetDeviceLog = (Button) findViewById(R.id.btn_get_device_log);
		mGetDeviceLog.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// mChatService exists only after the scan menu item or a device pick has created
				// it.
				sendMessageToDevice(GET_LOG_LAST);
			}
		});

		ImageView editImgBtn = (ImageView) findViewById(R.id.measurement_edit);
		editImgBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clearMeasurementFields();
				setMeasurementFieldsEnabled(true);
				// The current time is written in the form that getMeasurementFromFields later
				// splits at the space into a date part and a time part.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Calendar c = Calendar.getInstance();
				mDate.setText(dateFormat.format(c.getTime()));
				// This makes the next save read these fields instead of the parsed log; a finished
				// download sets it back to false.
				mEdited = true;
			}
		});
	}

	private void setMeasurementFieldsEnabled(boolean enabled)
	{
		mMoisture.setEnabled(enabled);
		mTemperature.setEnabled(enabled);
		mDate.setEnabled(enabled);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public synchronized void onResume()
	{
		super.onResume();
	}

	@Override
	public synchronized void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The service is created only after a scan or a device pick, so it may still be null here.
		if (mChatService != null)
			mChatService.stop();
	}

	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1)
				{
				case 3:		// connected
					mProgressView.setTitle(getString(R.string.connectedTo) + " " + mConnectedDeviceName);
					// Only a live connection reveals the get-log button, and old values are
					// cleared so they are not taken for the new device's reading.
					mGetDeviceLog.setVisibility(View.VISIBLE);
					clearMeasurementFields();
					break;
				case 2:		// connecting
					mProgressView.setTitle(getString(R.string.connecting));
					break;
				case 1:		// listening
				case 0:		// idle
					mProgressView.setTitle(getString(R.string.notConnected));
					break;
				}
				break;
			case MESSAGE_WRITE:
				byte[] writeBuf = (byte[]) msg.obj;

				break;
			case MESSAGE_READ:
				// Each chunk is decoded as ISO-8859-1 with msg.arg1 as its byte count and then
				// appended, since one device message can arrive over several reads.
				String result = EncodingUtils.getString((byte[]) msg.obj, 0, msg.arg1,
						"ISO-8859-1");
				resultString = resultString + result;

				// Nothing is answered until checkEOT sees a whole message in the buffer.
				if (checkEOT(resultString))
				{
					mProgressView.setTitle(getString(R.string.receivingData));
					if (!isHeaderChecked)
					{
						// The first complete message after a request is the header. A bad one is
						// answered with RESEND and marked as repeated, and a good one with
						// CONFIRM, after which messages are checked as log data.
						if (!logParser.checkHeader(resultString))
						{
							mChatService.write(RESEND.getBytes());
							logParser.setIsHeaderRepeated(true);
						}
						else
						{
							isHeaderChecked = true;
							mChatService.write(CONFIRM.getBytes());
						}
					}
					else
					{
						// Each log message is answered the same way: CONFIRM when checkLog accepts
						// it, RESEND otherwise.
						if (logParser.checkLog(resultString))
						{
							mChatService.write(CONFIRM.getBytes());
						}
						else
						{
							mChatService.write(RESEND.getBytes());
						}
					}
					// On the last log the state is reset for the next download, the fields show
					// the parsed averages and are locked, and mEdited is cleared so that save uses
					// the log.
					if (logParser.isLastLog())
					{
						isHeaderChecked = false;
						logParser.setIsHeaderRepeated(false);
						fillMeasurementFields(logParser.getMeasurementLog());
						setMeasurementFieldsEnabled(false);
						mProgressView.setTitle(getString(R.string.connectedTo) + " " + mConnectedDeviceName);
						mEdited = false;
					}
					// The buffer is emptied after every complete message, accepted or not, so a
					// resent message is parsed on its own.
					resultString = "";
				}
				break;
			case MESSAGE_DEVICE_NAME:
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(getApplicationContext(), getString(R.string.connectedTo) + " "
						+ mConnectedDeviceName, Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private void sendMessageToDevice(String outputMessage)
	{
		byte[] send = outputMessage.getBytes();
		mChatService.write(send);
		// Because of this reset, the first complete reply to any request is treated as a header.
		isHeaderChecked = false;
	}

	private void clearMeasurementFields()
	{
		mMoisture.setText("");
		mTemperature.setText("");
		mDate.setText("");
	}

	// A message is complete when the "&T" terminator is followed by more than four characters
	private boolean checkEOT(final String eos)
	{
		// Example: "&T123" gives 5 − 0 = 5, which is not complete, while "ab&T1234" gives 8 − 2 =
		// 6, which is; at least four characters must follow "&T".
		if (eos.contains("&T") && (eos.length() - eos.indexOf("&T") > 5))
			return true;
		else
			return false;
	}

	private void fillMeasurementFields(MeasurementLog measurementLog)
	{
		String moisture = measurementLog.getAverMoisture();
		String temperature = measurementLog.getAverTemperature();
		// Each average loses its final character before display, so a five-character value shows
		// its first four; each value must be at least one character long.
		mMoisture.setText(moisture.substring(0, moisture.length() - 1));
		mTemperature.setText(temperature.substring(0, temperature.length() - 1));
		mDate.setText(measurementLog.getEndDate());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_CONNECT_DEVICE:
			if (resultCode == RESULT_OK)
			{
				// DeviceListActivity returns the picked device's address as an extra. The chat
				// service is created once and then reused for later connections.
				String address = data.getExtras()
						.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				device = mBluetoothAdapter.getRemoteDevice(address);
				if (mChatService == null)
				{
					mChatService = new BluetoothChatService(this, mHandler);
				}
				mChatService.connect(device);
			}
			break;
		// Once Bluetooth is on, the flow goes on to device selection, just as the scan item does.
		case REQUEST_ENABLE_BT:
			if (resultCode == RESULT_OK)
			{
				Intent serverIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			}
			else
			{
				Toast.makeText(this, R.string.bluetoothNotEnabled, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.moisture_measurement_menu, menu);
		// Without Bluetooth support there is no meter to scan for.
		menu.findItem(R.id.scan).setEnabled(mBluetoothAdapter != null);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.moisture_save:
			onClickMenuSave();
			return true;
		case R.id.scan:
			// The device picker opens right away only if Bluetooth is already on; otherwise it
			// opens after the enable request returns RESULT_OK.
			if (!mBluetoothAdapter.isEnabled())
			{												// If BT is not on, request that it be enabled.
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}
			else
			{
				if (mChatService == null)
				{
					mChatService = new BluetoothChatService(this, mHandler);
				}
				Intent serverIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			}
			return true;
		}
		return false;
	}

	private void onClickMenuSave()
	{
		MoistureMeasurement measurement;
		// Manual entry takes priority; without it the values come from the last downloaded log.
		if (mEdited)
		{
			measurement = getMeasurementFromFields();
		}
		else
		{
			measurement = getMeasurementFromLog();
		}

		if (measurement == null)
		{
			Toast.makeText(this, R.string.nothingToSave, Toast.LENGTH_LONG).show();
			return;
		}

		// The caller must pass a "type" extra. With "new", the measurement goes back to the caller
		// in the result; any other value saves it against the caller's storageId.
		if (getIntent().getStringExtra("type").equals("new"))
		{
			Intent intent = new Intent();
			measurement.setRecordType("new");
			intent.putExtra("measurement", measurement);
			setResult(RESULT_OK, intent);
			finish();
		}
		else
		{
			// storageId is read as an int with a default of 0 and widened to long.
			measurement.setStorageId((long) getIntent().getIntExtra("storageId", 0));
			measurement.setRecordType("exist");
			// When online, the upload runs in the background. When offline, the measurement is
			// stored locally, and the screen closes only if the insert succeeds.
			if (ConnectionUtils.haveNetworkConnection(this))
			{
				new UploadMeasurement().execute(measurement);
			}
			else
			{
				MoistureMeasurementLogic moistureLogic = new MoistureMeasurementLogic();
				LogicResponse response = moistureLogic.insert(measurement);
				if (response.isSucceeded())
				{
					Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	}

	private MoistureMeasurement getMeasurementFromFields()
	{
		MoistureMeasurement measurement = new MoistureMeasurement();
		String dateTime = mDate.getText().toString().trim();
		// The date must contain a space: the date is the text before the first space, the time the
		// text after the last, joined as dateTtimeZ. Without one there is nothing to save.
		if (!dateTime.contains(" "))
		{
			return null;
		}
		String measurementDate = dateTime.substring(0, dateTime.indexOf(" "));
		String measurementTime = dateTime.substring(dateTime.lastIndexOf(" ") + 1, dateTime.length());
		// Moisture and temperature are stored exactly as typed, with no format check.
		measurement.setType("mobile manual");
		measurement.setMoisture(mMoisture.getText().toString());
		measurement.setTemperature(mTemperature.getText().toString());
		measurement.setMeasurementTime(measurementDate + "T" + measurementTime + "Z");
		measurement.setTimestamp(new DateFormat().getTimestamp());
		return measurement;
	}

	/**
	 * Builds the measurement from the downloaded log, or returns null so that save reports there
	 * is nothing to save.
	 */
	private MoistureMeasurement getMeasurementFromLog()
	{
		MoistureMeasurement measurement = new MoistureMeasurement();
		try
		{
			MeasurementLog measurementLog = logParser.getMeasurementLog();
			measurement.setType("humimeter");
			measurement.setMoisture(mMoisture.getText().toString());
			measurement.setTemperature(mTemperature.getText().toString());
			// Moisture and temperature are read from the fields that fillMeasurementFields filled;
			// the time comes from the log's end date and end time.
			measurement.setMeasurementTime(makeMeasurementTime(measurementLog.getEndDate(), measurementLog.getEndTime()));
			measurement.setTimestamp(new DateFormat().getTimestamp());
			return measurement;
		}
		catch (NullPointerException npe)
		{
			Log.d(TAG, "NPE because of empty log. Data from humimeter is not exist");
			return null;
		}
	}

	private String makeMeasurementTime(String date, String time)
	{
		// A date in yy.MM.dd form is rewritten as yyyy-MM-dd; the result is that date, "T", the
		// time unchanged, then "Z".
		date = TimeFormat.dateTimeConverter(date, "yy.MM.dd", "yyyy-MM-dd");
		return date + "T" + time + "Z";
	}

	/**
	 * Uploads one measurement off the main thread and closes the activity when the upload or the
	 * fallback insert succeeds.
	 */
	private class UploadMeasurement extends AsyncTask<MoistureMeasurement, Void, LogicResponse>
	{
		MoistureMeasurement mMeasurement = new MoistureMeasurement();

		@Override
		protected void onPreExecute()
		{
			mProgressView.setTitle(getString(R.string.uploadingMoistureMeasurement));
		}

		@Override
		protected LogicResponse doInBackground(MoistureMeasurement... params)
		{

			mMeasurement = params[0];
			MoistureMeasurementLogic moistureLogic = new MoistureMeasurementLogic();
			LogicResponse response = moistureLogic.upload(mMeasurement);
			// A failed upload falls back to a local insert, and the insert's result decides
			// whether the activity closes.
			if (!response.isSucceeded())
			{
				return moistureLogic.insert(params[0]);
			}
			return response;
		}

		@Override
		protected void onPostExecute(LogicResponse response)
		{
			// On failure the activity stays open with its current entries.
			if (response.isSucceeded())
			{
				finish();
			}
		}
	}
}
