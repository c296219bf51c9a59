/*
 * Carries debug details about a failure (stack trace text, source file, line number and function)
 * and passes them between components as a Parcelable or as a Tree for serialization. Instances
 * come from the constructors or from fromStacktrace and fromThrowable; fromThrowable takes the
 * location from the top stack frame. writeToParcel and readFromParcel must keep the same field
 * order, because a Parcel is read back strictly in sequence.
 */
package com.norvavo.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Class for creating and sending debug info to the server.
 */
public class DebugInfo implements Parcelable {

    // Fields.
    //----------------------------------------------------------------------------------------------

    /**
     * Stacktrace.
     */
    private String stacktrace = "";

    /**
     * Name of a source file that caused the stacktrace.
     */
    private String file = "";

    /**
     * Line number within the file.
     */
    private int line = 0;

    /**
     * Name of the last function.
     */
    private String function = "";

    // Getters.
    //----------------------------------------------------------------------------------------------

    public String getStacktrace() { return stacktrace; }
    public String getFile() { return file; }
    public int getLine() { return line; }
    public String getFunction() { return function; }

    // Construction.
    //----------------------------------------------------------------------------------------------

    public DebugInfo() {}

    /**
     * Used by CREATOR: fields start at their declared defaults and are then overwritten from the
     * parcel.
     */
    public DebugInfo(Parcel src) { readFromParcel(src); }

    public DebugInfo(String file) {
        this.file = file;
    }

    public DebugInfo(String file, int line) {
        this.file = file; this.line = line;
    }

    public DebugInfo(String file, int line, String function) {
        this.file = file; this.line = line; this.function = function;
    }

    public DebugInfo(String file, int line, String function, String stacktrace) {
        this.file = file; this.line = line;
        this.function = function; this.stacktrace = stacktrace;
    }

    // Serialization.
    //----------------------------------------------------------------------------------------------

    /**
     * Build tree from {@link DebugInfo}.
     *
     * @return built tree
     */
    public Tree toTree() {
        // Each field becomes a flat key at the root of a new Tree; line is stored as a boxed
        // Integer value.
        Tree di = new Tree();
        di.setValue("stacktrace", stacktrace);
        di.setValue("file", file);
        di.setValue("line", line);
        di.setValue("function", function);
        return di;
    }

    /**
     * Creates an instance based on stacktrace.
     *
     * @param stacktrace stacktrace
     * @return debug information
     */
    public static DebugInfo fromStacktrace(String stacktrace) {
        DebugInfo di = new DebugInfo();
        di.stacktrace = stacktrace;
        return di;
    }

    /**
     * Creates an instance based on {@link Throwable}.
     *
     * @param ex throwable
     * @return debug information
     */
    public static DebugInfo fromThrowable(Throwable ex) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(os);
        ex.printStackTrace(ps);
        // Frame 0 is the innermost frame, where the throwable was created. getFileName can be null
        // and getLineNumber negative when the frame lacks that information, and those values are
        // stored as they are.
        StackTraceElement tip = ex.getStackTrace()[0];
        String file = tip.getFileName();
        int line = tip.getLineNumber();
        // The function is the fully qualified class plus method, e.g. "com.example.Foo.bar".
        String function = tip.getClassName() + "." + tip.getMethodName();
        // The text is the full printStackTrace output, causes included, with tab indentation
        // replaced by two spaces.
        return new DebugInfo(file, line, function, os.toString().replace("\t", "  "));
    }

    // Parcelable.
    //----------------------------------------------------------------------------------------------

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is stacktrace, file, line, function; readFromParcel reads in exactly this order.
        dest.writeString(stacktrace);
        dest.writeString(file);
        dest.writeInt(line);
        dest.writeString(function);
    }

    public final void readFromParcel(Parcel src) {
        // readString returns null where null was written, e.g. a null file name from
        // fromThrowable, so fields can be null after unparcelling despite their empty defaults.
        stacktrace = src.readString();
        file = src.readString();
        line = src.readInt();
        function = src.readString();
    }

    /**
     * Android rebuilds DebugInfo objects and arrays from a Parcel through this CREATOR, as
     * Parcelable requires.
     */
    public static final Parcelable.Creator<DebugInfo> CREATOR
            = new Parcelable.Creator<DebugInfo>() {
        public DebugInfo createFromParcel(Parcel in) {
            return new DebugInfo(in);
        }

        public DebugInfo[] newArray(int size) {
            return new DebugInfo[size];
        }
    };
}
