/*
 * Leaf entry of a Tree that pairs a name with a value and renders it as a JSON member. Strings are
 * escaped and quoted, arrays and collections become JSON arrays with each element rendered
 * recursively, nested Trees use their own JSON output, and anything else uses toString(). The
 * minified flag picks between compact output and output with a space after the colon and newlines
 * inside arrays. Values go through a Parcel with writeValue and readValue, so they must be types a
 * Parcel supports.
 */
package com.norvavo.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

final class TreeValue extends TreeItem {

    // Fields.
    //----------------------------------------------------------------------------------------------

    /**
     * Value. This can be a string, double, float, long, etc or an ArrayList or Array containing
     * these elements or a {@link Tree}.
     */
    Object value;

    // Getters.
    //----------------------------------------------------------------------------------------------

    public Object getValue() { return value; }

    // Construction.
    //----------------------------------------------------------------------------------------------

    public TreeValue(Parcel src) {
        // The name stays null from the no-arg superclass constructor until readFromParcel sets it.
        value = null;
        readFromParcel(src);
    }

    public TreeValue(String name, Object value) {
        super(name);
        this.value = value;
    }

    // Serialization.
    //----------------------------------------------------------------------------------------------

    @Override
    public String toJSON() {
        // For example, name "n" with value 5 gives "n": 5, and the minified form gives "n":5.
        String s = "\"" + name + "\": ";
        return s + valueToJSON(value, false);
    }

    @Override
    public String toMinifiedJSON() {
        String s = "\"" + name + "\":";
        return s + valueToJSON(value, true);
    }

    private String valueToJSON(Object value, boolean minified) {
        String val;
        if (value == null) {
            val = "null";
        } else if (value instanceof String) {
            // Only backslash, double quote and newline are escaped; tabs and other control
            // characters pass through. Backslashes are handled first so the ones added for quotes
            // are not doubled, e.g. a"b becomes "a\"b".
            String escaped = value.toString()
                                  .replace("\\", "\\\\")
                                  .replace("\"", "\\\"")
                                  .replace("\n", "\\n");
            val = "\"" + escaped + "\"";
        } else if (value.getClass().isArray() || value instanceof Collection) {
            Collection<Object> col;
            // Primitive and object arrays are copied by reflection into a list, so both kinds
            // share the collection path below.
            if (value.getClass().isArray()) {
                col = new ArrayList<Object>();
                for (int j = 0; j < Array.getLength(value); ++j) { col.add(Array.get(value, j)); }
            } else {
                @SuppressWarnings("unchecked") Collection<Object> cast = (Collection<Object>) value;
                col = cast;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            if (!minified) { sb.append("\n"); }
            int i = 0;
            // The count runs against col.size() while it.next() supplies each element. [1,2] gives
            // "[\n1,\n2\n]" pretty and "[1,2]" minified.
            for (Iterator<?> it = col.iterator(); i < col.size(); ++i) {
                sb.append(valueToJSON(it.next(), minified));
                if (i + 1 < col.size()) { sb.append(","); }
                if (!minified) { sb.append("\n"); }
            }
            sb.append("]");
            val = sb.toString();
        } else if (value instanceof Tree) {
            Tree tree = (Tree) value;
            // A nested Tree keeps the same minified choice as its enclosing value.
            if (minified) {
                val = tree.toMinifiedJSON();
            } else {
                val = tree.toJSON();
            }
        } else {
            // Numbers, booleans and other objects use toString(), so a JSONArray or
            // JSONObject.NULL stored by Tree.fromJSONObject renders as its own JSON text. Only the
            // minified form trims surrounding whitespace.
            val = value.toString();
            if (minified) {
                val = val.trim();
            }
        }
        return val;
    }

    // Parcelable.
    //----------------------------------------------------------------------------------------------

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Name first, then value; readFromParcel reads them back in the same order.
        dest.writeString(name);
        dest.writeValue(value);
    }

    public void readFromParcel(Parcel src) {
        name = src.readString();
        value = src.readValue(TreeValue.class.getClassLoader());
    }

    public static final Parcelable.Creator<TreeValue> CREATOR
            = new Parcelable.Creator<TreeValue>() {
        public TreeValue createFromParcel(Parcel in) {
            return new TreeValue(in);
        }

        public TreeValue[] newArray(int size) {
            return new TreeValue[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o) || !(o instanceof TreeValue)) { return false; }

        TreeValue other = (TreeValue)o;

        // Equal when TreeItem.equals accepts the names and the values are the same reference or
        // equal by equals.
        return value == other.value || (value == null ? other.value.equals(value) : value.equals(other.value));
    }

}
