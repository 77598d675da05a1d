package androidx.lifecycle.runtime;

/**
 * Constant resource id, assigned once in the static block below.
 */
public abstract class R$id {
    public static final int view_tree_lifecycle_owner;

    static {
        view_tree_lifecycle_owner = 2131296760;
    }
}
