/*
 * Stand-in for the permission library's request builder (not served by any registry).
 * setCallback is the builder's last call, so it runs the check: onFinish() when every item's
 * permission is granted; else it asks the system for the missing ones and calls onDeny for each.
 * The answers come from the real permission state.
 */
package permission.ui.builder;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import me.weyye.hipermission.PermissionCallback;
import me.weyye.hipermission.PermissionItem;

public class PermissionBuilder {
    public final Context context;
    public String title;
    public String message;
    public int animationStyle;
    public List<PermissionItem> items = new ArrayList<>();

    public PermissionBuilder(Context context) {
        this.context = context;
    }

    public static PermissionBuilder create(Context context) {
        return new PermissionBuilder(context);
    }

    public PermissionBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public PermissionBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public PermissionBuilder setPermissionItems(List<PermissionItem> items) {
        this.items = items;
        return this;
    }

    public PermissionBuilder setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
        return this;
    }

    public void setCallback(PermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (PermissionItem item : items) {
            if (ContextCompat.checkSelfPermission(context, item.Permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(item.Permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onFinish();
            return;
        }
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), 1);
        }
        for (int i = 0; i < items.size(); i++) {
            if (missing.contains(items.get(i).Permission)) {
                callback.onDeny(items.get(i).Permission, i);
            }
        }
    }
}
