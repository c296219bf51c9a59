/*
 * Base type for the named entries of a Tree. It holds the item name, defines equality by name
 * alone, and requires each subtype to render itself as pretty or minified JSON. TreeValue and the
 * branch type used by Tree extend it and supply the Parcelable parts.
 */
package com.norvavo.android.common;

import android.os.Parcelable;

abstract class TreeItem implements Parcelable {

    // Fields.
    //----------------------------------------------------------------------------------------------

    /**
     * Item name.
     */
    protected String name = null;

    // Getters.
    //----------------------------------------------------------------------------------------------

    public String getName() { return name; }

    // Construction.
    //----------------------------------------------------------------------------------------------

    protected TreeItem() {}
    public TreeItem(String name) { this.name = name; }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof TreeItem)) { return false; }

        TreeItem other = (TreeItem)o;

        // Identical references, including two null names, match; otherwise String.equals decides,
        // so at this level only the name counts.
        return name == other.name || name.equals(other.name);
    }

    // Serialization.
    //----------------------------------------------------------------------------------------------

    public abstract String toJSON();
    public abstract String toMinifiedJSON();

}
