/*
 * Fills the grid of launchable installed apps and adds a tapped app to MultiWinService.favorites
 * unless its package is already there. The duplicate check compares package names, and the new
 * entry stores the label as text. After an add, the favorites list is redrawn by re-setting its
 * adapter and then scrolled to the new last row. Labels and icons are read from the package
 * manager on every bind.
 */
package com.valrelin.multiwindow;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class InstalledAppAdapter extends ArrayAdapter<ApplicationInfo> {

    Context context;
    int layoutResId;
    List<ApplicationInfo> apps;
    PackageManager packageManager;

    public InstalledAppAdapter(Context context, int layoutResId, List<ApplicationInfo> apps) {
        super(context, layoutResId, apps);
        this.context = context;
        this.apps = apps;
        this.layoutResId = layoutResId;
        packageManager = this.context.getPackageManager();
    }

    /**
     * Package name of the row; it is the key that makes a favorite unique.
     */
    public String getPackageName(int i) {
        return apps.get(i).packageName;
    }

    public CharSequence getAppLabel(int i) {
        return packageManager.getApplicationLabel(apps.get(i));
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutResId, null);
        }

        // Set on each bind because rows are recycled, so the captured position must match the
        // current item.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String pkgName = getPackageName(position);

                boolean alreadyFavorite = false;
                // The loop does not stop at the first match, so each stored entry with this
                // package shows its own toast; no match leaves alreadyFavorite false and the app
                // is added.
                for (FavoriteApp f : MultiWinService.favorites) {
                    if (f.packageName.equals(pkgName)) {
                        alreadyFavorite = true;
                        try {

                            Toast.makeText(context, "App Already in your Favourite List", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
                if (!alreadyFavorite) {
                    try {

                        // The label is stored as a plain String so FavoriteApp can be serialized.
                        MultiWinService.favorites.add(new FavoriteApp(pkgName, getAppLabel(position).toString()));
                        MultiWinService.favoriteList.setAdapter(MultiWinService.favoritesAdapter);
                        // Called after setAdapter so the posted selection lands on the row just
                        // added.
                        MultiWinService.scrollToLatest();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });


        ApplicationInfo app = apps.get(position);
        // An exception while reading the label or icon is only logged; the row is still returned.
        if (app != null) {
            try {
                ImageView img_icon = view.findViewById(R.id.app_icon);
                TextView tvName = view.findViewById(R.id.app_name);
                tvName.setText(packageManager.getApplicationLabel(app));

                img_icon.setImageDrawable(packageManager.getApplicationIcon(app));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return view;
    }
}
