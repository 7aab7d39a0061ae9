/*
 * Settings hub that shows the installed version, the active table mode with its saved items, and a
 * link to the system settings. The mode lives in the inherited tableEnabled flag and in
 * Preferences. Changing it needs the password dialog, then a confirm dialog whose buttons store
 * the choice, update the flag and call refreshTableList. The change button opens the community or
 * personal editor for the current mode and finishes this screen; those editors return by starting
 * a fresh instance. onStart refreshes the list and rewrites the table file.
 */
package a.i.taiwantable;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.table.TableBaseActivity;
import app.table.TableFileManager;

import app.settings.Preferences;

import java.util.Calendar;
import java.util.List;

public class RootSettingActivity extends TableBaseActivity
{
	private String personalLabel;
	private String communityLabel;

	LinearLayout systemSettingLayout;
	TextView versionNameView;
	TextView tableTypeView;
	Button tableTypeAppButton;
	Button tableChangeButton;
	private Preferences prefs;
	/**
	 * Start of the current tap window for the hidden mode switch; 0 means no window, so the next
	 * tap opens one.
	 */
	private long lastClickTime = 0;
	private int clickCount = 0;
	/**
	 * Label of the mode shown on the type button, also inserted into the confirm dialog's message.
	 */
	private String currentTableName = "";

