/*
 * Lets the user tick up to four personal items, each a button built from a resource array and
 * paired by position with ItemType.getPersonalTypes(). initItems marks buttons from the saved
 * personal list; after that, selectedStates and selectedCount track ticks. Back, from the key or
 * from navigation, saves selected and unselected lists. It then either returns to
 * RootSettingActivity or, after a check dialog, starts CheckVersionIntentService, whose result
 * comes through versionCheckReceiver. The receiver is registered in onResume and removed in
 * onPause. onPause also stops a running check, and onResume restarts it while checkIntent is still
 * set.
 */
package a.i.taiwantable;

import a.i.taiwantable.services.CheckVersionIntentService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import app.table.TableBaseActivity;
import app.ui.dialog.AppUtils;

import app.settings.Preferences;

import model.CourseItem;
import model.ItemType;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class TablePersonalSettingActivity extends TableBaseActivity
{
	private RadioButton radio1;
	private RadioButton radio2;

	private LinearLayout tableItemContainer;
	/**
	 * Reset to false by initItems. When true, Back skips the version check dialog.
	 */
	public static boolean versionChecked = false;

	private ArrayList<Button> itemButtons = new ArrayList<Button>();
	public ArrayList<ItemType> tableTypes;
	private Preferences prefs;
	/**
	 * One slot per button, indexed by the button's id: 1 ticked, 0 not.
	 */
	private int[] selectedStates;
	/**
	 * Set once the Wi-Fi dialog's button was used, so a later failed check leaves without asking
	 * again.
	 */
	private boolean updateSkipped = false;
	private int selectedCount = 0;

	private LocalBroadcastManager localBroadcast;

	/**
	 * Non-null from startVersionCheck until a result arrives. onPause and onResume use it to stop
	 * and restart the service.
	 */
	private Intent checkIntent;

	private View.OnClickListener itemClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The id was set to the button's position in initItems. With four ticked, tapping a
			// fifth only shows an alert; unticking always works.
			int index = v.getId();
			Button button = (Button) v;
			if (selectedStates[index] == 1)
			{
				selectedStates[index] = 0;
				setButtonChecked(false,
								 button);
				--selectedCount;
			}
			else
			{
				if (selectedCount == 4)
				{
					AppUtils.showAlert(getString(R.string.msg_table_select_item));
					return;
				}
				selectedStates[index] = 1;
				setButtonChecked(true,
								 button);
				++selectedCount;
			}
		}
	};

	private BroadcastReceiver versionCheckReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context,
							  Intent intent)
		{
			String action = intent.getAction();
			switch (action)
			{
				case "CheckVersionIntentService":
				{
					AppUtils.dismissProgress();
					// The check is over, so a later resume does not start it again.
					checkIntent = null;
					boolean result = intent.getBooleanExtra("CheckResult",
															false);

					if (result)
					{
						List<CourseItem> updatedItems = (ArrayList<CourseItem>) intent.getSerializableExtra("update");
						// The update date is saved whenever the check succeeds. The screen leaves
						// only when no returned item reports an update.
						boolean needUpdate = false;
						for (CourseItem item : updatedItems)
						{
							if (item.hasUpdate())
							{
								needUpdate = true;
							}
						}

						prefs.saveUpdateDate(AppUtils.formatToday());
						if (!needUpdate)
							navigateToRootSetting();
					}
					else
					{
						// A failed check asks about Wi-Fi the first time; its button saves the
						// date, sets updateSkipped and leaves. Later failures leave at once.
						if (!updateSkipped)
							AppUtils.showWifiDialog(TablePersonalSettingActivity.this,
													new DialogInterface.OnClickListener()
													{
								@Override
								public void onClick(DialogInterface dialog,
													int which)
								{
									prefs.saveUpdateDate(AppUtils.formatToday());
									updateSkipped = true;
									navigateToRootSetting();
								}

							});
						else
							navigateToRootSetting();
					}
				}
					break;

			}

		}
	};

	private void setButtonChecked(boolean checked,
								  Button button)
	{
		if (checked)
			button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icons_checked,
													  0,
													  0,
													  0);
		else
			button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icons_unchecked,
													  0,
													  0,
													  0);
	}



	private boolean matchesTableType(List<String> tableItems,
									 int tableItemsIndex,
									 ItemType itemType)
	{
		ItemType tableItem = ItemType.fromCode(tableItems.get(tableItemsIndex));
		// Compared with ==, so a match needs fromCode to return the very instance held in
		// tableTypes.
		return tableItem == itemType;
	}



	private void initItems()
	{
		versionChecked = false;
		radio1 = findViewById(R.id.radio1);
		// Personal mode offers only the second option, so the first is hidden and the second is
		// fixed as checked.
		radio1.setVisibility(View.GONE);
		radio2 = findViewById(R.id.radio2);
		radio2.setChecked(true);
		radio2.setEnabled(false);

		tableItemContainer = findViewById(R.id.llTableType);
		String[] tableItems = getResources().getStringArray(R.array.tablePersonalItem);
		selectedStates = new int[tableItems.length];

		int index = 0;
		int tableItemsIndex = 0;

		List<String> selectedTableItems = prefs.getPersonalItems();
		// No saved list counts as an empty one, so every button starts unticked.
		if (selectedTableItems == null)
			selectedTableItems = new ArrayList<String>();

		for (String tableItem : tableItems)
		{
			View view = getLayoutInflater().inflate(R.layout.item_table_setting,
													null);
			Button tableTypeButton = view.findViewById(R.id.tableItems);
			tableTypeButton.setText(tableItem);
			tableTypeButton.setOnClickListener(itemClickListener);
			// The click listener uses this id as the index into selectedStates.
			tableTypeButton.setId(index);

			// Two cursors run here: index covers every button, and tableItemsIndex covers the
			// saved list, moving only on a match. Each saved entry is compared only with the
			// current button, so saved items must follow tableTypes order. With types A, B, C, D,
			// saved [B, D] ticks B and D, but saved [D, B] ticks only D.
			if (selectedTableItems.size() - 1 >= tableItemsIndex)
			{
				if (matchesTableType(selectedTableItems,
									 tableItemsIndex,
									 tableTypes.get(index)))
				{
					tableItemsIndex++;
					setButtonChecked(true,
									 tableTypeButton);
					selectedStates[index] = 1;
					++selectedCount;
				}
				else
				{
					setButtonChecked(false,
									 tableTypeButton);
					selectedStates[index] = 0;
				}
			}
			else
			{
				setButtonChecked(false,
								 tableTypeButton);
				selectedStates[index] = 0;
			}

			tableItemContainer.addView(view);
			itemButtons.add(tableTypeButton);

			index++;
		}

	}



	private void startVersionCheck()
	{
		AppUtils.showProgress(getString(R.string.textCheckVer),
							  false,
							  false,
							  this);
		// Kept in a field so onPause can stop the service and onResume can start it again.
		checkIntent = new Intent(this,
								 CheckVersionIntentService.class);
		checkIntent.putExtra("SupportCamera",
							 false);
		checkIntent.putExtra("IsSkip",
							 true);
		checkIntent.putExtra("CanCancel",
							 true);
		checkIntent.putExtra("IsTableSetting",
							 true);
		startService(checkIntent);

	}



	@Override
	public void onRefresh()
	{
		navigateToRootSetting();
	}



	public void navigateToRootSetting()
	{
		// Writes the table file before replacing this screen with a new RootSettingActivity.
		getFileManager().createTableFile(TablePersonalSettingActivity.this);
		Intent rootIntent = new Intent().setClass(TablePersonalSettingActivity.this,
												 RootSettingActivity.class);
		startActivity(rootIntent);
		finish();
	}



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_table_setting);
		actionBar().setDisplayHomeAsUpEnabled(true);

		tableTypes = ItemType.getPersonalTypes();

		prefs = getSettings();
		// AppUtils keeps this activity in a static field; it is set before any AppUtils call this
		// screen makes.
		AppUtils.activity = this;
		initItems();

	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				// Back is routed through onNavigateBack so the selection is saved before leaving.
				return (onNavigateBack());
			}

			default:
				return (super.onKeyDown(keyCode,
										event));
		}
	}



	@Override
	protected void onPause()
	{
		try
		{
			// The catch covers localBroadcast still being null.
			localBroadcast.unregisterReceiver(versionCheckReceiver);
		}
		catch (NullPointerException e)
		{

		}

		if (checkIntent != null)
			stopService(checkIntent);
		super.onPause();
	}



	@Override
	protected void onResume()
	{
		super.onResume();
		localBroadcast = LocalBroadcastManager.getInstance(getApplicationContext());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("CheckVersionIntentService");
		localBroadcast.registerReceiver(versionCheckReceiver,
						 intentFilter);
		// onPause stopped a check that was still running; it runs again so its result arrives.
		if (checkIntent != null)
			startService(checkIntent);
	}



	@Override
	public boolean onNavigateBack()
	{

		ArrayList<String> selectedItems = new ArrayList<String>();
		ArrayList<String> unselectedItems = new ArrayList<String>();

		int index = 0;

		// Saves both lists in tableTypes order, the order initItems expects when matching saved
		// entries.
		for (; index < tableTypes.size(); index++)
		{
			if (selectedStates[index] == 1)
				selectedItems.add(tableTypes.get(index).toString());
			else
				unselectedItems.add(tableTypes.get(index).toString());
		}

		prefs.setUnselectedPersonal(unselectedItems);
		prefs.setSelectedPersonal(selectedItems);
		if (versionChecked)
		{
			navigateToRootSetting();
		}
		else
		{
			// Without a finished check, the dialog's answer either starts the check or leaves at
			// once.
			AppUtils.listener.showCheckDialog(new CheckCallback()
			{
				@Override
				public void onResult(boolean isOk)
				{
					if (isOk)
						startVersionCheck();
					else
						navigateToRootSetting();
				}
			});
		}
		return (true);
	}

}
