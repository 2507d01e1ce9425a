/*
 * Shows each saved favorite as a row with its label and current app icon, and turns a row tap into
 * either launching that app or deleting it, depending on MultiWinService.launchMode. The adapter's
 * list is the same list as MultiWinService.favorites, so a removal there changes what it shows,
 * and setAdapter is called again to redraw the rows. In launch mode the tap also starts hideAnim,
 * whose end listener in MultiWinService hides the window.
 */
package com.valrelin.multiwindow;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class FavoriteAppAdapter extends ArrayAdapter<FavoriteApp> {

    Context context;
    int layoutResId;
    List<FavoriteApp> favorites;
    PackageManager packageManager;

    public FavoriteAppAdapter(Context context, int layoutResId, List<FavoriteApp> favorites) {
        super(context, layoutResId, favorites);
        this.context = context;
        this.favorites = favorites;
        this.layoutResId = layoutResId;
        packageManager = this.context.getPackageManager();
    }

    /**
     * Looks the icon up live from the package manager; returns null if the package is no longer
     * installed, which leaves the row's image empty.
     */
    public Drawable getAppIcon(int i) {
        Drawable icon = null;

        try {
            icon = packageManager.getApplicationIcon(packageManager.getApplicationInfo(favorites.get(i).packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * Null when the package has no launchable activity or is gone; MultiWinService uses that null
     * to drop stale favorites when the window opens.
     */
    public Intent getLaunchIntent(int i) {
        return packageManager.getLaunchIntentForPackage(favorites.get(i).packageName);
    }

    public CharSequence getLabel(int i) {
        return favorites.get(i).label;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // A recycled row is reused as is, so the listener, texts, icon and close sign below are
        // all set again on every call.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutResId, null);
        }

        // Replaced on each bind so the captured position matches the item this recycled row now
        // shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // launch the app in launch mode, otherwise remove it from the favorites
                if (MultiWinService.launchMode) {
                    context.startActivity(getLaunchIntent(position));
                    MultiWinService.windowContainer.startAnimation(MultiWinService.hideAnim);
                } else {
                    MultiWinService.favorites.remove(position);
                    MultiWinService.favoriteList.setAdapter(MultiWinService.favoritesAdapter);
                }
            }
        });

        TextView label = view.findViewById(R.id.favrt_app_name);
        ImageView icon = view.findViewById(R.id.favrt_app_icon);
        icon.setFocusable(false);
        label.setFocusable(false);

        ImageView close = view.findViewById(R.id.close_sign);
        // The close sign marks rows as removable only in edit mode; MultiWinService re-sets the
        // adapter whenever the mode changes so rows redraw with the right state.
        if (MultiWinService.launchMode) {
            close.setVisibility(View.GONE);
        } else {
            close.setVisibility(View.VISIBLE);
        }


        label.setText(getLabel(position));
        icon.setImageDrawable(getAppIcon(position));

        return view;
    }
}
