public final class GameTables {

  public static int[] levelIntros = { 91, 92, 93, 94, 95 };

  public static int[] bonusIntros = { 268, 273, 278, 283, 288 };

  public static int[] bonusTitles = { 267, 272, 277, 282, 287 };

  public static int[] bonusTasks = { 269, 274, 279, 284, 289 };

  public static int[][] bonusResults = { { 270, 271 }, { 275, 276 },
      { 280, 281 }, { 285, 286 }, { 290, 291 } };

  public static int[] levelTitles = { 86, 87, 88, 89, 90 };

  /**
   * Derived from the length of levelTitles: five codes times three gives 15, which matches the
   * fifteen rows of stageTexts, stageAnswers and dressTexts.
   */
  public static int storyStageCount = 3 * levelTitles.length;

  public static int[][] stageTexts = { { 97, 96 }, { 108, 107 }, { 119, 118 },
      { 130, 129 }, { 141, 140 }, { 152, 151 }, { 163, 162 }, { 174, 173 },
      { 185, 184 }, { 196, 195 }, { 207, 206 }, { 218, 217 }, { 229, 228 },
      { 240, 239 }, { 251, 250 } };

  /**
   * Fifteen groups, one per story stage. Each group holds two rows of three codes plus a
   * trailing value that is 0 or 2, and within a group the two rows always carry opposite trailing
   * values.
   */
  public static int[][][] stageAnswers = { { { 98, 100, 102, 2 },
      { 99, 101, 103, 0 } }, { { 109, 111, 113, 0 }, { 110, 112, 114, 2 } },
      { { 120, 122, 124, 2 }, { 121, 123, 125, 0 } },
      { { 131, 133, 135, 2 }, { 132, 134, 136, 0 } },
      { { 142, 144, 146, 0 }, { 143, 145, 147, 2 } },
      { { 153, 155, 157, 0 }, { 154, 156, 158, 2 } },
      { { 164, 166, 168, 2 }, { 165, 167, 169, 0 } },
      { { 175, 177, 179, 0 }, { 176, 178, 180, 2 } },
      { { 186, 188, 190, 2 }, { 187, 189, 191, 0 } },
      { { 197, 199, 201, 0 }, { 198, 200, 202, 2 } },
      { { 208, 210, 212, 2 }, { 209, 211, 213, 0 } },
      { { 219, 221, 223, 2 }, { 220, 222, 224, 0 } },
      { { 230, 232, 234, 0 }, { 231, 233, 235, 2 } },
      { { 241, 243, 245, 0 }, { 242, 244, 246, 2 } },
      { { 252, 254, 256, 2 }, { 253, 255, 257, 0 } } };

  /**
   * Each row is three consecutive codes, and consecutive rows step by 11; stageTexts and
   * stageAnswers fill the codes in between for the same index.
   */
  public static int[][] dressTexts = { { 104, 105, 106 }, { 115, 116, 117 },
      { 126, 127, 128 }, { 137, 138, 139 }, { 148, 149, 150 },
      { 159, 160, 161 }, { 170, 171, 172 }, { 181, 182, 183 },
      { 192, 193, 194 }, { 203, 204, 205 }, { 214, 215, 216 },
      { 225, 226, 227 }, { 236, 237, 238 }, { 247, 248, 249 },
      { 258, 259, 260 } };

  /**
   * Twenty entries, indexed in parallel with stageActiveSlots, presetOutfits and itemRanges, which all
   * have twenty rows.
   */
  public static byte[] stageScreens = { 26, 28, 27, 27, 27, 26, 27, 27, 26, 26,
      27, 26, 26, 26, 26, 26, 26, 26, 26, 26 };

  /**
   * Entry -1 marks an index whose presetOutfits row holds only empty arrays or a single leading code;
   * the other entries are 0 to 3.
   */
  public static int[] stageActiveSlots = { -1, 1, 0, 2, 1, -1, 0, 2, -1, -1, 3, -1,
      -1, -1, -1, -1, -1, -1, -1, -1 };

  /**
   * Twenty rows of five columns. Empty arrays stand for "no codes" in a column, so readers must
   * handle a zero-length row rather than null.
   */
  public static int[][][] presetOutfits = {
      { new int[0], new int[0], new int[0], new int[0], new int[0] },
      { { 71 }, { 54 }, { 42 }, { 76 }, { 196683, 12161726 } },
      { { 68 }, { 38 }, new int[0], { 64 }, { 16045056 } },
      { { 70 }, { 54 }, { 45 }, { 74, 61 }, { 12161726, 65610 } },
      { { 69 }, { 58 }, { 41 }, { 72 }, { 7107772, 12161726 } },
      { new int[0], new int[0], new int[0], new int[0], new int[0] },
      { { 69 }, { 52 }, { 42 }, { 60 }, { 0, 13604295 } },
      { { 68 }, { 21 }, new int[0], { 74 }, { 12161726 } },
      { new int[0], new int[0], new int[0], new int[0], new int[0] },
      { { 71 }, new int[0], new int[0], new int[0], new int[0] },
      { { 68 }, { 28 }, new int[0], { 74 }, { 15724527 } },
      { new int[0], new int[0], new int[0], new int[0], new int[0] },
      { new int[0], new int[0], new int[0], new int[0], new int[0] },
      { new int[0], new int[0], new int[0], new int[0], new int[0] },
      { new int[0], new int[0], new int[0], new int[0], new int[0] },
      { { 70 }, new int[0], new int[0], new int[0], new int[0] },
      { { 71 }, new int[0], new int[0], new int[0], new int[0] },
      { { 69 }, new int[0], new int[0], new int[0], new int[0] },
      { { 69 }, new int[0], new int[0], new int[0], new int[0] },
      { { 70 }, new int[0], new int[0], new int[0], new int[0] } };

