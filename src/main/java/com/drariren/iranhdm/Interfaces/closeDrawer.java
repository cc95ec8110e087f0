package com.drariren.iranhdm.Interfaces;

/**
 * Implemented by the activity that hosts NavigationFragment, so a menu choice can close the drawer.
 */
public interface closeDrawer {
    void closeDrawer();
}
