/*
 * Keeps a shallow copy of a given ChartPoint array, or null if given null.
 */
package app.clinic.model;

import app.clinic.core.data.ChartPoint;

public class ItemListHolder {
    public final ChartPoint[] items;

    public ItemListHolder(ChartPoint[] items) {
        if (items != null) {
            this.items = items.clone();
        } else {
            this.items = null;
        }
    }
}