  /**
   * Non-empty entries line up with the rows of stageActiveSlots that are not -1.
   */
  public static int[][] itemRanges = { new int[0], { 11 }, { 0 }, { 21 },
      { 11 }, new int[0], { 0 }, { 22 }, new int[0], new int[0], { 3 },
      new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
      new int[0], new int[0], new int[0] };

  /**
   * Twenty groups of five columns, shaped like presetOutfits. The first four columns hold small codes
   * and the fifth holds large values. A column containing only { 1 } differs from an empty one, so
   * the two are not interchangeable.
   */
  public static int[][][] matchingItems = {
      {
          { 68, 69, 70, 71 },
          { 23, 24, 25, 26, 27, 28, 29, 30, 49, 51, 52, 54, 55, 56, 57, 59 },
          { 44, 45, 46, 47, 48, 40, 41, 43 },
          { 72, 73, 61, 62, 63, 64 },
          { 15724527, 13280621, 13822226, 11842740,
              15532172, 13623918, 6776679, 15022136, 8644433, 0, 13978,
              1671205, 3818141, 196681, 65609, 131145, 65610, 65611 } },
      {
          new int[0],
          new int[0],
          new int[0],
          new int[0],
          {
              15724527, 13604295, 13280621,
              13822226, 15566904, 13623918, 15022136, 13978, 14368814, 1671205,
              3818141 } },
      { new int[0], new int[0], new int[0], { 72, 73 }, new int[0] },
      {
          new int[0],
          { 49, 51, 52, 53, 54, 55, 56, 57, 59 },
          new int[0],
          new int[0],
          {
              15724527, 13604295, 13280621, 13822226, 11842740, 15532172,
              15566904, 13623918, 6776679, 8644433, 0, 13978, 9383843, 1671205,
              3818141, 7107772, 12161726 } },
      {
          new int[0],
          new int[0],
          { 40, 43 },
          new int[0],
          {
              13604295, 13280621, 13822226,
              1819847, 13623918, 35217, 15022136, 0, 13978, 9383843, 1671205,
              3818141, 65611 } },
      { { 68, 69, 70, 71 }, { 1 }, { 1 },
          { 72, 73, 75, 76, 61, 62, 63, 64 },
          { 16045056, 14738024, 15724527, 11396041,
              13604295, 13280621, 13822226, 11842740, 1819847, 15532172,
              15566904, 13623918, 6776679, 35217, 11468867, 15022136, 8644433,
              0, 13978, 9383843, 14368814, 1671205, 3818141, 7107772,
              12161726 } }, { new int[0], new int[0], new int[0], { 75 },
          new int[0] },
      {
          new int[0],
          { 23, 24, 25, 26, 27, 28, 29, 30, 31, 32 },
          new int[0],
          new int[0],
          { 131146, 196682, 262218, 131147, 196683 } },
      { { 1 }, { 1 }, { 1 }, { 1 }, { 1 } },
      {
          new int[0],
          { 1 },
          { 1 },
          { 1 },
          {
              16045056, 14738024, 15724527, 11396041, 13604295, 13280621,
              13822226, 11842740, 1819847, 15532172, 15566904, 13623918,
              6776679, 35217, 11468867, 15022136, 8644433, 0, 13978, 9383843,
              14368814, 1671205, 3818141, 7107772, 12161726 } },
      { new int[0], new int[0], new int[0], { 64 }, new int[0] },
      { { 71 }, { 24, 26, 30, 49, 52, 57 }, { 45, 46, 40, 43 }, { 1 }, { 1 } },
      { { 68, 69, 70, 71 }, { 1 }, { 1 }, { 1 },
          { 13604295, 13280621, 15532172,
              35217, 11468867, 9383843 } },
      { { 68, 69, 70, 71 },
          { 21, 22, 33, 34, 35, 36, 37, 38 },
          new int[0],
          { 72, 73, 62, 63, 64 },
          new int[0] },
      {
          { 71 },
          { 21, 22, 25, 27, 28, 29, 31, 33, 34, 35, 37, 38, 50, 51, 52, 54,
              55, 56, 58, 59 },
          { 44, 45 }, { 72, 73, 74, 76, 61, 62, 63, 64 }, { 1 } },
      {
          new int[0],
          { 26, 30, 49, 50, 52, 53, 56, 57 },
          { 40, 41, 43 },
          { 72, 73, 74, 75, 76, 77 },
          {
              13280621, 13822226, 11842740, 1819847, 15532172, 13623918, 35217,
              11468867, 15022136, 3818141, 7107772, 12161726, 196681, 65609,
              131145, 65610, 65611 } },
      { new int[0], { 22, 25, 26, 30, 35, 36, 37 }, new int[0],
          { 72, 73, 74, 75, 76, 77, 61, 62, 63, 64 },
          { 16045056, 15724527, 13623918, 15022136, 8644433, 0, 13978 } },
      {
          new int[0],
          { 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 38, 49, 50, 51, 52, 53,
              54, 55, 56, 57, 58, 59 },
          { 44, 45, 46, 47, 48 },
          { 1 },
          {
              16045056, 14738024, 11396041, 13604295, 13280621, 13822226,
              11842740, 1819847, 15532172, 15566904, 6776679, 35217, 11468867,
              9383843, 14368814, 3818141, 7107772, 12161726, 196681, 65609,
              65610, 131145, 65611, 196682, 131147, 131146, 196683, 262218 } },
      {
          new int[0],
          { 23, 24, 28, 29, 31, 32, 49, 53, 55, 57, 58, 59 },
          { 1 },
          { 72, 73, 74, 75, 76, 77, 60, 61, 62, 63, 64, 65 },
          { 196681, 65610, 131145, 196682, 16045056, 14738024, 15724527,
              11396041, 13604295, 13822226, 6776679, 8644433, 0, 13978,
              14368814, 1671205 } },
      {
          new int[0],
          { 27, 28, 31, 32, 38, 50, 54, 55, 58, 59 },
          { 46, 47, 41, 42 },
          { 72, 73, 74, 75, 76, 77, 60, 61, 62, 63, 64, 65 },
          { 1 } } };

