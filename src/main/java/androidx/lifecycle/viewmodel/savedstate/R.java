package androidx.lifecycle.viewmodel.savedstate;

public final class R {

  private R() {}

  /** ID resources for view tree owners. */
  public static final class id {
    private id() {}

    public static int view_tree_saved_state_registry_owner = 0x7f0701bb;
    public static int view_tree_view_model_store_owner = 0x7f0701bc;
  }
}
