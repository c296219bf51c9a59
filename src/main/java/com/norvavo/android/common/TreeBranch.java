/*
 * A named node of a tree whose children are kept in insertion order. It writes itself as a JSON
 * object keyed by its name, in a spaced or a minified form, by joining each child's own JSON
 * output. It goes through a Parcel as its name followed by its child list, and it is read back in
 * that same order. Two branches are equal when the TreeItem comparison passes and they hold the
 * same number of children, each found in the other.
 */
package com.norvavo.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

final class TreeBranch extends TreeItem {

    // Fields.
    //----------------------------------------------------------------------------------------------

    /**
     * Child items, in insertion order.
     */
    private final List<TreeItem> items = new ArrayList<TreeItem>();

    // Getters.
    //----------------------------------------------------------------------------------------------

    public List<TreeItem> getItems() { return items; }

    // Construction.
    //----------------------------------------------------------------------------------------------

    public TreeBranch(Parcel src) {
        // Reads in the order writeToParcel writes: the name first, then the child list. The class
        // loader is what readList uses to rebuild each child item.
        name = src.readString();
        src.readList(items, TreeBranch.class.getClassLoader());
    }

    public TreeBranch(String name) { super(name); }

    // Serialization.
    //----------------------------------------------------------------------------------------------

    @Override
    public String toJSON() {
        // Children are joined by ",\n" with nothing after the last one. Children A and B in a
        // branch named b give "b": {A,\nB}, and an empty branch gives "b": {}.
        StringBuilder sb = new StringBuilder("\"" + name + "\": {");
        for (int i = 0; i < items.size(); ++i) {
            sb.append(items.get(i).toJSON());
            if (i + 1 < items.size()) { sb.append(",\n"); }
        }
        return sb.append("}").toString();
    }

    @Override
    public String toMinifiedJSON() {
        // The same shape with no spaces or newlines: children A and B give "b":{A,B}.
        StringBuilder sb = new StringBuilder("\"" + name + "\":{");
        for (int i = 0; i < items.size(); ++i) {
            sb.append(items.get(i).toMinifiedJSON());
            if (i + 1 < items.size()) { sb.append(","); }
        }
        return sb.append("}").toString();
    }

    // Parcelable.
    //----------------------------------------------------------------------------------------------

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // Must mirror the Parcel constructor, which reads the name and then this list.
        dest.writeList(items);
    }

    public static final Parcelable.Creator<TreeBranch> CREATOR
            = new Parcelable.Creator<TreeBranch>() {
        public TreeBranch createFromParcel(Parcel in) {
            return new TreeBranch(in);
        }

        public TreeBranch[] newArray(int size) {
            return new TreeBranch[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // The TreeItem comparison runs first, and any object that is not a TreeBranch is unequal.
        if (!super.equals(o) || !(o instanceof TreeBranch)) { return false; }

        List<TreeItem> other = ((TreeBranch)o).items;

        // Order does not count here: children [a, b] equal [b, a], because only the two sizes and
        // the membership of each of the other's children are compared.
        return items.size() == other.size() && items.containsAll(other);
    }

}
