package androidx.lifecycle.viewmodel.ktx;

public final class R {
  private R() {}

  public static final class id {
    /**
     * Custom resource ID for use by the ViewTree API in `lifcycle-viewmodel-ktx`.
     *
     * <p>Internal use only. To work with ViewTree, use APIs defined by the standard library classes
     * `androidx.lifecycle.ViewTreeViewModelStoreOwner` and `androidx.lifecycle.setViewTreeViewModelStoreOwner`
     */
    public static final int view_tree_view_model_store_owner = 0x7f0801e4;

    private id() {}
  }
}
