package com.drariren.iranhdm.Interfaces;

/**
 * Reports a tap on a category chip of ContentCategoryAdapter by its position.
 */
public interface selectCategory {
    void selectCategory(int position);
}
