package res;

public final class AttrIds
{
  /**
   * Two entries, filled by the static block below; read them through attrIdsFirstIndex and
   * attrIdsSecondIndex.
   */
  public static final int[] attrIds;
  
  static
  {
    int[] ids = new int[2];
    ids[0] = 2130969036;
    ids[1] = 2130969337;
    attrIds = ids;
  }
  
  public AttrIds() {}
  
  public static final int attrIdsFirstIndex = 0;
  public static final int attrIdsSecondIndex = 1;
  /**
   * Positions 0 to 6 in styleableIds, in the same order as the array.
   */
  public static final int styleableFirstIndex = 0;
  public static final int styleableSecondIndex = 1;
  public static final int styleableThirdIndex = 2;
  public static final int styleableFourthIndex = 3;
  public static final int styleableFifthIndex = 4;
  public static final int styleableSixthIndex = 5;
  public static final int styleableSeventhIndex = 6;
  public static final int[] styleableIds;
  
  static
  {
    int[] ids = new int[7];
    ids[0] = 16842931;
    ids[1] = 2130969046;
    ids[2] = 2130969047;
    ids[3] = 2130969048;
    ids[4] = 2130969093;
    ids[5] = 2130969102;
    ids[6] = 2130969103;
    styleableIds = ids;
  }
}
