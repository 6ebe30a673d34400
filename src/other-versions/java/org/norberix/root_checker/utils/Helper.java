/*
 * Builds the device information list and opens a store link. getInfoItems gathers every public
 * String constant of Build by reflection, then adds the Build.VERSION values and the radio version
 * as name/value Items.
 */
package org.norberix.root_checker.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.norberix.root_checker.Item;

public class Helper {
    public static ArrayList<Item> getInfoItems() {
        ArrayList<Item> info = new ArrayList<>();
        loadInfoItemsNormal(info);
        return info;
    }

    public static void openPlayStoreLink(Context context) {
        // A missing store app or any other start failure is ignored.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=org.norberix.root_checker_pro")));
        } catch (Exception ignore) {
        }
    }

    @SuppressLint("NewApi")
    private static void loadInfoItemsNormal(ArrayList<Item> content) {
        // Order is whatever reflection returns. RADIO is skipped here and added last from
        // getRadioVersion(). The field.get argument is ignored because these fields are static.
        Field[] fields = Build.class.getFields();
        for (Field field : fields) {
            try {
                if (field.getType().equals(String.class)
                        && ! field.getName().equals("RADIO")) {
                    content.add(new Item(field.getName(), (String) field.get(String.class)));
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        content.add(new Item("CODENAME", Build.VERSION.CODENAME));
        content.add(new Item("INCREMENTAL", Build.VERSION.INCREMENTAL));
        content.add(new Item("RELEASE", Build.VERSION.RELEASE));
        content.add(new Item("SDK_INT", Build.VERSION.SDK_INT + ""));

        String radio_version = Build.getRadioVersion();
        content.add(new Item("RADIO", radio_version));
    }
}
