/*
 * Provides comparators for ordering ArrayClass rows. The class itself orders rows by left balance
 * ascending, and the static factories return comparators for left, yearStart, yearEnd and saved.
 * Each one delegates to the boxed field's compareTo, so a null field in either row throws
 * NullPointerException.
 */
package net.draterio.retire;

import java.util.Comparator;

public class CompareArrayClass implements Comparator<ArrayClass> {

    public int compare(ArrayClass p1, ArrayClass p2) {
        // Double.compareTo puts -0.0 before 0.0 and NaN after every other value.
        return p1.getLeft().compareTo(p2.getLeft());
    }

    static Comparator<ArrayClass> getLeftComparator(){
        return new Comparator<ArrayClass>(){

            @Override
            public int compare(ArrayClass p1, ArrayClass p2) {
                return p1.getLeft().compareTo(p2.getLeft());
            }
        };
    }

    static Comparator<ArrayClass> getYearStartComparator(){
        return new Comparator<ArrayClass>(){

            @Override
            public int compare(ArrayClass p1, ArrayClass p2) {
                // Compares year strings by characters, not by number: "2025" sorts before "2030",
                // but "999" sorts after "1000".
                return p1.getYearStart().compareTo(p2.getYearStart());
            }
        };
    }

    static Comparator<ArrayClass> getYearEndComparator(){
        return new Comparator<ArrayClass>(){

            @Override
            public int compare(ArrayClass p1, ArrayClass p2) {
                return p1.getYearEnd().compareTo(p2.getYearEnd());
            }
        };
    }

    static Comparator<ArrayClass> getSavedComparator(){
        return new Comparator<ArrayClass>(){

            @Override
            public int compare(ArrayClass p1, ArrayClass p2) {
                return p1.getSaved().compareTo(p2.getSaved());
            }
        };
    }


}
