/*
 * Turns the hard-coded per-level track outlines, checkpoint lists and approach paths into
 * 1024-scaled entries in RaceTrack's static tables, and loads each level group's tile map and
 * status grid from binary resources into Floor and RaceTrack. setLevel stores the level in the
 * static level field that pointX and pointY read, so those two give another level's points until
 * setLevel has run for the new one. setLevel must build the segment angles, including the -1
 * sentinel, before the length loop and the path loop read them. loadLevelData works per level
 * group and returns at once when the group is already loaded.
 */
import java.io.InputStream;

// Level data: track outlines, checkpoint and path tables, and loading of tile maps from binary resources

public class LevelMap {

    /**
     * Track view whose trackX and trackY supply segment positions during setLevel, and which
     * receives segmentIndex and the status grid size.
     */
    RaceTrack  view;
    /**
     * Static, so pointX and pointY read the level most recently passed to setLevel, shared by
     * every LevelMap instance.
     */
    public static int  level;          // current level being played
    /**
     * Copied into Floor.fillIndex once the tile map has been read.
     */
    byte       stage;          // third header byte of the tile map resource
    /**
     * Shared by both resource reads in loadLevelData; each read reassigns it and then closes it.
     */
    static InputStream stream = null; // current input stream being read from
    static final byte[] statusCodesA = { 0, 1, 0 }; // status byte mapping for levels 0-2
    static final byte[] statusCodesB = { 0, 1, 4 }; // status byte mapping for levels 6-8
    static final byte[] statusCodesC = { 0, 5, 1 }; // status byte mapping for levels 3-5
    static final byte[] statusCodesD = { 0, 1, 4 }; // status byte mapping for level 9
    /**
     * Starts at -1, which matches no entry of levelGroup, so the first loadLevelData call always
     * reads the resources.
     */
    static byte currentGroup = -1;      // cached group index to skip redundant loads

    // Track outlines are x/y pairs in map units, ending in -1, -1.
    // Checkpoint tables are x/y pairs in map units.

