/*
 * Holds resource attribute id arrays together with named positions into them.
 */
package res;

public final class AttrIds
{
  /**
   * Two entries; read them through attrIdsFirstIndex and attrIdsSecondIndex.
   */
  public static final int[] attrIds = { 2130969036, 2130969337 };
  
  public static final int attrIdsFirstIndex = 0;
  public static final int attrIdsSecondIndex = 1;
  public static final int styleableFirstIndex = 0;
  public static final int styleableSecondIndex = 1;
  public static final int styleableThirdIndex = 2;
  public static final int styleableFourthIndex = 3;
  public static final int styleableFifthIndex = 4;
  public static final int styleableSixthIndex = 5;
  public static final int styleableSeventhIndex = 6;
  /**
   * Seven ids, the first being the framework layout_gravity attribute; styleableFirstIndex to
   * styleableSeventhIndex, 0 to 6, address them in order.
   */
  public static final int[] styleableIds = {
    android.R.attr.layout_gravity,
    2130969046,
    2130969047,
    2130969048,
    2130969093,
    2130969102,
    2130969103
  };
}
