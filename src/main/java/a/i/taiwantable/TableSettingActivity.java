/*
 * Community-mode editor: up to four items can be ticked, each a button from a resource array
 * paired by position with ItemType.getTableTypes(), and a radio group chooses whether the system
 * table is used. selectedStates and selectedCount track ticks. Back, from the key, the up arrow or
 * navigation, saves selected and unselected lists, folding each SODA and SPOZ entry with the item
 * after it. It then returns to RootSettingActivity, or runs CheckVersionIntentService after a
 * check dialog. The service's result comes through versionCheckReceiver, registered in onResume
 * and removed in onPause.
 */
package a.i.taiwantable;

import a.i.taiwantable.services.CheckVersionIntentService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.table.TableBaseActivity;
import app.ui.dialog.AppUtils;

import app.settings.Preferences;

import model.CourseItem;
import model.ItemType;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class TableSettingActivity extends TableBaseActivity
{
	private RadioButton radio1;
	private RadioButton radio2;
	private LinearLayout itemContainer;
	private Preferences prefs;
	/**
	 * Reset to false by initViews. When true, Back skips the version check dialog.
	 */
	public static boolean versionChecked = false;

	private int[] selectedStates;
	private ArrayList<Button> itemButtons = new ArrayList<Button>();
	public ArrayList<ItemType> tableTypes;
	private Button systemTableButton;
	private int selectedCount = 0;
	/**
	 * Follows the radio group. It is sent to the service, and stored in prefs only after a
	 * successful check.
	 */
	private boolean useSystemTable = false;
	private boolean updateSkipped = false;
	private RadioGroup tableTypeGroup;

	private LocalBroadcastManager localBroadcast;

	private Intent checkIntent;

	private View.OnClickListener itemClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The id holds the button's position, set in initViews. A fifth tick is refused with
			// an alert; unticking always works.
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
						// In this class, useSystemTable reaches prefs only on this successful
						// path. The screen leaves only when no returned item reports an update.
						boolean needUpdate = false;
						for (CourseItem item : updatedItems)
						{
							if (item.hasUpdate())
							{
								needUpdate = true;
							}
						}
						prefs.setUseSystemTable(useSystemTable);
						prefs.saveUpdateDate(AppUtils.formatToday());
						if (!needUpdate)
							navigateToRootSetting();
					}
					else
					{
						// The first failure shows the Wi-Fi dialog, whose button saves the date
						// and leaves. Later failures leave at once.
						if (!updateSkipped)
							AppUtils.showWifiDialog(TableSettingActivity.this,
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
		// == needs fromCode to return the instance held in tableTypes.
		return tableItem == itemType;
	}



	private void initViews()
	{
		versionChecked = false;
		radio1 = findViewById(R.id.radio1);
		radio2 = findViewById(R.id.radio2);
		tableTypeGroup = findViewById(R.id.group1);
		// Registered before the saved value is applied below, so those setChecked calls also run
		// it and write the same value back.
		tableTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group,
										 int checkedId)
			{
				switch (checkedId)
				{
					case R.id.radio1:
						useSystemTable = true;
						break;
					case R.id.radio2:
						useSystemTable = false;
						break;
				}
			}
		});

		useSystemTable = prefs.isUseSystemTable();
		if (useSystemTable)
		{
			radio1.setChecked(true);
			radio2.setChecked(false);
		}
		else
		{
			radio1.setChecked(false);
			radio2.setChecked(true);
		}
		systemTableButton = findViewById(R.id.btnSystemTable);
		// A long press opens the display settings; returning false leaves the press unconsumed.
		systemTableButton.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
				startActivity(intent);
				return false;
			}
		});
		itemContainer = findViewById(R.id.llTableType);
		String[] tableItems = getResources().getStringArray(R.array.tableItem);
		selectedStates = new int[tableItems.length];

		int index = 0;
		int tableItemsIndex = 0;

		List<String> selectedTableItems = prefs.getTableItems();
		// A missing list leaves every button unticked.
		if (selectedTableItems == null)
			selectedTableItems = new ArrayList<String>();

		for (String tableItem : tableItems)
		{
			View view = getLayoutInflater().inflate(R.layout.item_table_setting,
													null);
			Button tableTypeButton = view.findViewById(R.id.tableItems);
			tableTypeButton.setText(tableItem);
			tableTypeButton.setOnClickListener(itemClickListener);
			// The click listener reads this id as the selectedStates index.
			tableTypeButton.setId(index);

			// Saved entries are matched in order against each button, advancing only on a match.
			// The saved list must therefore follow tableTypes order; out-of-order entries stay
			// unticked.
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

			itemContainer.addView(view);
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
		checkIntent = new Intent(this,
								 CheckVersionIntentService.class);
		// Carries the radio choice to the service.
		checkIntent.putExtra("SupportCamera",
							 useSystemTable);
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
		// Writes the table file, then replaces this screen with a new RootSettingActivity.
		getFileManager().createTableFile(TableSettingActivity.this);
		Intent rootIntent = new Intent().setClass(TableSettingActivity.this,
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

		tableTypes = ItemType.getTableTypes();

		prefs = getSettings();
		// Set before any AppUtils call this screen makes.
		AppUtils.activity = this;
		initViews();

	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				// Routed through onNavigateBack so the selection is saved first.
				return (onNavigateBack());
			}

			default:
				return (super.onKeyDown(keyCode,
										event));
		}
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// The up arrow takes the same saving path as Back and reports the item as handled.
		if (itemId == android.R.id.home)
		{
			onNavigateBack();
		}
		else
			return super.onOptionsItemSelected(item);

		return true;
	}



	@Override
	protected void onPause()
	{
		// A NullPointerException from either call below is swallowed, and super.onPause still
		// runs.
		if (versionCheckReceiver != null)
		{
			try
			{
				localBroadcast.unregisterReceiver(versionCheckReceiver);
				stopService(checkIntent);
			}
			catch (NullPointerException e)
			{

			}

		}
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

		// set after a SODA/SPOZ entry so that the item following it is skipped
		boolean skipPartner = false;

		// Each SODA or SPOZ entry is read together with the next item, so neither may be last in
		// tableTypes. For each pair: both unticked stores one unselected name, the partner's after
		// SODA but SPOZ itself after SPOZ. First only stores the first; both ticked stores both.
		// Partner only stores just the partner, because skipPartner stays false and the next pass
		// saves it as selected; the first's own name then lands in neither list.
		for (int index = 0; index < tableTypes.size(); index++)
		{
			if (tableTypes.get(index).toString().contentEquals("SODA"))
			{
				if (selectedStates[index] == 0 && selectedStates[index + 1] == 0) // both
																				  // not
																				  // checked
				{
					skipPartner = true;
					unselectedItems.add(tableTypes.get(index + 1).toString());
				}
				else if (selectedStates[index] == 1) // first checked
				{
					selectedItems.add(tableTypes.get(index).toString());
					if (selectedStates[index + 1] == 0)
						skipPartner = true;
				}
			}
			else if (tableTypes.get(index).toString().contentEquals("SPOZ"))
			{
				if (selectedStates[index] == 0 && selectedStates[index + 1] == 0) // both
																				  // not
																				  // checked
				{
					skipPartner = true;
					unselectedItems.add(tableTypes.get(index).toString());
				}
				else if (selectedStates[index] == 1) // first checked
				{
					selectedItems.add(tableTypes.get(index).toString());
					if (selectedStates[index + 1] == 0)
						skipPartner = true;
				}
			}
			else if (skipPartner)
			{
				// The partner is dropped here, having been handled with its pair.
				skipPartner = false;
			}
			else if (selectedStates[index] == 1)
				selectedItems.add(tableTypes.get(index).toString());
			else
				unselectedItems.add(tableTypes.get(index).toString());
		}

		// Both lists are saved in tableTypes order, as the matching in initViews expects.
		prefs.setUnselectedTable(unselectedItems);
		prefs.setSelectedTable(selectedItems);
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
