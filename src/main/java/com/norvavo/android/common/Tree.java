/*
 * Stores a JSON-like dictionary as an ordered list of named items, each either a TreeValue leaf or
 * a TreeBranch holding more items, addressed by "/"-separated paths. fromJSONObject builds the
 * tree recursively from a JSONObject. setValue, attachTree and replaceTree create missing branches
 * through ensurePath, while getValue only walks existing branches. Output goes through each item's
 * own toJSON for pretty or minified JSON, through toFlat as a map from path to value, or through a
 * Parcel as the list of root items.
 */
package com.norvavo.android.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of a tree for JSON-like dictionaries.
 */
public class Tree implements Parcelable {

    // Constants.
    //----------------------------------------------------------------------------------------------

    private static final String TAG = Tree.class.getName();

    /**
     * Every path is split on this separator, so a name containing "/" cannot be addressed as a
     * single item.
     */
    public static final String PATH_SEPARATOR = "/";

    // Fields.
    //----------------------------------------------------------------------------------------------

    /**
     * List of root items.
     */
    private final List<TreeItem> items = new ArrayList<TreeItem>();

    // Getters.
    //----------------------------------------------------------------------------------------------

    public List<TreeItem> getItems() { return items; }

    // Construction.
    //----------------------------------------------------------------------------------------------

    public Tree() {}
    public Tree(Parcel src) { readFromParcel(src); }

    public static Tree fromJSONObject(JSONObject json) {
        Tree res = null;
        if (json == null) {
            return null;
        }
        res = new Tree();
        try {
            JSONArray names = json.names();
            if (names != null) {
                for (int i = 0; i < names.length(); ++i) {
                    String name = names.getString(i);
                    Object obj = json.get(name);
                    // Nested objects become branches through attachTree. Everything else,
                    // including JSONArray and JSONObject.NULL, is stored as-is; a key containing
                    // "/" is split by setValue into nested branches, e.g. "a/b": 1 becomes branch
                    // a holding value b.
                    if (obj instanceof JSONObject) {
                        res.attachTree(name, Tree.fromJSONObject((JSONObject) obj));
                    } else {
                        res.setValue(name, obj);
                    }
                }
            }
        } catch (JSONException e) {
            // Any JSONException discards the partly built tree and returns null.
            res = null;
            return res;
        }
        return res;
    }