	private String getVersionText()
	{
		PackageInfo packageInfo;
		// These defaults are shown only when the package lookup fails.
		int versionCode = 9;
		String versionName = "9.0";

		try
		{
			packageInfo = getPackageManager().getPackageInfo("a.i.taiwantable", 0);
			versionName = packageInfo.versionName;
			versionCode = packageInfo.versionCode;

			return ("versionCode: " + versionCode + "      versionName: " + versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return ("versionCode: " + versionCode + "      versionName: " + versionName);
		}

	}

	private void initLabels()
	{
		personalLabel = getString(R.string.text_version_personal);
		communityLabel = getString(R.string.text_version_community);
		prefs = getSettings();
	}



	private void initViews()
	{
		versionNameView = findViewById(R.id.versionName);
		versionNameView.setText(getVersionText());
		versionNameView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Six taps toggle the mode when all fall within 3000 ms of the first: tap 1 opens
				// the window with count 0, and taps 2 to 6 raise the count to 5. Later taps do not
				// move the window, so a tap after 3 s restarts counting.
				long now = Calendar.getInstance().getTimeInMillis();
				if (now - lastClickTime > 3000)
				{
					lastClickTime = now;
					clickCount = 0;
				}
				else
				{
					clickCount++;
					if (clickCount >= 5)
					{
						// switch mode
						prefs.setMmseMode(!spozEnabled);
						// Reads the stored value back so spozEnabled follows what Preferences
						// kept. Clearing lastClickTime makes the next tap start a new window.
						spozEnabled = prefs.isMmseMode();
						clickCount = 0;
						lastClickTime = 0;
						String message = getString(R.string.msg_in_MMSE_mode);
						if (!spozEnabled)
							message = getString(R.string.msg_out_MMSE_mode);
						Toast.makeText(RootSettingActivity.this,
									   message,
									   Toast.LENGTH_SHORT).show();
					}
				}

			}
		});
		tableTypeView = findViewById(R.id.tableType);
		tableTypeAppButton = findViewById(R.id.tableTypeApp);
		// The inherited tableEnabled flag picks the label: true shows the community label, false
		// the personal one.
		if (tableEnabled)
			currentTableName = communityLabel;
		else
			currentTableName = personalLabel;

		tableTypeAppButton.setText(currentTableName);
		tableChangeButton = findViewById(R.id.tableChange);
		tableChangeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent();
				// Opens the editor matching the current mode. Because this screen finishes, the
				// editor's return starts a new RootSettingActivity, which rebuilds the list in
				// onStart.
				if (tableEnabled)
					intent.setClass(RootSettingActivity.this,
									TableSettingActivity.class);
				else
					intent.setClass(RootSettingActivity.this,
									TablePersonalSettingActivity.class);
				startActivity(intent);
				finish();

			}
		});
		tableTypeAppButton = findViewById(R.id.tableTypeApp);

		tableTypeAppButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Changing the mode goes through the password check before the confirm dialog.
				showPasswordDialog();
			}

		});
		systemSettingLayout = findViewById(R.id.systemSettingLL);
		// Gives the layout a default button background while focused and a clear one otherwise, so
		// focus moved by keys is visible.
		systemSettingLayout.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					systemSettingLayout.setBackgroundResource(android.R.drawable.btn_default);
				}
				else
				{
					systemSettingLayout.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		});
		systemSettingLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
			}
		});
	}



	private void showPasswordDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.enter_admin_password));

		final EditText input = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
																	 LinearLayout.LayoutParams.MATCH_PARENT);
		// Plain text with the URI variation, so the typed characters are shown rather than masked.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		input.setLayoutParams(lp);
		input.setText("");
		alert.setView(input);

		alert.setIcon(R.drawable.custom_setting);
		alert.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener()
								{

			public void onClick(DialogInterface dialog,
								int whichButton)
			{
				String pass = input.getText().toString();

				// Only an exact match with the fixed string opens the confirm dialog. Anything
				// else, an empty field included, shows a toast.
				if (pass.contentEquals("YOUR_ADMIN_PASSWORD"))
					showConfirmDialog();
				else
				{
					Toast.makeText(getApplicationContext(),
								   "Wrong Password!",
								   Toast.LENGTH_SHORT).show();
				}
				dialog.cancel();
			} // end onClick

		});
		alert.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener()
								{
			// Canceled.
			public void onClick(DialogInterface dialog,
								int whichButton)
			{
				dialog.cancel();
			}
		});

		alert.show();

	}



	private void showConfirmDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(RootSettingActivity.this);
		builder.setTitle(getString(R.string.msg_title_change_value));
		// The placeholder is filled with currentTableName before either button changes it, so the
		// message names the mode in force when the dialog opened.
		builder.setMessage(getString(R.string.msg_check_value).replace("%$d1",
																	  currentTableName));
		builder.setPositiveButton(communityLabel,
								 new DialogInterface.OnClickListener()
								 {
			@Override
			public void onClick(DialogInterface dialog,
								int which)
			{
				// The stored type, the label and tableEnabled are all updated before
				// refreshTableList, which reads tableEnabled to pick which list to show.
				prefs.setCommunityType(true);
				currentTableName = communityLabel;
				tableTypeAppButton.setText(currentTableName);
				tableEnabled = true;
				refreshTableList();
				dialog.cancel();
			}
		});
		builder.setNegativeButton(personalLabel,
								 new DialogInterface.OnClickListener()
								 {

			@Override
			public void onClick(DialogInterface dialog,
								int which)
			{
				prefs.setCommunityType(false);
				currentTableName = personalLabel;
				tableTypeAppButton.setText(currentTableName);
				tableEnabled = false;
				refreshTableList();
				dialog.cancel();
			}
		});
		builder.show();
	}



	public void refreshTableList()
	{
		// Builds the text by prepending, so the saved order comes out reversed with a trailing
		// space: items A, B, C give "C B A ". A null or empty list leaves the text empty.
		String tableList = "";
		if (tableEnabled)
		{
			List<String> tableItems = prefs.getTableItems();

			if (tableItems != null)
				for (String tableItem : tableItems)
				{
					tableList = tableItem + " " + tableList;
				}

			tableTypeView.setText(tableList);
		}
		else
		{
			List<String> tableItems = prefs.getPersonalItems();

			if (tableItems != null)
				for (String tableItem : tableItems)
				{
					tableList = tableItem + " " + tableList;
				}
			tableTypeView.setText(tableList);
		}
		// Each refresh also rewrites the table file through a new TableFileManager.
		TableFileManager fileManager = new TableFileManager();
		fileManager.createTableFile(RootSettingActivity.this);
	}



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_root_setting);
		actionBar().setDisplayHomeAsUpEnabled(true);

		// initViews uses the labels and prefs set here, so this order is required.
		initLabels();
		initViews();
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			// Back goes to MainActivity rather than the previous screen, and returning true keeps
			// the key from the superclass.
			case KeyEvent.KEYCODE_BACK:
			{
				Intent mainIntent = new Intent().setClass(RootSettingActivity.this,
														 MainActivity.class);
				startActivity(mainIntent);
				finish();

				return (true);
			}

			default:
				return (super.onKeyDown(keyCode,
										event));
		}
	}



	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs each time the screen becomes visible again, for example after returning from the
		// system settings.
		refreshTableList();

	}



	@Override
	public boolean onNavigateBack()
	{
		Intent mainIntent = new Intent().setClass(RootSettingActivity.this,
												 MainActivity.class);
		startActivity(mainIntent);
		finish();

		return (true);
	}



}
