/*
 * Holds one downloadable package entry, filled through setters, and orders entries by the integer
 * sw so that sorting a list puts the highest sw first.
 */
package com.ixbelia.soundbox.bean;

public class ApkItem implements Comparable<ApkItem>{
    private String ch;
    private int sw;
    /**
     * minsw is kept as a String while sw is an int, and only sw takes part in ordering.
     */
    private String minsw;
    private String url;
    private boolean isforce;
    private String startdate;
    private String enddate;

    public ApkItem() {
    }

    public String getCh() {
        return ch;
    }

    public void setCh(String ch) {
        this.ch = ch;
    }

    public int getSw() {
        return sw;
    }

    public void setSw(int sw) {
        this.sw = sw;
    }

    public String getMinsw() {
        return minsw;
    }

    public void setMinsw(String minsw) {
        this.minsw = minsw;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isforce() {
        return isforce;
    }

    public void setIsforce(boolean isforce) {
        this.isforce = isforce;
    }

    public String getStartdate() {
        return startdate;
    }

    public void setStartdate(String startdate) {
        this.startdate = startdate;
    }

    public String getEnddate() {
        return enddate;
    }

    public void setEnddate(String enddate) {
        this.enddate = enddate;
    }

    @Override
    public String toString() {
        return "ApkItem{" +
                "ch='" + ch + '\'' +
                ", sw=" + sw +
                ", minsw='" + minsw + '\'' +
                ", url='" + url + '\'' +
                ", isforce=" + isforce +
                ", startdate='" + startdate + '\'' +
                ", enddate='" + enddate + '\'' +
                '}';
    }


    @Override
    public int compareTo(ApkItem another) {
        // The ordering is reversed. sw 5 against 3 returns -1, so a sort places 5 before 3. Equal
        // sw returns 0 with no further tie-break. The result comes from comparisons rather than
        // subtraction, so extreme sw values cannot overflow it.
        return this.sw > another.sw ? -1 : (this.sw == another.sw ? 0 : 1);
    }
}
