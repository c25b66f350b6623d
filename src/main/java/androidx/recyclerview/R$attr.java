/*
 * Declares the style attribute resource id that RecyclerView uses.
 */
package androidx.recyclerview;

public abstract class R$attr {
  public static int recyclerViewStyle = 2130969686;
}
