/*
 * Builds a six-row character table in which only the last row is filled.
 */
package unnamed;

public abstract class CharTable extends GameScreen {
   public static char[][] createCharTable() {
      char[][] table = new char[6][];
      table[5] = "5".toCharArray();
      return table;
   }
}
