/*
 * Main launcher screen: it builds the admin bar, the feature tiles and four configurable icon
 * slots, and shows the clock and network state. onCreate loads the settings and may start a
 * once-a-day version check before it wires the views, so config must be set first. onResume
 * registers two local broadcast receivers and starts the clock and banner services; onPause
 * unregisters those receivers and stops the services again. The settings button opens a password
 * dialog, and so does the more button when spozEnabled is set; pendingTarget records which one
 * opened it, and a correct entry routes to that screen.
 */
package a.i.taiwantable;

import a.i.taiwantable.services.BannerInfoIntentService;
import a.i.taiwantable.services.BannerMsgIntentService;
import a.i.taiwantable.services.CheckVersionIntentService;
import a.i.taiwantable.services.TimeIntentService;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.install.AppInstaller;
import app.table.ApkDownloadTask;
import app.table.ConfirmDialog;
import app.table.TableBaseActivity;
import app.table.TableFileManager;
import app.ui.dialog.AppUtils;
import app.ui.dialog.OnDialogConfirmListener;

import app.settings.Preferences;

import model.CourseItem;
import model.ItemType;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.schedulers.Schedulers;

import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;

import rx.RxPermissions;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

import com.gongwen.marqueen.SimpleMarqueeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 主畫面
 */
public class MainActivity extends TableBaseActivity {

    private LinearLayout homeLayout;            //主頁按鈕
    private LinearLayout adminWifiLayout;       //WiFi設定按鈕
    private LinearLayout adminUpdateLayout;     //雲端更新按鈕
    private ImageView networkStatusView;        //網路圖示
    private TextView updateBadgeView;           //更新數量圖示
    private TextView dateTimeView;              //顯示現在時間
    private ImageView fileOpenView;             //檔案查看按鈕
    private LinearLayout shopLayout;            //商城連結按鈕
    private LinearLayout aiExerciseLayout;      //AI健身教室按鈕
    private LinearLayout moreLayout;            //更多按鈕
    /**
     * The four icon slots are also collected, in order, into the parallel lists below, and
     * bindIcon reaches them through those lists.
     */
    private LinearLayout icon1Layout;            //圖示1
    private ImageView icon1Image;               //圖示1圖片
    private TextView icon1Text ;          //圖示1文字
    private LinearLayout icon2Layout;           //icon2區域
    private ImageView icon2Image;               //圖示2圖片
    private TextView icon2Text;           //圖示2文字
    private LinearLayout icon3Layout;           //icon3區域
    private ImageView icon3Image;               //圖示3圖片
    private TextView icon3Text;           //圖示3文字
    private LinearLayout icon4Layout;           //icon4區域
    private ImageView icon4Image;               //圖示4圖片
    private TextView icon4Text;           //圖示4文字
    private TextView versionText;               //版本號
    private LinearLayout adminSettingLayout;    //管理設定區塊
    private ImageView settingIcon;              //管理設定按鈕
    /**
     * Created in initViews and disposed in onDestroy, so it lives for the whole life of the
     * activity, not just while it is resumed.
     */
    private Disposable subscription;          //監看網路狀態用
    /**
     * This holds only the last service started. onResume overwrites it with the time service, so
     * onPause stops whichever of the two was started most recently, and the time service as well.
     */
    private Intent serviceIntent;               //最後啟動的Service
    /**
     * Obtained in onResume and read in onPause to unregister the receivers, so onPause depends on
     * an earlier onResume having set it.
     */
    private LocalBroadcastManager localBroadcastManager;  //廣播Helper
    /**
     * Assigned at the end of onCreate, after initViews has attached the update button listener;
     * the listener reads this field only when clicked, which happens after onCreate has finished.
     */
    private TableFileManager updater;                //更新資料庫Helper
    /**
     * Records which button opened the password dialog, so one dialog can route to two screens; it
     * goes back to None on a wrong password, on cancel, or when no target was set.
     */
    private enum MenuTarget { None, Setting, MoreItem }
    private MenuTarget pendingTarget = MenuTarget.None;
    /**
     * Assigned first in onCreate, because checkForUpdate and populateIcons read it during the same
     * call.
     */
    private Preferences config;                 //設定用Helper

