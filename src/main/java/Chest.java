/**
 * Holds one chest's opened flag and the item codes it contains.
 */
public class Chest {
  public boolean opened;
  public short[] contents;
}
