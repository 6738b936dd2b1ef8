/*
 * Plain holder for one tree entry: an int number plus code, count, diameter and height as strings.
 * Unlike the other model classes it has no @Table or @Column annotations.
 */
package com.ixnora.model;

public class MobileTaskTreeData {
    private int number;
    private String treeCode;
    /**
     * Count, diameter and height are text, so callers parse them before any arithmetic.
     */
    private String count;
    private String diameter;
    private String height;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getTreeCode() {
        return treeCode;
    }

    public void setTreeCode(String treeCode) {
        this.treeCode = treeCode;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getDiameter() {
        return diameter;
    }

    public void setDiameter(String diameter) {
        this.diameter = diameter;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
