/*
 * Lets a fragment lock or unlock the host activity's navigation drawer.
 */
package com.bravolin.rcontrol.ui;

public interface DrawerLocker {
    void setDrawerLocked(boolean shouldLock);
}
