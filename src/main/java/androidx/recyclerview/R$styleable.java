/*
 * Maps RecyclerView attribute names to their positions in the RecyclerView attribute array. Each
 * index constant selects one entry of that array.
 */
package androidx.recyclerview;

public abstract class R$styleable {
  public static int RecyclerView_android_clipToPadding = 1;
  
  public static int RecyclerView_android_descendantFocusability = 2;
  
  public static int RecyclerView_android_orientation = 0;
  
  public static int RecyclerView_fastScrollEnabled = 3;
  
  public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
  
  public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
  
  public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
  
  public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
  
  public static int RecyclerView_layoutManager = 8;
  
  public static int RecyclerView_reverseLayout = 9;
  
  public static int RecyclerView_spanCount = 10;
  
  public static int RecyclerView_stackFromEnd = 11;
  
  /**
   * Entry order must match the index constants above. For example,
   * RecyclerView_android_orientation = 0 selects the first entry and RecyclerView_layoutManager =
   * 8 the ninth.
   */
  public static int[] RecyclerView = new int[] { 16842948, 16842987, 16842993, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969344, 2130969694, 2130969780, 2130969801 };
}