    // track outline for level 0
    static final int[] trackShape0 = { 1040, 144, 568, 144, 479, 144, 399, 144, 272, 208, 207, 271, 143, 401, 143, 495, 206, 623, 271, 687, 401, 752, 1176, 752, 1240, 752, 1359, 752, 1487, 686, 1554, 622, 1616, 495, 1616, 401, 1552, 271, 1487, 207, 1358, 144, -1, -1 };
    // checkpoints for level 0
    static final int[] checkpoints0 = { 553, 120, 408, 143, 349, 188, 257, 257, 174, 319, 173, 451, 188, 545, 264, 633, 344, 697, 472, 783, 1255, 777, 1298, 752, 1384, 704, 1501, 637, 1565, 551, 1615, 445, 1578, 355, 1499, 260, 1416, 210, 1233, 119, 969, 119 };
    // track outline for level 1
    static final int[] trackShape1 = { 2976, 669, 2595, 290, 2510, 206, 2383, 144, 2288, 144, 2160, 208, 2129, 239, 2063, 367, 2063, 465, 2127, 592, 2159, 622, 2288, 688, 2415, 687, 2533, 624, 2860, 307, 2960, 207, 3025, 176, 3240, 176, 3312, 176, 3439, 238, 3473, 272, 3535, 400, 3535, 560, 3471, 688, 3439, 717, 3311, 784, 3152, 784, 3023, 718, -1, -1 };
    // checkpoints for level 1
    static final int[] checkpoints1 = { 2598, 264, 2493, 224, 2334, 163, 2286, 186, 2101, 273, 2101, 273, 2088, 422, 2107, 473, 2168, 588, 2251, 636, 2364, 672, 2433, 642, 2567, 572, 2839, 277, 2999, 222, 3091, 188, 3255, 188, 3323, 219, 3495, 301, 3495, 301, 3502, 446, 3513, 643, 3435, 682, 3379, 716, 3248, 776, 3100, 740, 3003, 649, 2931, 581 };
    // track outline for level 2
    static final int[] trackShape2 = { 2416, 1232, 2207, 1232, 2160, 1232, 2127, 1247, 2079, 1295, 2063, 1328, 2063, 1495, 2063, 1536, 2047, 1567, 2015, 1599, 1984, 1616, 1920, 1616, 1888, 1599, 1855, 1567, 1840, 1535, 1840, 1287, 1840, 1184, 1824, 1151, 1791, 1118, 1759, 1104, 1696, 1104, 1664, 1120, 1633, 1150, 1615, 1184, 1615, 1295, 1581, 1359, 1519, 1423, 1455, 1456, 1296, 1456, 1232, 1487, 1201, 1518, 1135, 1649, 1135, 1807, 1169, 1871, 1228, 1921, 1264, 1936, 1327, 1936, 1393, 1903, 1456, 1840, 1521, 1808, 1679, 1808, 1742, 1839, 1807, 1903, 1871, 1936, 2031, 1936, 2095, 1905, 2204, 1796, 2416, 1584, 2479, 1552, 2543, 1552, 2576, 1536, 2623, 1484, 2640, 1456, 2640, 1327, 2624, 1299, 2574, 1247, 2544, 1232, -1, -1 };
    // checkpoints for level 2
    static final int[] checkpoints2 = { 2193, 1198, 2156, 1249, 2123, 1294, 2079, 1354, 2071, 1407, 2055, 1513, 2024, 1545, 2006, 1564, 1975, 1594, 1952, 1594, 1917, 1586, 1889, 1559, 1857, 1529, 1858, 1387, 1859, 1264, 1802, 1180, 1767, 1134, 1767, 1134, 1707, 1130, 1690, 1143, 1665, 1161, 1644, 1178, 1609, 1281, 1582, 1314, 1533, 1369, 1484, 1413, 1374, 1456, 1271, 1496, 1183, 1571, 1183, 1571, 1123, 1703, 1175, 1817, 1197, 1868, 1272, 1907, 1304, 1907, 1342, 1893, 1458, 1851, 1482, 1842, 1583, 1833, 1700, 1840, 1785, 1870, 1855, 1894, 1963, 1931, 2028, 1899, 2164, 1835, 2234, 1802, 2457, 1592, 2519, 1533, 2548, 1506, 2589, 1468, 2632, 1426, 2632, 1426, 2606, 1327, 2598, 1296, 2520, 1253, 2416, 1195, 2382, 1197 };
    // track outline for level 6
    static final int[] trackShape6 = { 976, 175, 280, 175, 213, 175, 175, 213, 175, 253, 175, 950, 175, 994, 221, 1040, 265, 1040, 463, 1040, 514, 1040, 560, 994, 560, 964, 560, 736,
            560, 701, 605, 657, 623, 657, 677, 657, 706, 657, 751, 702, 751, 748, 751, 1130, 751, 1186, 797, 1232, 805, 1232, 1192, 1232, 1250, 1232, 1295, 1186, 1295, 1159,
            1295, 294, 1295, 221, 1250, 175, 1215, 175, -1, -1 };
    // checkpoints for level 6
    static final int[] checkpoints6 = { 270, 150, 208, 213, 165, 257, 165, 257, 159, 957, 213, 1003, 276, 1060, 276, 1060, 468, 1061, 525, 1002, 577, 948, 577, 948, 547, 721, 591, 683, 663, 647, 663, 647, 688, 651, 720, 689, 775, 755, 775, 755, 719, 1140, 780, 1213, 808, 1246, 808, 1246, 1202, 1251, 1262, 1194, 1315, 1142, 1313, 1142, 1322, 284, 1258, 210, 1198, 142, 1198, 142, 924, 144 };
    // track outline for level 7
    static final int[] trackShape7 = { 2575, 176, 1811, 176, 1758, 176, 1712, 221, 1712, 318, 1712, 354, 1756, 399, 1903, 399, 1954, 399, 2000, 445, 2000, 546, 1954, 592, 1798, 592, 1757, 592, 1712, 637, 1712, 662, 1712, 748, 1712, 770, 1757, 815, 1784, 815, 1909, 815, 1954, 815, 2001, 862, 2001, 891, 2001, 924,
            2001, 963, 1954, 1007, 1787, 1007, 1757, 1007, 1712, 1053, 1712, 1089, 1712, 1231, 1712, 1282, 1758, 1327, 1781, 1324, 2247, 1327, 2304, 1327, 2352, 1282, 2352, 1245, 2352, 884, 2353, 828, 2397, 784, 2417, 784, 2851, 784, 2914, 784, 2960, 737, 2960, 700, 2960, 274, 2960, 221, 2914, 176, 2862, 176, -1, -1 };
    // checkpoints for level 7
    static final int[] checkpoints7 = { 1801, 146, 1743, 205, 1714, 234, 1704, 326, 1747, 365, 1784, 399, 1920, 379, 1970, 435, 2004, 472, 2002, 529, 1931, 602, 1788, 565, 1742, 623, 1705, 670, 1705, 670, 1711, 752, 1751, 793, 1793, 837, 1793, 837, 1921, 805, 1965, 854, 2004, 896, 2004, 896, 2005, 930, 1962, 978, 1929, 1013, 1780, 989, 1741, 1033, 1685, 1100, 1685, 1100, 1688, 1239, 1743, 1301, 1788, 1353, 1788, 1353, 2226, 1359, 2322, 1294, 2375, 1232, 2363, 1135, 2331, 869, 2386, 817, 2428, 774, 2428, 774, 2868, 811, 2929, 749, 2986, 691, 2986, 691, 2989, 264, 2930, 204, 2875, 146, 2575, 146, 2493, 146 };
    // track outline for level 8
    static final int[] trackShape8 = { 719, 2545, 1120, 2544, 1167, 2544, 1328, 2383, 1359, 2383, 1800, 2383, 1858, 2383, 1903, 2338, 1903, 2295, 1903, 1746, 1903, 1693, 1858, 1649, 1827, 1649, 1515, 1649, 1469, 1649, 1424, 1692, 1424, 1729, 1424, 2038, 1424, 2083, 1378, 2128, 1310, 2128, 1262, 2128, 1103, 1968, 901, 1968, 848, 1968, 688, 2128, 546, 2128, 509, 2128, 464, 2173, 464, 2216, 464, 2452, 464, 2499, 509, 2544, 532, 2544, -1, -1 };
    // checkpoints for level 8
    static final int[] checkpoints8 = { 1136, 2529, 1191, 2498, 1373, 2393, 1373, 2393, 1825, 2395, 1870, 2349, 1930, 2289, 1930, 2289, 1929, 1736, 1874, 1677, 1823, 1618, 1823, 1618, 1511, 1616, 1454, 1683, 1406, 1738, 1406, 1738, 1432, 2056, 1389, 2101, 1370, 2120, 1301, 2117, 1254, 2086, 1084, 1987, 893, 1979, 831, 2012, 658, 2106, 538, 2107, 493, 2161, 436, 2229, 436, 2229, 438, 2463, 490, 2416, 538, 2568, 538, 2568, 759, 2554 };
    // track outline for level 3
    static final int[] trackShape3 = { 3919, 368, 3887, 368, 3569, 528, 3438, 528, 3246, 624, 3150, 624, 3025, 687, 2991, 721, 2895, 911, 2895, 992, 2895, 1056, 2944, 1152, 3026, 1232, 3150, 1296, 3210, 1296, 3249, 1296, 3370, 1234, 3598, 1009, 3661, 976, 3760, 976, 3824, 1009, 4000, 1184, 4087, 1293,
            4101, 1318, 4127, 1344, 4160, 1360, 4286, 1360, 4319, 1343, 4351, 1311, 4432, 1152, 4432, 1039, 4432, 992, 4454, 954, 4478, 930, 4512, 912, 4591, 912, 4701, 1020, 4735, 1041, 4766, 1041, 4800, 1023, 4861, 960, 4880, 927, 4880, 861, 4878, 843, 4721, 531, 4670, 480, 4577, 432, 4462, 432, 4400, 462, 4367, 491, 4304, 528, 4208, 528, 4189, 504, 4160, 449, 4097, 382, 4064, 368, -1, -1 };
    // checkpoints for level 3
    static final int[] checkpoints3 = { 3876, 399, 3527, 519, 3422, 550, 3186, 642, 3133, 666, 3027, 726, 3010, 742, 2900, 949, 2872, 1002, 2892, 1076, 2981, 1153, 3068, 1229, 3168, 1278, 3217, 1280, 3265, 1256, 3432, 1172, 3619, 1022, 3679, 1000, 3754, 1008, 3845, 1058, 4015, 1209, 4113, 1294, 4149, 1324, 4177, 1349, 4177, 1349, 4292, 1328, 4321, 1306, 4340, 1292, 4424, 1108, 4438, 1020, 4471, 982, 4490, 961, 4507, 942, 4549, 943, 4596, 943, 4715, 1013, 4750, 1013, 4784, 1013, 4802, 994, 4855, 938, 4855, 864, 4846, 845, 4839, 831, 4672, 510, 4630, 487, 4571, 455, 4454, 461, 4374, 484, 4303, 505, 4228, 508, 4204, 491, 4169, 464, 4120, 429, 4068, 398, 4003, 381, 3909, 386 };
    // track outline for level 4
    static final int[] trackShape4 = { 2544, 2223, 2544, 1976, 2544, 1920, 2519, 1879, 2504, 1865, 2464, 1840, 2393, 1840, 2367, 1840, 2335, 1856, 2304, 1886, 2287, 1919, 2287, 2202, 2287, 2257, 2250, 2306, 2232, 2323, 2191, 2352, 1951, 2352, 1855, 2401, 1792, 2462, 1743, 2560, 1743, 2720, 1789, 2813, 1840, 2864, 1998, 2940, 2079, 2940, 2113, 2929, 2176, 2865, 2226, 2767, 2288, 2704, 2352, 2673, 2416, 2673, 2463, 2704, 2479, 2735, 2479, 3148, 2479, 3246, 2504, 3288, 2525, 3313, 2559, 3328, 2600, 3328, 2632, 3314, 2650, 3298, 2752, 3096, 2837, 2926, 2863, 2896, 2990, 2832, 3153, 2832, 3214, 2800, 3277, 2736, 3312, 2673, 3312, 2463, 3282, 2400, 3232, 2351, 3199, 2334, 3118, 2334, 2851, 2469, 2767, 2512, 2703, 2512, 2637, 2478, 2592, 2431, 2544, 2335, -1, -1 };
    // checkpoints for level 4
    static final int[] checkpoints4 = { 2600, 1967, 2507, 1907, 2485, 1885, 2468, 1868, 2449, 1850, 2384, 1846, 2359, 1871, 2342, 1889, 2312, 1922, 2276, 1961, 2276, 2213, 2243, 2262, 2219, 2297, 2203, 2320, 2011, 2361, 1910, 2383, 1838, 2449, 1781, 2500, 1754, 2645, 1778, 2764, 1822, 2830, 1912, 2871, 2010, 2917, 2082, 2900, 2123, 2866, 2209, 2798, 2274, 2749, 2323, 2709, 2401, 2697, 2423, 2716, 2447, 2740, 2474, 2766, 2462, 3168, 2512, 3257, 2527, 3283, 2552, 3296, 2572, 3307, 2617, 3297, 2627, 3288, 2656, 3260, 2772, 3054, 2862, 2928, 2917, 2896, 3025, 2840, 3172, 2791, 3238, 2769, 3274, 2696, 3305, 2634, 3279, 2454, 3229, 2404, 3203, 2376, 3191, 2363, 3096, 2376, 2799, 2480, 2730, 2488, 2703, 2489, 2622, 2448, 2582, 2369, 2548, 2302, 2555, 2180 };
    // track outline for level 5
    static final int[] trackShape5 = { 2034, 367, 1775, 367, 1712, 400, 1679, 431, 1615, 464, 1535, 464, 1519, 455, 1376, 496, 1231, 496, 1150, 496, 1053, 445, 945, 335, 877, 304, 571, 304, 528, 305, 463, 335, 416, 383, 318, 574, 301, 590, 237, 623, 223, 637, 207, 672, 207, 768, 223, 800, 255, 830, 303, 846, 354, 846, 412, 814, 464, 814, 527, 851, 578,
            900, 615, 947, 646, 983, 688, 1007, 987, 1007, 1052, 1007, 1343, 864, 1404, 803, 1503, 752, 1614, 752, 1806, 847, 1914, 941, 2013, 986, 2066, 986, 2159, 944, 2301, 803, 2366, 737, 2384, 703, 2384, 522, 2384, 479, 2367, 447, 2304, 384, 2271, 367, -1, -1 };
    // checkpoints for level 5
    static final int[] checkpoints5 = { 1765, 398, 1690, 421, 1622, 441, 1570, 445, 1518, 470, 1501, 476, 1350, 490, 1219, 504, 1121, 460, 1048, 417, 900, 334, 861, 312, 555, 309, 516, 331, 460, 380, 400, 434, 299, 565, 265, 616, 243, 650, 230, 668, 224, 678, 229, 770, 257, 792, 293, 821, 335, 827, 378, 833, 440, 844, 495, 852, 553, 890,
            608, 925, 650, 951, 683, 973, 719, 995, 1005, 1001, 1089, 972, 1374, 832, 1448, 797, 1528, 757, 1627, 787, 1837, 869, 1973, 942, 2036, 976, 2096, 964, 2197, 894, 2328, 784, 2359, 713, 2376, 674, 2376, 503, 2351, 473, 2314, 429, 2277, 397, 2233, 358, 2014, 374 };
    // track outline for level 9
    static final int[] trackShape9 = { 1007, 399, 609, 399, 528, 399, 432, 303, 367, 303, 304, 368, 304, 1052, 304, 1183, 352, 1278, 415, 1344, 514, 1391, 752, 1391, 815, 1357, 847, 1325, 880, 1264, 880, 831, 896, 799, 926, 768, 958, 752, 1024, 752, 1054, 768, 1086, 799, 1104, 832, 1104, 1028, 1104, 1104, 1122, 1155, 1147, 1180, 1200, 1199, 1431, 1199, 1503, 1199, 1790, 1057, 1808, 1041, 1839, 991, 1839, 480, 1822, 448, 1791, 417, 1758, 399, 1633, 399, 1597, 417, 1569, 446, 1551, 479, 1551, 664, 1551, 734, 1535, 767, 1504, 800, 1472, 815, 1439, 815, 1407, 799, 1375, 767, 1360, 736, 1360, 481, 1343, 445, 1314, 417, 1280, 399, -1, -1 };
    // checkpoints for level 9
    static final int[] checkpoints9 = { 567, 379, 432, 328, 397, 327, 333, 358, 281, 443, 282, 1075, 339, 1219, 395, 1293, 468, 1395, 555, 1381, 757, 1371, 821, 1331, 847, 1297, 863, 1217, 901, 824, 927, 800, 950, 779, 977, 778, 1030, 782, 1060, 802, 1076, 828, 1079, 849, 1107, 1066, 1138, 1116, 1163, 1143, 1194, 1164, 1242, 1178, 1454, 1179, 1532, 1173, 1788, 1036, 1817, 1020, 1845, 967, 1824, 473, 1798, 437, 1768, 416, 1655, 409, 1624, 431, 1602, 444, 1582, 474, 1577, 511, 1555, 684, 1525, 743, 1515, 762, 1476, 779, 1458, 788, 1433, 781, 1411, 777, 1389, 742, 1377, 691, 1332, 476, 1307, 452, 1284, 434, 1266, 421, 944, 402 };
    /**
     * Maps level index to resource group: levels 0-2 use group 0, 3-5 group 1, 6-8 group 2 and 9
     * group 3. The group picks the theme name in Floor.themes and is the key for the load cache.
     */
    static final byte[] levelGroup = { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3 };
    // status byte mapping per level
    static final byte[][] statusTable = {
        statusCodesA, statusCodesA, statusCodesA,
        statusCodesC, statusCodesC, statusCodesC,
        statusCodesB, statusCodesB, statusCodesB,
        statusCodesD
    };
    /**
     * Indexed by level. Each outline ends in a -1, -1 pair, which pointX, pointY and setLevel use
     * to find its end and to close the loop back to point 0.
     */
    static final int[][] shapeTable = {
        trackShape0, trackShape1, trackShape2,
        trackShape3, trackShape4, trackShape5,
        trackShape6, trackShape7, trackShape8,
        trackShape9
    };
    // Path entries are groups of four: x, y, angle, scale.
    // An entry with -1 as its angle joins the track at the segment given in its second value.
    // path for level 3: one fixed point, then joins the track at segment 21
    static final int[] path3 = { 3361, 1260, 384,  72, -1, 21, -1, -1 };
    // path for level 4: one fixed point, then joins the track at segment 41
    static final int[] path4 = { 2514, 3039, 384,  72, -1, 41, -1, -1 };
    // path for level 5: five fixed points, then joins the track at segment 11
    static final int[] path5 = { 1520, 456, 160, 104, 1247, 319, 192, 104, 1200, 271, 160, 104, 1136, 240, 128, 72, 1007, 240, 96, 104, -1, 11, -1, -1 };
    /**
     * Only levels 3, 4 and 5 have a path; setLevel skips path setup where the entry is null.
     */
    static final int[][] pathTable = { null, null, null, path3, path4, path5, null, null, null, null };
    // checkpoint tables per level
    static final int[][] checkpointTable = {
        checkpoints0, checkpoints1, checkpoints2,
        checkpoints3, checkpoints4, checkpoints5,
        checkpoints6, checkpoints7, checkpoints8,
        checkpoints9
    };

