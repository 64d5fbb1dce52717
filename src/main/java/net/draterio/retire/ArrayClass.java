/*
 * Holds one simulation result row: final balance, spend, a starting-year label, end year and saved
 * amount. The values are boxed so a list of rows can travel in Intent extras through Parcelable.
 * writeToParcel and the private Parcel constructor must keep the same field order and types
 * (double, double, string, int, double), or values land in the wrong fields. CREATOR is what
 * Android uses to rebuild instances, for example for DisplayActivity's
 * getParcelableArrayListExtra.
 */
package net.draterio.retire;

import android.os.Parcel;
import android.os.Parcelable;

public class ArrayClass implements Parcelable {

    /**
     * writeToParcel unboxes left, spend, yearEnd and saved, so each must be non-null before the
     * object is parceled or a NullPointerException is thrown.
     */
    private Double left;
    private Double spend;
    /**
     * A String rather than a number because it also carries the "Title" marker that AdapterResults
     * uses for its header row.
     */
    private String yearStart;
    private Integer yearEnd;
    private Double saved;


    public ArrayClass(Double left, Double spend, String yearStart, Integer yearEnd, Double saved){
        this.left = left;
        this.spend = spend;
        this.yearStart = yearStart;
        this.yearEnd = yearEnd;
        this.saved = saved;
    }

    public Double getLeft() {return left;}
    public void setLeft(Double left) {this.left = left;}

    public Double getSpend() {return spend;}
    public void setSpend(Double spend) {this.spend = spend;}

    public String getYearStart() {return yearStart;}
    public void setYearStart(String yearStart) {this.yearStart = yearStart;}

    public Integer getYearEnd() {return yearEnd;}
    public void setYearEnd(Integer yearEnd) {this.yearEnd = yearEnd;}

    public Double getSaved() {return saved;}
    public void setSaved(Double saved) {this.saved = saved;}


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(left);
        dest.writeDouble(spend);
        dest.writeString(yearStart);
        dest.writeInt(yearEnd);
        dest.writeDouble(saved);
    }
    public static final Creator<ArrayClass> CREATOR = new Creator<ArrayClass>() {
        @Override
        public ArrayClass createFromParcel(Parcel in) {return new ArrayClass(in);}

        @Override
        public ArrayClass[] newArray(int size) {return new ArrayClass[size];}
    };
    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no content flags are reported.
        return 0;
    }
    private ArrayClass(Parcel in) {
        left = in.readDouble();
        spend = in.readDouble();
        yearStart = in.readString();
        yearEnd = in.readInt();
        saved = in.readDouble();

    }
}
