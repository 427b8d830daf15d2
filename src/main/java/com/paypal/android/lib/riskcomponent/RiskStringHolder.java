/*
 * Holds three independent strings behind plain getters and setters, with no checks and no link
 * between the values.
 */
package com.paypal.android.lib.riskcomponent;

public class RiskStringHolder {

    /**
     * Each field stays null until its setter runs, and every setter accepts null as well.
     */
    private String first;
    private String second;
    private String third;

    public String getFirst() {
        return first;
    }

    public void setFirst(String aFirst) {
        this.first = aFirst;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String aSecond) {
        this.second = aSecond;
    }

    public String getThird() {
        return third;
    }

    public void setThird(String aThird) {
        this.third = aThird;
    }
}
