/**
 * Two six-entry int lookup tables shared by implementing classes.
 */
public interface IndexTables
{
  int[] FIRST_ORDER = { 0, 1, 2, 3, 8, 4 };
	int[] MENU_ACTIONS = { 0, 2, 3, 4, 5, 6 };
}
