/*
 * Builds, on first use, one static list of symbol emoticon entries, each made by
 * EmotIconGridData.fromCodeId from a Unicode code point and a drawable resource, and an id index
 * over that list. getData() fills the list, and getData(int) builds the index by calling getData()
 * the first time it runs, so either method may be called first. Neither cache is reset to null
 * anywhere in this class, so once built they are reused for the life of the class. Every caller
 * gets the same list object, so a change one caller makes is seen by all later callers.
 */
package quarivik.jeeoplus.core.ui.emoticons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quarivik.jeeoplus.core.R;
import quarivik.jeeoplus.core.ui.BaseChatToolsData;

/**
 * Static holder for the symbols emoticon set, tab 7 of the emoticon tools. Like the other sets,
 * it is only used through its static methods.
 */
public abstract class EmotIconSymbols {

    /**
     * Id-to-entry index, built from mDataList on the first call to getData(int).
     */
    private static Map<Integer, BaseChatToolsData> mDataMap;
    /**
     * Filled once on the first call to getData(). Later calls return this same list object.
     */
    private static List<BaseChatToolsData> mDataList;

    /**
     * Returns entries in the order the add lines run, which is not code point order (0x1F4F4 comes
     * before 0x1F4F3 below). Moving an add line moves that entry's position in the returned list
     * and its index in any loop over it.
     */
    public static List<BaseChatToolsData> getData(){
        // This null check is the only thing that decides whether to fill the list. There is no
        // other flag, so the list is built on the first call and returned as it stands on every
        // later call.
        if(mDataList==null) {
            // The field is set before the adds run. If one fromCodeId call throws, mDataList stays
            // non-null with only the entries added so far, and later calls return that partial
            // list instead of building it again.
            mDataList = new ArrayList<BaseChatToolsData>();
            // Each entry pairs a code point with the drawable named after the same hex digits.
            // Code points that an earlier set in EmotIconHelper already holds are left out.
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2763, R.drawable.emoji_2763));
            // Every entry passes the same first two arguments, 0 and 7; only the code point and
            // the drawable change. Code points above 0xFFFF, such as 0x1F49F here, need two Java
            // chars (a surrogate pair) in a String, while 0x2763 needs one; the int argument holds
            // either kind.
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F49F, R.drawable.emoji_1f49f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x262E, R.drawable.emoji_262e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x271D, R.drawable.emoji_271d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x262A, R.drawable.emoji_262a));
            // A new entry needs a drawable of the matching name in the project. R.drawable only
            // has fields for resources that exist, so a missing emoji_ drawable stops the build
            // rather than failing at run time.
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F549, R.drawable.emoji_1f549));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2638, R.drawable.emoji_2638));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2721, R.drawable.emoji_2721));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F52F, R.drawable.emoji_1f52f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F54E, R.drawable.emoji_1f54e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x262F, R.drawable.emoji_262f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2626, R.drawable.emoji_2626));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F6D0, R.drawable.emoji_1f6d0));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x26CE, R.drawable.emoji_26ce));
            // From here to 0x2653 the twelve code points are consecutive, each one more than the
            // one before, starting at 0x2648.
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2648, R.drawable.emoji_2648));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2649, R.drawable.emoji_2649));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x264A, R.drawable.emoji_264a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x264B, R.drawable.emoji_264b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x264C, R.drawable.emoji_264c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x264D, R.drawable.emoji_264d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x264E, R.drawable.emoji_264e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x264F, R.drawable.emoji_264f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2650, R.drawable.emoji_2650));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2651, R.drawable.emoji_2651));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2652, R.drawable.emoji_2652));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2653, R.drawable.emoji_2653));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F194, R.drawable.emoji_1f194));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x269B, R.drawable.emoji_269b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F251, R.drawable.emoji_1f251));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2622, R.drawable.emoji_2622));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2623, R.drawable.emoji_2623));
            // These two are in descending order, 0x1F4F4 then 0x1F4F3; the list keeps whatever
            // order the add lines have.
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F4F4, R.drawable.emoji_1f4f4));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F4F3, R.drawable.emoji_1f4f3));
            // The next five are out of numeric order (0x1F236, 0x1F21A, 0x1F238, 0x1F23A,
            // 0x1F237). Sorting them would change where they appear in the returned list.
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F236, R.drawable.emoji_1f236));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F21A, R.drawable.emoji_1f21a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F238, R.drawable.emoji_1f238));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F23A, R.drawable.emoji_1f23a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F237, R.drawable.emoji_1f237));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2734, R.drawable.emoji_2734));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F19A, R.drawable.emoji_1f19a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F4AE, R.drawable.emoji_1f4ae));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F250, R.drawable.emoji_1f250));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x3299, R.drawable.emoji_3299));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x3297, R.drawable.emoji_3297));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F234, R.drawable.emoji_1f234));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F235, R.drawable.emoji_1f235));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F239, R.drawable.emoji_1f239));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F232, R.drawable.emoji_1f232));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F170, R.drawable.emoji_1f170));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F171, R.drawable.emoji_1f171));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F18E, R.drawable.emoji_1f18e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F191, R.drawable.emoji_1f191));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F17E, R.drawable.emoji_1f17e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F198, R.drawable.emoji_1f198));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x274C, R.drawable.emoji_274c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2B55, R.drawable.emoji_2b55));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x26D4, R.drawable.emoji_26d4));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F6AB, R.drawable.emoji_1f6ab));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F4AF, R.drawable.emoji_1f4af));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F6B7, R.drawable.emoji_1f6b7));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F6AF, R.drawable.emoji_1f6af));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F6B3, R.drawable.emoji_1f6b3));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F6B1, R.drawable.emoji_1f6b1));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F51E, R.drawable.emoji_1f51e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F4F5, R.drawable.emoji_1f4f5));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F6AD, R.drawable.emoji_1f6ad));
            // 0x2757, 0x2755, 0x2753 and 0x2754 are added in this order, not ascending.
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2757, R.drawable.emoji_2757));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2755, R.drawable.emoji_2755));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2753, R.drawable.emoji_2753));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2754, R.drawable.emoji_2754));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x203C, R.drawable.emoji_203c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2049, R.drawable.emoji_2049));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x303D, R.drawable.emoji_303d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F6B8, R.drawable.emoji_1f6b8));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F531, R.drawable.emoji_1f531));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x269C, R.drawable.emoji_269c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x267B, R.drawable.emoji_267b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2705, R.drawable.emoji_2705));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F22F, R.drawable.emoji_1f22f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F4B9, R.drawable.emoji_1f4b9));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2747, R.drawable.emoji_2747));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2733, R.drawable.emoji_2733));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x274E, R.drawable.emoji_274e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F4A0, R.drawable.emoji_1f4a0));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x24C2, R.drawable.emoji_24c2));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F3E7, R.drawable.emoji_1f3e7));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F6BE, R.drawable.emoji_1f6be));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x267F, R.drawable.emoji_267f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F17F, R.drawable.emoji_1f17f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F233, R.drawable.emoji_1f233));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F202, R.drawable.emoji_1f202));
            // 0x1F6C2 to 0x1F6C5 are four consecutive code points in ascending order.
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F6C2, R.drawable.emoji_1f6c2));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F6C3, R.drawable.emoji_1f6c3));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F6C4, R.drawable.emoji_1f6c4));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F6C5, R.drawable.emoji_1f6c5));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F6B9, R.drawable.emoji_1f6b9));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F6BA, R.drawable.emoji_1f6ba));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F6BC, R.drawable.emoji_1f6bc));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F6BB, R.drawable.emoji_1f6bb));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F6AE, R.drawable.emoji_1f6ae));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F3A6, R.drawable.emoji_1f3a6));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F4F6, R.drawable.emoji_1f4f6));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F201, R.drawable.emoji_1f201));
            // The entries from here to 0x1F193 are placed 0x1F196, 0x1F197, 0x1F199, 0x1F192,
            // 0x1F195, 0x1F193, again not in numeric order.
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F196, R.drawable.emoji_1f196));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F197, R.drawable.emoji_1f197));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F199, R.drawable.emoji_1f199));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F192, R.drawable.emoji_1f192));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F195, R.drawable.emoji_1f195));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F193, R.drawable.emoji_1f193));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F51F, R.drawable.emoji_1f51f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F522, R.drawable.emoji_1f522));
            // This stretch mixes two ranges: 0x25B6 first, then eight entries between 0x23E9 and
            // 0x23FA in a chosen order.
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x25B6, R.drawable.emoji_25b6));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x23F8, R.drawable.emoji_23f8));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x23EF, R.drawable.emoji_23ef));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x23F9, R.drawable.emoji_23f9));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x23FA, R.drawable.emoji_23fa));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x23ED, R.drawable.emoji_23ed));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x23EE, R.drawable.emoji_23ee));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x23E9, R.drawable.emoji_23e9));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x23EA, R.drawable.emoji_23ea));
            // 0x1F500, 0x1F501 and 0x1F502 are consecutive.
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F500, R.drawable.emoji_1f500));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F501, R.drawable.emoji_1f501));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F502, R.drawable.emoji_1f502));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x25C0, R.drawable.emoji_25c0));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F53C, R.drawable.emoji_1f53c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F53D, R.drawable.emoji_1f53d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x23EB, R.drawable.emoji_23eb));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x23EC, R.drawable.emoji_23ec));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x27A1, R.drawable.emoji_27a1));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2B05, R.drawable.emoji_2b05));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2B06, R.drawable.emoji_2b06));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2B07, R.drawable.emoji_2b07));
            // These six cover 0x2194 through 0x2199 once each, listed as 0x2197, 0x2198, 0x2199,
            // 0x2196, 0x2195, 0x2194.
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2197, R.drawable.emoji_2197));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2198, R.drawable.emoji_2198));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2199, R.drawable.emoji_2199));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2196, R.drawable.emoji_2196));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2195, R.drawable.emoji_2195));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2194, R.drawable.emoji_2194));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F504, R.drawable.emoji_1f504));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x21AA, R.drawable.emoji_21aa));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x21A9, R.drawable.emoji_21a9));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2934, R.drawable.emoji_2934));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2935, R.drawable.emoji_2935));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2139, R.drawable.emoji_2139));
            // 0x1F524, 0x1F521, 0x1F520 and 0x1F523 follow in that order, while 0x1F522 sits
            // earlier in the list, after 0x1F51F.
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F524, R.drawable.emoji_1f524));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F521, R.drawable.emoji_1f521));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F520, R.drawable.emoji_1f520));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F523, R.drawable.emoji_1f523));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x3030, R.drawable.emoji_3030));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x27B0, R.drawable.emoji_27b0));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x27BF, R.drawable.emoji_27bf));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2714, R.drawable.emoji_2714));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F503, R.drawable.emoji_1f503));
            // 0x2795, 0x2796 and 0x2797 are consecutive; 0x2716 follows them out of order.
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2795, R.drawable.emoji_2795));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2796, R.drawable.emoji_2796));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2797, R.drawable.emoji_2797));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2716, R.drawable.emoji_2716));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F4B2, R.drawable.emoji_1f4b2));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F4B1, R.drawable.emoji_1f4b1));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2122, R.drawable.emoji_2122));
            // 0x1F519 through 0x1F51D appear once each, listed as 0x1F51A, 0x1F519, 0x1F51B,
            // 0x1F51D, 0x1F51C.
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F51A, R.drawable.emoji_1f51a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F519, R.drawable.emoji_1f519));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F51B, R.drawable.emoji_1f51b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F51D, R.drawable.emoji_1f51d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F51C, R.drawable.emoji_1f51c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2611, R.drawable.emoji_2611));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F518, R.drawable.emoji_1f518));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x26AA, R.drawable.emoji_26aa));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x26AB, R.drawable.emoji_26ab));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F534, R.drawable.emoji_1f534));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F535, R.drawable.emoji_1f535));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F53A, R.drawable.emoji_1f53a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F53B, R.drawable.emoji_1f53b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F538, R.drawable.emoji_1f538));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F539, R.drawable.emoji_1f539));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F536, R.drawable.emoji_1f536));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F537, R.drawable.emoji_1f537));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F533, R.drawable.emoji_1f533));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F532, R.drawable.emoji_1f532));
            // Eight entries follow: 0x25AA and 0x25AB, then 0x25FE down to 0x25FB in descending
            // order, then 0x2B1B and 0x2B1C.
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x25AA, R.drawable.emoji_25aa));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x25AB, R.drawable.emoji_25ab));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x25FE, R.drawable.emoji_25fe));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x25FD, R.drawable.emoji_25fd));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x25FC, R.drawable.emoji_25fc));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x25FB, R.drawable.emoji_25fb));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2B1B, R.drawable.emoji_2b1b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2B1C, R.drawable.emoji_2b1c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F5EF, R.drawable.emoji_1f5ef));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2660, R.drawable.emoji_2660));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2663, R.drawable.emoji_2663));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2665, R.drawable.emoji_2665));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x2666, R.drawable.emoji_2666));
            // From here to the end, 24 entries cover 0x1F550 through 0x1F567 in ascending order
            // with no gap: 16 from 0x1F550 to 0x1F55F, then 8 from 0x1F560 to 0x1F567.
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F550, R.drawable.emoji_1f550));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F551, R.drawable.emoji_1f551));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F552, R.drawable.emoji_1f552));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F553, R.drawable.emoji_1f553));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F554, R.drawable.emoji_1f554));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F555, R.drawable.emoji_1f555));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F556, R.drawable.emoji_1f556));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F557, R.drawable.emoji_1f557));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F558, R.drawable.emoji_1f558));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F559, R.drawable.emoji_1f559));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F55A, R.drawable.emoji_1f55a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F55B, R.drawable.emoji_1f55b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F55C, R.drawable.emoji_1f55c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F55D, R.drawable.emoji_1f55d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F55E, R.drawable.emoji_1f55e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F55F, R.drawable.emoji_1f55f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F560, R.drawable.emoji_1f560));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F561, R.drawable.emoji_1f561));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F562, R.drawable.emoji_1f562));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F563, R.drawable.emoji_1f563));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F564, R.drawable.emoji_1f564));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F565, R.drawable.emoji_1f565));
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F566, R.drawable.emoji_1f566));
            // This is the last add. The block adds 216 entries in all, from 0x2763 through
            // 0x1F567, so after the first call the list holds 216 entries unless a fromCodeId call
            // threw.
            mDataList.add(EmotIconGridData.fromCodeId(0, 7, 0x1F567, R.drawable.emoji_1f567));
        }
        // The same list object is returned each time, not a copy. A caller that adds or removes
        // entries changes what every later caller gets.
        return mDataList;
    }

    /**
     * Returns the entry whose getDataId() equals dataId, or null if no entry has that id.
     */
    public static BaseChatToolsData getData(int dataId){
        // The index is created lazily and only once, from the list as it is at that moment.
        // Entries added to the list afterwards are not found by this method.
        if(mDataMap==null){
            mDataMap = new HashMap<Integer, BaseChatToolsData>();
            // Calling getData() here fills the list first if needed, so getData(int) works even
            // when it is the first call on the class.
            for (BaseChatToolsData data:getData()) {
                // The int id is boxed to an Integer key. If two entries return the same id, put
                // keeps the later one in list order, so this method returns that entry and never
                // the earlier one.
                mDataMap.put(data.getDataId(), data);
            }
        }

        // HashMap.get returns null for an id that no entry has, so callers must check for null
        // before using the result.
        return mDataMap.get(dataId);
    }
}