    //顯示現在時間用Receiver
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        // Only the two actions added to the filter in onResume reach this receiver, and it handles
        // nothing else.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A switch on a String throws if the action is null, so every sender must set an
            // action.
            switch (action) {
                case "TimeIntentService":
                    // The time service sends its text already formatted, so it is shown as
                    // received.
                    String dateTimeString = intent.getStringExtra("dateTimeString");
                    dateTimeView.setText(dateTimeString);
                    break;
                case "CheckVersionIntentService":
                    boolean checkResult = intent.getBooleanExtra("CheckResult", false);
                    // A forced check shows a progress dialog, so it is closed before the result is
                    // looked at.
                    AppUtils.dismissProgress();
                    if (checkResult) {
                        // When CheckResult is true, the service must put a list under "update",
                        // because every item is read. Example: with three items, one reporting
                        // hasUpdate, isUpdate ends true and no date is saved.
                        ArrayList<CourseItem> data = (ArrayList<CourseItem>) intent.getSerializableExtra("update");
                        boolean isUpdate = false;
                        for(CourseItem c : data){
                            if(c.hasUpdate()){
                                isUpdate = true;
                            }
                        }
                        // Today's date is saved only when the check succeeded and no item has an
                        // update pending.
                        if(!isUpdate){
                            config.saveUpdateDate(AppUtils.formatToday());
                        }
                    } else {
                        AppUtils.dismissProgress();
                        // The listener does nothing, so the dialog only informs the user and
                        // closing it has no other effect.
                        AppUtils.showWifiDialog(MainActivity.this, new  DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,  int  which) {

                            }
                        });
                    }
                    break;
            }
        }
    };
    /**
     * 檢查權限用Helper
     */
    final RxPermissions permissionHelper = new RxPermissions(this);

    /**
     * 要求讀寫權限
     */
    private void requestStoragePermission() {
        // The request is asynchronous; handlePermissionResult receives the granted flag and takes
        // no action.
        permissionHelper.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(MainActivity::handlePermissionResult);
    }

    /**
     * 權限要求回應
     */
    private static void handlePermissionResult(Boolean granted) {

    }

    /**
     * 元件初始化
     */
    private void initViews() {
        // Reads versionName for the fixed package name; if the lookup fails, the stack trace is
        // printed and the label keeps its layout text.
        versionText = findViewById(R.id.textVer);
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo("a.i.taiwantable", 0);
            versionText.setText(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        fileOpenView = findViewById(R.id.fileOpen);
        fileOpenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the file viewer finishes this activity, so this screen is rebuilt from
                // onCreate when it is opened again.
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, FileDisplay.class);
                startActivity(intent);
                finish();
            }
        });
        networkStatusView = findViewById(R.id.networkStatus);
        // Connectivity is observed on an io thread and delivered on the main thread, because
        // updateNetworkIcon changes a view.
        subscription = ReactiveNetwork.observeNetworkConnectivity(getApplicationContext()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::updateNetworkIcon);
        updateBadgeView = findViewById(R.id.update_tv);
        // The badge starts from AppUtils.getItemCount; later changes come through onSelected.
        if (AppUtils.getItemCount() != 0) {
            updateBadgeView.setVisibility(View.VISIBLE);
            updateBadgeView.setText(String.valueOf(AppUtils.getItemCount()));
        } else {
            updateBadgeView.setVisibility(View.GONE);
        }
        adminUpdateLayout = findViewById(R.id.admin_update_ll);
        adminUpdateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The table file is reset, then a forced check runs, which shows progress and
                // skips the once-a-day date test.
                updater.resetTableFile(MainActivity.this);
                checkForUpdate(true);
            }
        });
        adminWifiLayout = findViewById(R.id.admin_wifi_ll);
        adminWifiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When spozEnabled is set, the Wi-Fi picker is blocked and only a toast is shown.
                if (spozEnabled) {
                    Toast.makeText(MainActivity.this, getString(R.string.msg_not_support), Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
                }
            }
        });

        dateTimeView = findViewById(R.id.date_time_tv);

        settingIcon = findViewById(R.id.setting_iv);
        adminSettingLayout = findViewById(R.id.admin_setting_ll);
        adminSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target is set before the dialog opens, so a correct password leads to the
                // settings screen.
                pendingTarget = MenuTarget.Setting;
                showPasswordDialog();
            }
        });
        // Focus changes swap the gear image, which marks the selected item during key or remote
        // navigation.
        adminSettingLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    settingIcon.setImageResource(R.drawable.setting_selected);
                } else {
                    settingIcon.setImageResource(R.drawable.setting);
                }
            }
        });

        homeLayout = findViewById(R.id.home_ll);
        homeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The home button opens the system display settings rather than another screen of
                // this app.
                Intent intent = new Intent(android.provider.Settings.ACTION_DISPLAY_SETTINGS);
                startActivity(intent);
            }
        });

        SimpleMarqueeView marqueeView = findViewById(R.id.marqueeView);
        shopLayout = findViewById(R.id.shop_ll);
        shopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When spozEnabled is set, only a toast appears; otherwise the shop page opens in
                // whatever app handles ACTION_VIEW.
                if (spozEnabled) {
                    Toast.makeText(MainActivity.this, getString(R.string.msg_not_support), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://health.vendor.example/me-soda-web/zh-TW/main.html"));
                    startActivity(intent);
                }
            }
        });
        shopLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    view.setBackgroundResource(R.drawable.ai_exercise01);
                } else {
                    view.setBackgroundResource(R.drawable.ai_exercise01);
                }
            }
        });
        // The shop tile takes initial focus, so key navigation starts there.
        shopLayout.requestFocus();
    }

    /**
     * 更新功能按鈕
     */
    private void initMenuItems() {
        aiExerciseLayout = findViewById(R.id.ai_exercise_ll);
        aiExerciseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When spozEnabled is set, a toast appears and nothing launches; the tableEnabled
                // branch needs a network, while the other branch launches the personal package
                // without checking one.
                if(spozEnabled) {
                    Toast.makeText(MainActivity.this, getString(R.string.msg_not_support), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (tableEnabled) {
                    // Without a network, a confirm dialog offers to open the Wi-Fi picker instead
                    // of starting an install that would fail.
                    if (AppUtils.isNetworkAvailable(MainActivity.this)) {
                        AppInstaller.launchOrInstall(MainActivity.this, getString(R.string.ai_exercise_package_name));
                    } else {
                        //提示網路不穩訊息元件
                        ConfirmDialog.showConfirm(MainActivity.this, getString(R.string.msg_title_error), getString(R.string.msg_network_unstable), getString(R.string.msg_btn_go_setting), getString(R.string.cancel), new OnDialogConfirmListener() {
                            @Override
                            public void onConfirm(DialogInterface dialog, boolean confirm) {
                                // The shared dialog is dismissed before either choice is handled;
                                // only confirm opens the Wi-Fi picker.
                                ConfirmDialog.dismissDialog();
                                if (confirm) {
                                    startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
                                }
                            }
                        });
                    }
                } else {
                    AppInstaller.launchOrInstall(MainActivity.this, getString(R.string.ai_exercise_personal_package_name));
                }
            }
        });
        aiExerciseLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    view.setBackgroundResource(R.drawable.ai_exercise02);
                } else {
                    view.setBackgroundResource(R.drawable.ai_exercise02);
                }
            }
        });
        moreLayout = findViewById(R.id.more_ll);
        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target is set on every click, but it matters only in the spozEnabled case,
                // where the password dialog routes on it.
                pendingTarget = MenuTarget.MoreItem;
                if (spozEnabled) {
                    showPasswordDialog();
                    return;
                }
                // Without spozEnabled, the more screen opens directly and this activity finishes.
                Intent intent = new Intent().setClass(MainActivity.this, MoreActivity.class);
                startActivity(intent);
                finish();
            }
        });
        moreLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    view.setBackgroundResource(R.drawable.ai_exercise06);
                } else {
                    view.setBackgroundResource(R.drawable.ai_exercise06);
                }
            }
        });

        icon1Image = findViewById(R.id.imgIcon1);
        icon1Text = findViewById(R.id.txtIcon1);
        icon1Layout = findViewById(R.id.Icon1_ll);
        // Slots are added in order, so list index 0 to 3 matches icon 1 to 4; all four must be
        // added before populateIcons runs, because bindIcon indexes the lists.
        addIconSlot(icon1Image, icon1Text, icon1Layout);

        icon2Image = findViewById(R.id.imgIcon2);
        icon2Text = findViewById(R.id.txtIcon2);
        icon2Layout = findViewById(R.id.Icon2_ll);
        addIconSlot(icon2Image, icon2Text, icon2Layout);

        icon3Image = findViewById(R.id.imgIcon3);
        icon3Text = findViewById(R.id.txtIcon3);
        icon3Layout = findViewById(R.id.Icon3_ll);
        addIconSlot(icon3Image, icon3Text, icon3Layout);

        icon4Image = findViewById(R.id.imgIcon4);
        icon4Text = findViewById(R.id.txtIcon4);
        icon4Layout = findViewById(R.id.Icon4_ll);
        addIconSlot(icon4Image, icon4Text, icon4Layout);

        // Runs after config was set in onCreate, since it reads the item lists from it.
        populateIcons();

    }
    /**
     * 依設定填入最多四個圖示，不足時以預設項目補上（不可點擊）
     */
    private void populateIcons() {
        List<String> icons;
        // The saved list depends on the mode: table items when tableEnabled is set, personal items
        // otherwise.
        if(tableEnabled) {
            icons = config.getTableItems();
        } else {
            icons = config.getPersonalItems();
        }
        int count = 0;

        // With nothing saved, every slot shows a default item for the current mode, drawn
        // inactive, so none of them gets a click listener.
        if (icons == null) {
            List<String> primaryItems;
            if(tableEnabled) {
                primaryItems = config.getDefaultItems();
            } else {
                primaryItems = config.getDefaultItemsAlt();
            }
            for (int i = 0; i < primaryItems.size(); i++) {
                bindIcon(ItemType.fromCode(primaryItems.get(i)), count, false);
                // count is incremented before the test, so at most four defaults are bound.
                // Example: with six defaults, indices 0 to 3 are filled and the method returns.
                if (++count == 4) {
                    return;
                }
            }
            // When fewer than four defaults exist, the remaining slots keep whatever the layout
            // gave them.
            return;
        }
        // Each saved entry takes the next slot and is active, so the saved list must hold at most
        // four entries, because only four slots exist.
        for (int i = 0; i < icons.size(); i++) {
            bindIcon(ItemType.fromCode(icons.get(i)), count, true);
            count++;
        }
        // Padding always uses getDefaultItems, whatever the mode. Example: with two saved items,
        // indices 0 and 1 are active, and defaults fill 2 and 3 as inactive.
        if (count < 4) {
            List<String> primaryItems = config.getDefaultItems();
            for (int i = 0; i < primaryItems.size(); i++) {
                bindIcon(ItemType.fromCode(primaryItems.get(i)), count, false);
                if (++count == 4) {
                    return;
                }
            }
        }
    }
    /**
     * These three lists run in parallel, and the same index in each refers to one slot.
     */
    private ArrayList<ImageView> iconImages = new ArrayList<>();
    private ArrayList<TextView> iconTexts = new ArrayList<>();
    private ArrayList<LinearLayout> iconLayouts = new ArrayList<>();
    /**
     * Appends one slot to each list, so calling order sets the slot index.
     */
    private void addIconSlot(ImageView imgView, TextView textView, LinearLayout layout) {
        iconImages.add(imgView);
        iconTexts.add(textView);
        iconLayouts.add(layout);
    }
    /**
     * 設定指定位置的圖示；active 時才可點擊開啟對應 App
     */
    private void bindIcon(ItemType type, int index, boolean active) {
        // Every case follows one pattern: inactive draws the _02 image and attaches no listener,
        // while active draws the normal image and a click listener that launches or installs an
        // app. The label is set in both cases. Types with no case return and leave the slot as it
        // was.
        switch (type) {
            case SPOZ:
                if(!active) {
                    iconImages.get(index).setImageResource(R.drawable.ai_exercise05_02);
                } else {
                    iconImages.get(index).setImageResource(R.drawable.ai_exercise05);
                    iconLayouts.get(index).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The package launched is chosen at click time from tableEnabled, not
                            // when the icon is bound.
                            if(tableEnabled) {
                                AppInstaller.launchOrInstall(MainActivity.this, getString(R.string.spoz_package_name));
                            } else {
                                AppInstaller.launchOrInstall(MainActivity.this, getString(R.string.me_spoz_package_name));
                            }
                        }
                    });
                }
                iconTexts.get(index).setText(R.string.spoz_community);
                break;
            case SPOZ_Multiplayer:
                if(!active) {
                    iconImages.get(index).setImageResource(R.drawable.ai_exercise05_02);
                } else {
                    iconImages.get(index).setImageResource(R.drawable.ai_exercise05);
                    iconLayouts.get(index).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppInstaller.launchOrInstall(MainActivity.this, getString(R.string.spoz_multiplayer_package_name));
                        }
                    });
                }
                iconTexts.get(index).setText(R.string.spoz_multiplayer);
                break;
            case SODA:
                if(!active) {
                    iconImages.get(index).setImageResource(R.drawable.ai_exercise04_02);
                } else {
                    iconImages.get(index).setImageResource(R.drawable.ai_exercise04);
                    iconLayouts.get(index).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppInstaller.launchOrInstall(MainActivity.this, getString(R.string.health_soda_package_name));
                        }
                    });
                }
                iconTexts.get(index).setText(R.string.Soda);
                break;
            case MeSODA:
                if(!active) {
                    iconImages.get(index).setImageResource(R.drawable.ai_exercise04_02);
                } else {
                    iconImages.get(index).setImageResource(R.drawable.ai_exercise04);
                    iconLayouts.get(index).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (tableEnabled) {
                                AppInstaller.launchOrInstall(MainActivity.this, getString(R.string.soda_package_name));
                            } else {
                                AppInstaller.launchOrInstall(MainActivity.this, getString(R.string.me_soda_package_name));
                            }
                        }
                    });
                }
                iconTexts.get(index).setText(R.string.MeSoda);
                break;
            case SODA_Community:
                if(!active) {
                    iconImages.get(index).setImageResource(R.drawable.ai_exercise04_02);
                } else {
                    iconImages.get(index).setImageResource(R.drawable.ai_exercise04);
                    iconLayouts.get(index).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppInstaller.launchOrInstall(MainActivity.this, getString(R.string.health_soda_community_package_name));
                        }
                    });
                }
                // This case shows the same label as SODA but launches a different package.
                iconTexts.get(index).setText(R.string.Soda);
                break;
            case TAKA:
                if(!active) {
                    iconImages.get(index).setImageResource(R.drawable.ai_exercise03_02);
                } else {
                    iconImages.get(index).setImageResource(R.drawable.ai_exercise03);
                    iconLayouts.get(index).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (tableEnabled) {
                                AppInstaller.launchOrInstall(MainActivity.this, getString(R.string.brainrich_package_name));
                            } else {
                                AppInstaller.launchOrInstall(MainActivity.this, getString(R.string.me_brainrich_package_name));
                            }
                        }
                    });
                }
                iconTexts.get(index).setText(R.string.brain_rich);
                break;
            case KADA:
                if(!active) {
                    iconImages.get(index).setImageResource(R.drawable.ai_exercise08_02);
                } else {
                    iconImages.get(index).setImageResource(R.drawable.ai_exercise08);
                    iconLayouts.get(index).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppInstaller.launchOrInstall(MainActivity.this, getString(R.string.kada_package_name));
                        }
                    });
                }
                iconTexts.get(index).setText(R.string.kada);
                break;
            case SMat:
                if(!active) {
                    iconImages.get(index).setImageResource(R.drawable.ai_exercise09_02);
                } else {
                    iconImages.get(index).setImageResource(R.drawable.ai_exercise09);
                    iconLayouts.get(index).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 檢查輔助套件是否安裝
                            if(isCompanionKitInstalled()) {
                                // Launches only when the helper package is present; otherwise
                                // isCompanionKitInstalled has already started its install and this
                                // click does nothing more.
                                AppInstaller.launchOrInstall(MainActivity.this, getString(R.string.smat_package_name));
                            }
                        }
                    });
                }
                iconTexts.get(index).setText(R.string.sMat);
                break;
            default:
                return;
        }
    }
    /**
     * 執行檢查更新用Service，Service需從AndroidManifest註冊才能使用
     */
    private void checkForUpdate(boolean force) {
        // When updates are disabled, no check runs and, when forced, no progress dialog is shown.
        if(config.isDisabled()){
            return;
        }
        boolean checkVersion = false;
        if(!force){ //非強制
            String dateString = AppUtils.formatToday();
            // A non-forced check runs only when today's formatted date differs from the stored
            // value. Example: if yesterday's string is stored, contentEquals is false and the
            // service starts; a second call on the same day does nothing.
            checkVersion = !dateString.contentEquals(config.getVersion());
        } else { //強制
            // Only forced checks show progress, and the updateReceiver closes it when the result
            // arrives.
            AppUtils.showProgress(getString(R.string.textCheckVer), false, true, MainActivity.this);
            checkVersion = true;
        }

        if (checkVersion) {
            //啟動Service
            serviceIntent = new Intent(MainActivity.this, CheckVersionIntentService.class);
            // IsSkip equals force and CanCancel is its inverse, so a check started by the user
            // cannot be cancelled, while the daily one can.
            serviceIntent.putExtra("SupportCamera", config.isUseSystemTable()); //根據設定檔傳入是否使用相機
            serviceIntent.putExtra("IsSkip", force);
            serviceIntent.putExtra("CanCancel", !force);
            serviceIntent.putExtra("IsSupportHideDownload", true);
            startService(serviceIntent);
        }
    }

    /**
     * 需要更新時下載APK用Receiver
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Registered in onResume only for the BrainRichIntentService action, so here apkName is
        // always "TAKA".
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The sender must include the "states" extra, because equals is called on it directly.
            final String state = intent.getStringExtra("states");
            String url;
            String apkName;

            // Any state other than needUpdate is ignored.
            if (state.equals("needUpdate")) {
                url = intent.getStringExtra("URL");
                switch (action) {
                    case "BrainRichIntentService":
                        apkName = "TAKA";
                        break;
                    default:
                        apkName = "";
                        break;
                }

                ApkDownloadTask task = new ApkDownloadTask();
                task.setApkName(apkName);

                // The URL and name are passed to execute, so the download runs as that async task.
                task.execute(url, apkName);
            }
        }
    };

    /**
     * 回调介面（更新數量圖示顯示）
     */
    @Override
    public void onSelected(int count) {

        if (count == 0) {
            updateBadgeView.setVisibility(View.GONE);
        } else {
            updateBadgeView.setVisibility(View.VISIBLE);
            updateBadgeView.setText(String.valueOf(count));
        }
    }

    private void updateNetworkIcon(Connectivity n) {
        // Compares the state's string form, so every state other than CONNECTED, including
        // connecting states, shows the no-Wi-Fi image.
        if (n.state().toString().equals("CONNECTED")) {
            networkStatusView.setImageResource(R.drawable.wifi);
        } else {
            networkStatusView.setImageResource(R.drawable.no_wifi);
        }
    }

    /**
     * 初始化畫面
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Storage permission is requested before the layout is set; the result arrives later and
        // changes nothing here.
        requestStoragePermission();

        setContentView(R.layout.activity_main);

        config = getSettings();
        // Publishes this activity and an updating flag through shared static fields of AppUtils;
        // onStop and onDestroy clear the flag.
        AppUtils.activity = this;
        AppUtils.isUpdating = true;

        // The daily check runs only when updates are enabled and AppUtils.currentIndex is zero or
        // below.
        if (!config.isDisabled() && AppUtils.currentIndex <= 0) {
            checkForUpdate(false);
        }
        // Views go before menu items, and populateIcons inside initMenuItems reads config, which
        // was assigned above.
        initViews();
        initMenuItems();

        updater = getFileManager();
        // Runs after the views are built, so the file manager is ready before any button click can
        // use it.
        updater.ensureTableFile(this);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Stops the connectivity stream, so no callback reaches the view after the activity is
        // destroyed.
        subscription.dispose();
        Log.d("20220622", "桌布銷毀");
        AppUtils.isUpdating = false;
    }


    /**
     * getPackageInfo throws when the package is missing; in that case the install flow starts and
     * false is returned, so the caller skips its own launch.
     */
    private boolean isCompanionKitInstalled() {
        try {
            this.getPackageManager().getPackageInfo("com.dalrito.ideabuskit", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            AppInstaller.launchOrInstall(MainActivity.this, "com.dalrito.ideabuskit");
            return false;
        }
    }

    /**
     * 鍵盤操作事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back returns false without calling super, so the base class's back handling is not
            // reached through this method.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 畫面暫停時動作
     */
    @Override
    protected void onPause() {
        // Undoes the two registrations made in onResume; the two methods must stay paired, because
        // onResume registers them again each time.
        localBroadcastManager.unregisterReceiver(updateReceiver);
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        // Stops the last service started, then the clock service by its own Intent, because the
        // field may point to the version check instead.
        stopService(serviceIntent);
        stopService(new Intent(this, TimeIntentService.class));
        super.onPause();
    }

    /**
     * 開啟畫面時動作
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The manager is fetched again on each resume, so the field is set before onPause uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("TimeIntentService");
        intentFilter.addAction("CheckVersionIntentService");
        localBroadcastManager.registerReceiver(updateReceiver, intentFilter);
        // The download receiver has its own filter, so it never receives clock or version
        // broadcasts.
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("BrainRichIntentService"));
        //回傳現在時間Services，Serivces需從AndroidManifest註冊才能使用
        serviceIntent = new Intent(this, TimeIntentService.class);
        startService(serviceIntent);
        // The banner services are started here, but onPause does not stop them.
        startService(new Intent(this, BannerInfoIntentService.class));
        startService(new Intent(this, BannerMsgIntentService.class));


    }

    /**
     * 輸入管理員密碼動作
     */
    private void showPasswordDialog() {
        String password;
        int inputType;
        // The expected password and keyboard type depend on spozEnabled: a numeric PIN field when
        // it is off, a text password field when it is on.
        if (!spozEnabled) {
            password = "<ADMIN_PIN>";
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        } else {
            password = "<ADMIN_PASSWORD>";
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
        alert.setTitle(getString(R.string.enter_admin_password)); //输入窗口
        final EditText input = new EditText(MainActivity.this);//input password
        // Selection tools are turned off on the field, so text cannot be pasted into it that way.
        AppUtils.disableSelectionMenu(input);


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        input.setInputType(inputType);
        input.setLayoutParams(params);
        input.setText("");
        alert.setView(input);
        alert.setIcon(R.drawable.custom_setting);
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Needs an exact match; on success the screen is chosen from pendingTarget and
                // this activity finishes, while with no target set it only resets.
                if (input.getText().toString().equals(password)) {
                    if(pendingTarget == MenuTarget.Setting) {
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, RootSettingActivity.class);
                        startActivity(intent);
                        finish();
                    } else if(pendingTarget == MenuTarget.MoreItem) {
                        Intent intent = new Intent().setClass(MainActivity.this, MoreActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        pendingTarget = MenuTarget.None;
                    }
                } else {
                    // A wrong entry clears the target, so the next dialog cannot reuse a stale
                    // destination.
                    pendingTarget = MenuTarget.None;
                    Toast.makeText(getApplicationContext(), "Wrong Password!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        alert.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        // Cancel also clears the target before closing the dialog.
                        pendingTarget = MenuTarget.None;
                        dialog.cancel();
                    }
                });
        alert.show();
    }

    /**
     * 畫面停止時動作
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Clears the updating flag set in onCreate, so it is already false while the screen is
        // stopped but not yet destroyed.
        AppUtils.isUpdating = false;
    }
}