    /**
     * Only stores the view; no level is set up until setLevel and loadLevelData are called.
     */
    LevelMap(RaceTrack track) {
        this.view = track;
    }

    /**
     * Returns outline point index of the current level in 1024-scaled units, e.g. level 0, index 0
     * gives 1040 * 1024 = 1064960.
     */
    int pointX(int index) {
        int[] shape = shapeTable[level];
        // The terminator pair yields -1 rather than -1024, so callers can tell the end of the
        // outline from a real point.
        if (shape[index * 2 + 0] == -1) {
            return -1;
        } else {
            return 1024 * shape[index * 2 + 0];
        }
    }

    /**
     * Gives the y value matching pointX, scaled by 1024.
     */
    int pointY(int index) {
        int[] shape = shapeTable[level];
        // Tests the x half of the pair; this is enough because the terminator pair has -1 in both
        // halves.
        if (shape[index * 2 + 0] == -1) {
            return -1;
        } else {
            return 1024 * shape[index * 2 + 1];
        }
    }

    /**
     * Fills RaceTrack's checkpoint, segment and path tables for one level. The order of steps
     * matters: segment angles and the sentinel come first, then squared lengths, then the path,
     * which copies segment angles and scales.
     */
    void setLevel(int newLevel) {
        level = newLevel;
        // Checkpoints are scaled by 1024 like the outline, e.g. level 0's first value 553 becomes
        // 566272. The copy writes only as many entries as this level's table has.
        int[] checkpoints = checkpointTable[newLevel];
        int length = checkpoints.length;

        for (int index = 0; index < length; ++index) {
            if (checkpoints[index] != -1) {
                RaceTrack.checkpoints[index] = checkpoints[index] * 1024;
            } else {
                RaceTrack.checkpoints[index] = -1;
            }
        }

        int[] shape = shapeTable[newLevel];
        // Counts the terminator pair as well. trackShape0 has 44 ints, so 22 pairs: 21 real
        // points, segments 0 to 20, and the sentinel slot at index 21.
        int pointCount = shape.length / 2;

        for (int segment = 0; segment < pointCount - 1; ++segment) {
            int next = segment + 1;
            // The last real point has the terminator as its successor, so its segment wraps to
            // point 0 and closes the loop. For level 0, segment 20 runs from (1358, 144) back to
            // (1040, 144).
            if (shape[next * 2 + 0] == -1) {
                next = 0;
            }

            // Differences are taken in unscaled map units. For level 0, segment 0 goes from (1040,
            // 144) to (568, 144), so angleOf gets dx -472 and dy 0.
            short angle = (short) RaceTrack.angleOf(shape[next * 2 + 0] - shape[segment * 2 + 0], shape[next * 2 + 1] - shape[segment * 2 + 1]);
            RaceTrack.segmentAngles[segment] = angle;
            // narrower scale near the axis-aligned directions
            int scale = 104;
            // Angles above 509 or below 3, or in 126-130, 254-258 or 382-386, get scale 72; all
            // others get 104.
            if (angle > 509 || angle < 3) {
                scale = 72;
            }

            if (angle > 125 && angle < 131) {
                scale = 72;
            }

            if (angle > 253 && angle < 259) {
                scale = 72;
            }

            if (angle > 381 && angle < 387) {
                scale = 72;
            }

            // Stored 1024-scaled like the positions, so a scale of 72 becomes 73728.
            RaceTrack.segmentScales[segment] = 1024 * scale;
        }

        // Marks the end of the segment list. The length loop below tests for it to find the
        // wrapping segment, so it must be written before that loop runs.
        RaceTrack.segmentAngles[pointCount - 1] = -1;

        // squared segment lengths
        for (int segment = 0; segment < pointCount - 1; ++segment) {
            // Wraps the last segment to point 0 here too, found through the angle sentinel instead
            // of the outline's terminator.
            int next = segment + 1;
            if (RaceTrack.segmentAngles[next] == -1) {
                next = 0;
            }

            // Dividing by 1024 before squaring keeps the result in map units and within int range.
            // Level 0's segment 0 is 472 units long, giving 222784; squaring the unscaled 483328
            // would overflow.
            int dx = (this.view.trackX(segment) - this.view.trackX(next)) / 1024;
            int dy = (this.view.trackY(segment) - this.view.trackY(next)) / 1024;
            RaceTrack.segmentLengths[segment] = dx * dx + dy * dy;
        }

        // Path entries are read in groups of four, and each is either a fixed point or a join onto
        // the track.
        int[] boxes = pathTable[newLevel];
        if (boxes != null) {
            // path3 has 8 ints, so 2 entries: a fixed point at (3361, 1260) with angle 384 and
            // scale 72, then a join at segment 21.
            int boxCount = boxes.length / 4;
            for (int box = 0; box < boxCount; ++box) {
                // Fixed points are scaled by 1024 in position and scale; their angle is kept as
                // given.
                if (boxes[box * 4 + 2] != -1) {
                    RaceTrack.pathX[box] = 1024 * boxes[box * 4 + 0];
                    RaceTrack.pathY[box] = 1024 * boxes[box * 4 + 1];
                    RaceTrack.pathAngles[box] = (short) boxes[box * 4 + 2];
                    RaceTrack.pathScales[box] = 1024 * boxes[box * 4 + 3];
                } else {
                    // The second value of a joining entry is a segment number, not a y position.
                    int segment = boxes[box * 4 + 1];
                    // Records the joined segment on the view before its position is read from the
                    // track.
                    this.view.segmentIndex = segment;
                    // The joining entry takes the track's position, angle and scale at that
                    // segment, so the path ends exactly on the track.
                    RaceTrack.pathX[box] = this.view.trackX(segment);
                    RaceTrack.pathY[box] = this.view.trackY(segment);
                    RaceTrack.pathAngles[box] = RaceTrack.segmentAngles[segment];
                    RaceTrack.pathScales[box] = RaceTrack.segmentScales[segment];
                    // Fills the slot after the joining entry with -1 in all four tables to mark
                    // the end of the path.
                    RaceTrack.pathX[box + 1] = -1;
                    RaceTrack.pathY[box + 1] = -1;
                    RaceTrack.pathAngles[box + 1] = -1;
                    RaceTrack.pathScales[box + 1] = -1;
                }
            }

            // Computes squared distances between consecutive path entries in map units, the same
            // way as the segment lengths.
            for (int box = 0; box < boxCount - 1; ++box) {
                int next = box + 1;
                int dx = (RaceTrack.pathX[box] - RaceTrack.pathX[next]) / 1024;
                int dy = (RaceTrack.pathY[box] - RaceTrack.pathY[next]) / 1024;
                if (RaceTrack.pathAngles[next] == -1) {
                    int segment = RaceTrack.pathY[next];
                    dx = (RaceTrack.pathX[box] - this.view.trackX(segment)) / 1024;
                    dy = (RaceTrack.pathY[box] - this.view.trackY(segment)) / 1024;
                }
                // For path5's first two fixed points, (1520, 456) and (1247, 319), this gives 273
                // squared plus 137 squared, or 93298.
                RaceTrack.pathLengths[box] = dx * dx + dy * dy;
            }
        }

    }

