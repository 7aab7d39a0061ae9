/*
 * Lists the device's launcher apps, minus a fixed set of packages, as grid tiles. The constructor
 * queries the package manager once, turns each kept entry into an AppItem through AppInstaller,
 * and stores it in the static apps list. getCount and getView then read that list by position.
 * Each tile shows the decoded icon and name, highlights itself while focused, and on click hands
 * its package name to AppInstaller.launchOrDownload.
 */
package a.i.taiwantable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.install.AppInstaller;

import app.ui.dialog.AppUtils;

import model.AppItem;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class AppGridAdapter extends BaseAdapter {

    private Context context;
    /**
     * Tile height in pixels; it stays 150 unless the constructor scales it for a speed below 1.
     */
    public int itemHeight = 150;
    /**
     * Static, so every adapter instance shares one list, and each constructor clears it before
     * refilling it.
     */
    public static List<AppItem> apps = new ArrayList<AppItem>();

    public AppGridAdapter(Context context) {
        apps.clear();
        this.context = context;
        if (AppUtils.speed < 1) {
            // Dividing by a speed under 1 enlarges the tiles: a speed of 0.5 would give 150 / 0.5
            // = 300.
            itemHeight = (int) (150 / AppUtils.speed);
        }

        PackageManager manager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // The query returns one ResolveInfo per launcher activity, so a package with two launcher
        // activities yields two tiles.
        List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
        for (ResolveInfo info : list) {
            String packageName = info.activityInfo.applicationInfo.packageName;
            // Skips this app's own package and five other fixed packages.
            if (!packageName.equals("a.i.taiwantable")
                    && !packageName.equals("acr.browser.barebones")
                    && !packageName.equals("com.android.calculator2")
                    && !packageName.equals("com.baosheng.ktv")
                    && !packageName.equals("com.dianshijia.newlive")
                    && !packageName.equals("com.android.vending")
            ) {
                AppItem item = AppInstaller.createAppEntry(context, info);
                apps.add(item);
            }
        }
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        if (itemView == null) {
            // Inflated without a parent, so the grid layout params are set explicitly further
            // down.
            itemView = inflater.inflate(R.layout.grid_item, null);
        }

        final AppItem item = apps.get(position);
        ImageView iconView = itemView.findViewById(R.id.icon);
        iconView.setImageDrawable(AppInstaller.decodeDrawable(item.getIcon()));

        TextView nameView = itemView.findViewById(R.id.name);
        nameView.setText(item.getName());

        itemView.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));

        final View target = itemView;
        itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    target.setBackgroundResource(R.drawable.app_selected);
                } else {
                    target.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        });

        // Runs on every bind of position 0, so that tile takes focus again whenever it is redrawn.
        if (position == 0) {
            itemView.requestFocus();
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppInstaller.launchOrDownload(context, item.getPackageName());
            }
        });
        return itemView;
    }
}
