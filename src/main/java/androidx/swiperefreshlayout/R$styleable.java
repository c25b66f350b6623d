/*
 * Holds the SwipeRefreshLayout attribute array and the index of its only entry.
 */
package androidx.swiperefreshlayout;

public abstract class R$styleable {
  public static int SwipeRefreshLayout_swipeRefreshLayoutProgressSpinnerBackgroundColor = 0;
  
  public static int[] SwipeRefreshLayout = new int[] { 2130969844 };
}
