/*
 * Age brackets, each with an inclusive lower bound and an exclusive upper bound; the last bracket
 * uses max 0 to mean open-ended. valueOf(int) maps a numeric age to its bracket.
 */
package com.pelvora.wnam.documents;

public enum AgeTarget {
    AGE_0_15(0, 15),
    AGE_15_20(15, 20),
    AGE_20_25(20, 25),
    AGE_25_30(25, 30),
    AGE_30_35(30, 35),
    AGE_35_40(35, 40),
    AGE_40_45(40, 45),
    AGE_45_50(45, 50),
    AGE_50_55(50, 55),
    AGE_55_0(55, 0);

    private int min;
    private int max;

    AgeTarget(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    /**
     * An open bracket gives "55 и более"; the others give "min-max", for example "20-25".
     */
    public String getLabel() {
        if (max == 0) {
            return min + " и более";
        } else {
            return min + "-" + max;
        }
    }

    /**
     * Returns the first bracket where min <= age < max, so 15 maps to AGE_15_20. AGE_55_0 can
     * never match in the loop because its max is 0, so 55 and any other unmatched age falls
     * through to it. This overloads the generated valueOf(String).
     */
    public static AgeTarget valueOf(int age) {
        for (AgeTarget ageTarget : values()) {
            if (ageTarget.getMin() <= age && ageTarget.getMax() > age)
                return ageTarget;
        }
        return AgeTarget.AGE_55_0;
    }
}
