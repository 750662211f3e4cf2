/*
 * Plain holder for an item's label and four integer values.
 */
package unnamed;

public final class ItemData
{

    public String label;
    public int count;
    public int price;
    public int rate;
    public int limit;

}
