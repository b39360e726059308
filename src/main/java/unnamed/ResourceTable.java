package unnamed;

/**
 * The image table: entry i of IMAGE_NAMES is image id i, loaded as IMAGE_TYPES[i] says (1 a plain
 * PNG "/" + name + ".png", 2 a .plte palette variant, 4 a streamed pack entry "name|pack|entry",
 * 5 a packed palette entry "name|pack|entry|dataId"). Packed entries are stored without
 * PNG_HEADER and PNG_TRAILER, which SpriteRenderer puts back around them.
 */
public interface ResourceTable
{
    /**
     * Ids 0 to 181 are drawn by number (58 to 60 digits, 140 menu background, 37 dialog frame, ...);
     * their file names are not known, so each is named after its id for now. The named images
     * that the code loads follow.
     */
    String[] IMAGE_NAMES = {
        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19",
        "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32", "33", "34", "35", "36", "37", "38", "39",
        "40", "41", "42", "43", "44", "45", "46", "47", "48", "49", "50", "51", "52", "53", "54", "55", "56", "57", "58", "59",
        "60", "61", "62", "63", "64", "65", "66", "67", "68", "69", "70", "71", "72", "73", "74", "75", "76", "77", "78", "79",
        "80", "81", "82", "83", "84", "85", "86", "87", "88", "89", "90", "91", "92", "93", "94", "95", "96", "97", "98", "99",
        "100", "101", "102", "103", "104", "105", "106", "107", "108", "109", "110", "111", "112", "113", "114", "115", "116", "117", "118", "119",
        "120", "121", "122", "123", "124", "125", "126", "127", "128", "129", "130", "131", "132", "133", "134", "135", "136", "137", "138", "139",
        "140", "141", "142", "143", "144", "145", "146", "147", "148", "149", "150", "151", "152", "153", "154", "155", "156", "157", "158", "159",
        "160", "161", "162", "163", "164", "165", "166", "167", "168", "169", "170", "171", "172", "173", "174", "175", "176", "177", "178", "179",
        "180", "181",
        "mainmenu", "actor1", "effect", "lj", "goods", "ui/next", "ui/map_role", "xgg", "cxdh", "shengji",
        "passivity", "elite", "djts", "fly", "taohao", "look", "leaf", "arrow", "ann", "dtcs",
        "dtcs_p0", "dtcs_p1", "map/yun", "box", "ysgj", "npcxs", "skill1", "skill2", "skill3", "skill4",
        "skill5", "skill6", "skill7", "skill8", "skill9", "skill10", "logo", "map/t1"
    };

    /**
     * One type per name, at the same index. 182 numbered and 38 named images make 220 entries, all
     * of type 1 (plain PNG). An image added to IMAGE_NAMES needs its type added here at the same
     * position.
     */
    byte[] IMAGE_TYPES = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };

    /**
     * Empty, as no entry above is of a packed type (4 or 5).
     */
    String[] PACK_NAMES = {};

    /** The PNG signature. */
    byte[] PNG_HEADER = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    /** The IEND chunk: length 0, "IEND", CRC. */
    byte[] PNG_TRAILER = {0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82};
}
