package androidx.savedstate.ktx;

public final class R {
  private R() {}

  public static final class id {
    /**
     * Custom resource ID for use by the ViewTree API in `savedstate-ktx`.
     *
     * <p>Internal use only. To work with ViewTree, use APIs defined by the standard library classes
     * `androidx.savedstate.ViewTreeSavedStateRegistryOwner` and
     * `androidx.savedstate.setViewTreeSavedStateRegistryOwner`
     */
    public static final int view_tree_saved_state_registry_owner = 0x7f0801e3;

    private id() {}
  }
}