    /**
     * Loads the tile map and status grid shared by a level's group. Levels in one group always
     * share a status table (A for 0-2, C for 3-5, B for 6-8, D for 9), so skipping a reload within
     * a group keeps the mapped status values correct.
     */
    public void loadLevelData(int levelIndex) {
        int firstByte = 0;
        int secondByte = 0;
        int startColumn = 0;
        int startRow = 0;
        // Returns early when the group was loaded by the last call, so moving between levels of
        // one group keeps the tile map already in place.
        if (currentGroup == levelGroup[levelIndex]) {
            return;
        }
        // The group is recorded before the resources are read.
        currentGroup = levelGroup[levelIndex];

        try {
            // The resource is the group's theme name from Floor.themes with ".bin" appended.
            stream = this.getClass().getResourceAsStream(new StringBuffer().append(Floor.themes[levelGroup[levelIndex]]).append(".bin").toString());
            // The header holds three bytes: map width, map height, then the value kept in stage.
            // The tile bytes follow.
            firstByte = stream.read();
            secondByte = stream.read();
            this.stage = (byte) stream.read();
            int position = 0;
            int read;
            // Copies every remaining byte, one per tile, into Floor.tileMap until the stream
            // returns -1 at its end.
            while ((read = stream.read()) != -1) {
                Floor.tileMap[position++] = (byte) read;
            }
        } catch (Exception e) {
        }
        // Closing runs in its own try, so a null or failed stream leaves the values read so far in
        // place.
        try {
            stream.close();
        } catch (Exception e) {
        }

        // Applies the header even if reading failed. Width and height then stay 0 if the stream
        // never opened.
        Floor.fillIndex = this.stage;
        Floor.mapWidth = firstByte;
        Floor.mapHeight = secondByte;
        // startColumn and startRow are set only at their declarations, so the start position comes
        // from them times 32 times 1024.
        RaceTrack.startX = startColumn * 32 * 1024;
        RaceTrack.startY = startRow * 32 * 1024;

        try {
            // The status mapping is chosen per level index, while the file is chosen per group.
            byte[] statusCodes = statusTable[levelIndex];
            // Uses the same theme name with "_status.bin" appended, and has the same three-byte
            // header as the tile map.
            stream = this.getClass().getResourceAsStream(new StringBuffer().append(Floor.themes[levelGroup[levelIndex]]).append("_status.bin").toString());
            firstByte = stream.read();
            secondByte = stream.read();
            // The third header byte of the status file is read and discarded.
            stream.read();
            int position = 0;
            int read;
            while ((read = stream.read()) != -1) {
                // Each raw byte indexes a three-entry table, so raw values 0, 1 and 2 are mapped.
                // For levels 3-5, raw 1 becomes 5 and raw 2 becomes 1. Any other value throws, and
                // the catch below ends the copy at that point.
                RaceTrack.statusFlags[position++] = statusCodes[(byte) read];
            }
        } catch (Exception e) {
        }
        // Closed in its own try for the same reason as the tile map stream.
        try {
            stream.close();
        } catch (Exception e) {
        }

        // The status grid size goes to the view, whereas the tile map size went to Floor.
        this.view.statusWidth = firstByte;
        this.view.statusHeight = secondByte;
    }
}
