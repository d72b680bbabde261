// Stand-in for an outside label helper (com.infahash), which is not served: it reads the label
// straight from the PackageManager.
package com.infahash;

import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * Labels of installed apps.
 */
public class InfaApplication {

    /**
     * The label of a resolved activity, as the PackageManager gives it.
     */
    public static CharSequence infaLoadLabel(ResolveInfo info, PackageManager pm) {
        return info.loadLabel(pm);
    }

    /**
     * The label of a package item, for example an ApplicationInfo.
     */
    public static CharSequence infaLoadLabel(PackageItemInfo info, PackageManager pm) {
        return info.loadLabel(pm);
    }
}
