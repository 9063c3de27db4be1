package com.torterel.pci.Models.Static;

/**
 * One row of a spinner: the text shown, the id sent to the portal, and whether a multi-select row
 * is checked.
 */
public class AdapterItem {
    private String name;
    private String id;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