  /**
   * Twenty-three packed 0xRRGGBB values; for example 16711680 is 0xFF0000.
   */
  public static int[] meterColors = { 13697039, 15269904, 16711680, 16736256,
      16742400, 16750080, 16756224, 16762368, 16768512, 16772385, 16645961,
      15662947, 15335218, 15007488, 12254976, 7536384, 4057856, 3725312,
      2669568, 41231, 34573, 28939, 89384 };

  /**
   * Five rows of zeros, one per level, like the five-entry level and bonus tables above; ItemSlots
   * fills them in when it lays out the board intro.
   */
  public static int[][] introLines = { { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
      { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };

  public static int[][] levelMarkerPositions = { { 0, 0 }, { 0, 0 },
      { 0, 0 }, { 0, 0 }, { 0, 0 } };

  /**
   * Thirty-five entries. The leading entries recur in the fifth column of matchingItems, and the
   * last ten are the small values that also appear there.
   */
  public static int[] colorCodes = { 16045056, 14738024, 15724527, 11396041,
      13604295, 13280621, 13822226, 11842740, 1819847, 15532172, 15566904,
      13623918, 6776679, 35217, 11468867, 15022136, 8644433, 0, 13978,
      9383843, 14368814, 1671205, 3818141, 7107772, 12161726, 196681, 65609,
      65610, 131145, 65611, 196682, 131147, 131146, 196683, 262218 };

  /**
   * Twenty-five packed 0xRRGGBB values; 16777215 is 0xFFFFFF.
   */
  public static int[] overlayColors = { 16773120, 14869374, 16777215, 8835758,
      14601692, 15585444, 13031964, 13355979, 4632497, 13573767, 14712111,
      12571482, 9012870, 41900, 12717651, 13903398, 7853129, 2894892, 1788575,
      10566071, 14833479, 2584111, 3488637, 5988760, 10255264 };

  /**
   * Six groups of codes. The third group lists 49 to 59 before 21 to 39, so its position order is
   * not its numeric order.
   */
  public static byte[][] slotItems = { { 72, 73, 74, 75, 76, 77 },
      { 40, 41, 42, 43, 44, 45, 46, 47, 48 },
      { 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 21, 22, 23, 24, 25, 26,
          27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39 },
      { 60, 61, 62, 63, 64, 65 }, { 66, 67 }, { 68, 69, 70, 71 } };

  public static byte[] keyRange49 = { 49, 50, 51, 52, 53, 54, 55, 56, 57, 58,
      59 };

  /**
   * Runs during class initialization, so buildKeyRange40 must not read fields declared below
   * this line.
   */
  public static byte[] keyRange40 = buildKeyRange40();

  /**
   * Always returns the four codes 40 to 43.
   */
  public static byte[] buildKeyRange40() {
    return new byte[] { 40, 41, 42, 43 };
  }

  /**
   * Always returns true. It is called only through the initialized field below.
   */
  public static boolean initialize() {
    return true;
  }

  public static boolean initialized = initialize();
}