    public static Tree fromJSON(String json) {
        Tree tree = null;
        try {
            // Unparseable text returns null, just as a failure inside fromJSONObject does.
            tree = Tree.fromJSONObject(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
        return tree;
    }

    // Public methods.
    //----------------------------------------------------------------------------------------------

    private TreeItem findItem(List<TreeItem> items, String name) {
        // Returns the first item whose name matches. Later items with the same name, which
        // attachTree can append, are never found.
        if (items == null) { throw new IllegalArgumentException(); }
        for (TreeItem item: items) {
            if (item.getName().equals(name)) { return item; }
        }
        return null;
    }

    private TreeBranch ensurePath(String path) {
        // String.split drops trailing empty strings, so "a/b/" ensures the same branches as "a/b".
        // "/" splits to no segments at all, and "" splits to a single segment named "".
        return ensurePath(path.split(PATH_SEPARATOR));
    }

    private TreeBranch ensurePath(String[] path) {
        // Walks one segment at a time, reusing an existing branch or appending a new one. A
        // TreeValue with the same name is not replaced, so a new branch is added beside it.
        // Returns the deepest branch, or null for an empty array; e.g. "a/b" on an empty tree
        // creates a holding b and returns b.
        List<TreeItem> currItems = getItems();
        TreeBranch tb = null;
        for (int i = 0; i < path.length && currItems != null; ++i, currItems = tb.getItems()) {
            TreeItem ti = findItem(currItems, path[i]);
            if (!(ti instanceof TreeBranch)) {
                ti = new TreeBranch(path[i]);
                currItems.add(ti);
            }
            tb = (TreeBranch) ti;
        }
        return tb;
    }

    public Object getValue(String path) {
        // An empty path returns null, and so does a path of only separators such as "/", which
        // splits to an empty array.
        if (path.length() == 0) { return null; }
        String[] pathArray = path.split(PATH_SEPARATOR);
        if (pathArray.length == 0) { return null; }
        List<TreeItem> currItems = getItems();
        // Descends through all but the last segment. A missing segment, or one that is not a
        // branch, sets currItems to null and stops the walk; an empty list also stops it, and the
        // final lookup then finds nothing.
        for (int i = 0; (i + 1 < pathArray.length)
                && (currItems != null) && !currItems.isEmpty();
                ++i) {
            TreeItem ti = findItem(currItems, pathArray[i]);
            currItems = null;
            if (ti != null && ti instanceof TreeBranch) {
                currItems = ((TreeBranch)ti).getItems();
            }
        }
        if (currItems == null) { return null; }
        // The last segment must name a TreeValue. With {a:{b:1}}, getValue("a/b") returns 1, while
        // getValue("a") returns null because a is a branch.
        TreeItem ti = findItem(currItems, pathArray[pathArray.length-1]);
        if (ti instanceof TreeValue) { return ((TreeValue)ti).getValue(); }
        return null;
    }

    public void setValue(String path, Object value) {
        if (path.length() == 0) {
            throw new IllegalArgumentException("Empty path.");
        }
        // Every segment but the last is ensured as a branch, so setting "a/b/c" on an empty tree
        // creates branches a and b and a value c.
        String[] pathArray = path.split(PATH_SEPARATOR);
        if (pathArray.length == 0) {
            throw new IllegalArgumentException("Invalid path.");

        }
        List<TreeItem> currItems;
        if (pathArray.length > 1) {
            String[] branchesArray = new String[pathArray.length - 1];
            System.arraycopy(pathArray, 0, branchesArray, 0, branchesArray.length);
            TreeBranch tb = ensurePath(branchesArray);
            currItems = tb.getItems();
        } else {
            currItems = getItems();
        }
        if (currItems != null) {
            String name = pathArray[pathArray.length - 1];
            TreeItem ti = null;
            try {
                ti = findItem(currItems, name);
            } catch (Exception e) {}
            // An existing value is overwritten in place and keeps its position; a branch under
            // that name is reported as an error instead of being replaced.
            if (ti != null) {
                if (!(ti instanceof TreeValue)) {
                    throw new IllegalArgumentException("Path leads to branch instead of value.");
                }
                ((TreeValue)ti).value = value;
            } else {
                // New names are appended, so item order follows insertion order, and the JSON
                // output uses that order.
                currItems.add(new TreeValue(name, value));
            }
        }
    }

    public void attachTree(String path, Tree tree) {
        TreeBranch tb = ensurePath(path);
        // When the path splits to no segments, e.g. "/", ensurePath returns null and the items go
        // to the root.
        List<TreeItem> items = (tb == null) ? getItems() : tb.getItems();
        // The source tree's TreeItem objects are added by reference, so later setValue calls on a
        // shared leaf show in both trees. Items with names already present are appended as extra
        // entries.
        items.addAll(tree.getItems());
    }

    public void replaceTree(String path, Tree tree) {
        TreeBranch tb = ensurePath(path);
        List<TreeItem> items = (tb == null) ? getItems() : tb.getItems();
        // The target's existing items are cleared first, so only the given tree's items remain
        // there; for path "/" this replaces the whole root.
        items.clear();
        items.addAll(tree.getItems());
    }

    public Map<String, Object> toFlat() {
        // Depth-first walk over an explicit stack: each leaf is stored under its full path, so
        // {a:{b:1},c:2} gives {"a/b":1,"c":2}. Empty branches contribute nothing, and a TreeValue
        // that holds a Tree stays one value.
        Map<String, Object> res = new HashMap<>();
        Stack<Pair<String, TreeItem>> s = new Stack<>();
        for (TreeItem ti: items) { s.push(Pair.create(ti.getName(), ti)); }
        while (!s.empty()) {
            Pair<String, TreeItem> p = s.pop();
            if (p.second instanceof TreeValue) {
                res.put(p.first, ((TreeValue)p.second).getValue());
                continue;
            }
            for (TreeItem ti: ((TreeBranch)p.second).getItems()) {
                s.push(Pair.create(p.first + PATH_SEPARATOR + ti.getName(), ti));
            }
        }
        return res;
    }

    /**
     * Build pretty JSON with use of new lines.
     *
     * @return JSON body
     */
    public String toJSON() {
        // Items are separated by commas, with a newline after each, so values a=1 and b=2 give
        // {"a": 1,\n"b": 2\n}.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (int i = 0; i < items.size(); ++i) {
            TreeItem ti = items.get(i);
            sb.append(ti.toJSON());
            if (i + 1 < items.size()) { sb.append(","); }
            sb.append("\n");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Build flat JSON without any new lines or tabs in it.
     *
     * @return JSON body
     */
    public String toMinifiedJSON() {
        // The same values give {"a":1,"b":2}.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (int i = 0; i < items.size(); ++i) {
            TreeItem ti = items.get(i);
            sb.append(ti.toMinifiedJSON());
            if (i + 1 < items.size()) { sb.append(","); }
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public String toString() {
        return toJSON();
    }

    // Parcelable.
    //----------------------------------------------------------------------------------------------

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each item is written as a Parcelable. readFromParcel passes this class's loader so the
        // item classes can be resolved when they are read back.
        dest.writeList(items);
    }

    public void readFromParcel(Parcel src) {
        // Appends to the existing list, which is empty when called from the Parcel constructor.
        src.readList(items, Tree.class.getClassLoader());
    }

    public static final Parcelable.Creator<Tree> CREATOR
            = new Parcelable.Creator<Tree>() {
        public Tree createFromParcel(Parcel in) {
            return new Tree(in);
        }

        public Tree[] newArray(int size) {
            return new Tree[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof Tree)) { return false; }

        Tree other = (Tree)o;

        // Order is ignored: the sizes must match, and each item must be found in the other list
        // through the items' own equals.
        if (items.size() != other.items.size()) {
            return false;
        }

        for (TreeItem thisItem : items) {
            if (!other.items.contains(thisItem)) {
                return false;
            }
        }

        return true;
    }
}
