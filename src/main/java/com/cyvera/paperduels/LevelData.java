/*
 * Holds static per-variant level tables keyed by variant id in the first column, which
 * LevelPickerScene scans linearly to find the row for the chosen variant.
 */
package com.cyvera.paperduels;

public class LevelData {

  /**
   * Each row: variant id, name string, main image, description string and a 0/1 flag; the picker
   * reads only columns 0, 1 and 3.
   */
  public static final int[][] levelInfo = new int[][]{
          {1, R.string.level_info_1_name, R.drawable.level_1, R.string.level_info_1_descr, 0},
          {2, R.string.level_info_2_name, R.drawable.level_2, R.string.level_info_2_descr, 0},
          {3, R.string.level_info_3_name, R.drawable.level_3, R.string.level_info_3_descr, 0},
          {4, R.string.level_info_4_name, R.drawable.level_4, R.string.level_info_4_descr, 1},
          {5, R.string.level_info_5_name, R.drawable.level_5, R.string.level_info_5_descr, 1},
          {6, R.string.level_info_6_name, R.drawable.level_6, R.string.level_info_6_descr, 1},
          {7, R.string.level_info_7_name, R.drawable.level_7, R.string.level_info_7_descr, 0},
          {8, R.string.level_info_8_name, R.drawable.level_8, R.string.level_info_8_descr, 0}
  };

  /**
   * Each row is a variant id followed by one or more preview images, so a row's length minus 1 is
   * its image count, e.g. 9 for variant 4 and 1 for variant 1.
   */
  public static final int[][] levelIconIds = new int[][]{
          {1, R.drawable.preview_level_1},
          {2, R.drawable.preview_level2_1, R.drawable.preview_level2_2, R.drawable.preview_level2_3, R.drawable.preview_level2_4},
          {3, R.drawable.preview_level_3},
          {4, R.drawable.preview_level4_1, R.drawable.preview_level4_2, R.drawable.preview_level4_3, R.drawable.preview_level4_4, R.drawable.preview_level4_5, R.drawable.preview_level4_6, R.drawable.preview_level4_7, R.drawable.preview_level4_8, R.drawable.preview_level4_9},
          {5, R.drawable.preview_level_5},
          {6, R.drawable.preview_level6_1, R.drawable.preview_level6_2, R.drawable.preview_level6_3, R.drawable.preview_level6_4, R.drawable.preview_level6_5, R.drawable.preview_level6_6},
          {7, R.drawable.preview_level_7},
          {8, R.drawable.preview_level_8}
  };

}
