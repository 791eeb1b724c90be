/*
 * A plain holder of query conditions; its fields are package-visible, so code in this package can
 * read them without the getters.
 */
package com.veltavio.fastcheck.database;

/**
 * Conditions of a t_detect query: result (blank = any) and a detectTime range, both ends included.
 */
public class QueryDetectFilter {
    String resultDx;    //判定结果，空为全部
    /**
     * The dates are kept as text and reach the query in whatever format the caller supplies.
     */
    String startDate;    //开始时间
    String endDate;    //结束时间

    public String getResultDx() {
        return resultDx;
    }

    public void setResultDx(String resultDx) {
        this.resultDx = resultDx;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
