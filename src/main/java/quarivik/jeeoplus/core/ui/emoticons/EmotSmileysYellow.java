/*
 * Supplies a fixed table of fifty-five emoticon entries whose integer codes run from 389120 to
 * 389174, each tied to a drawable, and translates those codes into other code points. getData()
 * fills a static list on its first call and reuses it afterwards. getData(int) fills a static map
 * from that list on its own first call, so a lookup builds the list first when no earlier call
 * has. mapCodePoint is a plain switch and shares no state with either cache. The codes end at
 * 389174, one below the 389175 where EmotSmileysBlack's codes begin, so the two tables share no
 * code.
 */
package quarivik.jeeoplus.core.ui.emoticons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quarivik.jeeoplus.core.R;
import quarivik.jeeoplus.core.ui.BaseChatToolsData;

/**
 * 表情库
 */
public abstract class EmotSmileysYellow {

    /**
     * Holds the fifty-five entries in the order they are added; stays null until getData() runs,
     * after which the same list object is handed to every caller.
     */
    private static List<BaseChatToolsData> mDataList;
    /**
     * Index from getDataId() to entry, filled lazily from mDataList by getData(int) and never
     * rebuilt afterwards, so entries added to the list after that point are not found by id.
     */
    private static Map<Integer, BaseChatToolsData> mDataMap;

    /**
     * 获取全部表情
     * @return 表情列表
     */
    public static List<BaseChatToolsData> getData() {
        // Only a call that finds the list null builds it; every other call returns the cached list
        // directly.
        if (mDataList == null) {
            mDataList = new ArrayList<>();
            // Each entry passes 0 and 0 as its first two arguments, then the code and its
            // drawable. A code's hexadecimal form is the drawable's suffix: 389120 is 0x5F000 and
            // uses emoji_5f000, and 389130 is 0x5F00A and uses emoji_5f00a.
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389120, R.drawable.emoji_5f000));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389121, R.drawable.emoji_5f001));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389122, R.drawable.emoji_5f002));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389123, R.drawable.emoji_5f003));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389124, R.drawable.emoji_5f004));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389125, R.drawable.emoji_5f005));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389126, R.drawable.emoji_5f006));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389127, R.drawable.emoji_5f007));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389128, R.drawable.emoji_5f008));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389129, R.drawable.emoji_5f009));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389130, R.drawable.emoji_5f00a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389131, R.drawable.emoji_5f00b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389132, R.drawable.emoji_5f00c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389133, R.drawable.emoji_5f00d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389134, R.drawable.emoji_5f00e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389135, R.drawable.emoji_5f00f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389136, R.drawable.emoji_5f010));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389137, R.drawable.emoji_5f011));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389138, R.drawable.emoji_5f012));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389139, R.drawable.emoji_5f013));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389140, R.drawable.emoji_5f014));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389141, R.drawable.emoji_5f015));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389142, R.drawable.emoji_5f016));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389143, R.drawable.emoji_5f017));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389144, R.drawable.emoji_5f018));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389145, R.drawable.emoji_5f019));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389146, R.drawable.emoji_5f01a));
            // Codes rise by one per line with no gaps, so inserting or removing an entry here
            // shifts the position of every later entry in the returned list.
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389147, R.drawable.emoji_5f01b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389148, R.drawable.emoji_5f01c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389149, R.drawable.emoji_5f01d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389150, R.drawable.emoji_5f01e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389151, R.drawable.emoji_5f01f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389152, R.drawable.emoji_5f020));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389153, R.drawable.emoji_5f021));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389154, R.drawable.emoji_5f022));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389155, R.drawable.emoji_5f023));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389156, R.drawable.emoji_5f024));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389157, R.drawable.emoji_5f025));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389158, R.drawable.emoji_5f026));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389159, R.drawable.emoji_5f027));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389160, R.drawable.emoji_5f028));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389161, R.drawable.emoji_5f029));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389162, R.drawable.emoji_5f02a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389163, R.drawable.emoji_5f02b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389164, R.drawable.emoji_5f02c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389165, R.drawable.emoji_5f02d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389166, R.drawable.emoji_5f02e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389167, R.drawable.emoji_5f02f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389168, R.drawable.emoji_5f030));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389169, R.drawable.emoji_5f031));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389170, R.drawable.emoji_5f032));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389171, R.drawable.emoji_5f033));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389172, R.drawable.emoji_5f034));
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389173, R.drawable.emoji_5f035));
            // 389174 is 0x5F036, the last code in this table and the last case in mapCodePoint.
            mDataList.add(EmotIconGridData.fromCodeId(0, 0, 389174, R.drawable.emoji_5f036));
        }
        // Returns the live cached list, not a copy, so changes made through it persist for all
        // callers.
        return mDataList;
    }

    /**
     * 获取单个表情
     * @param dataId 表情id
     * @return 对应的表情资源或null
     */
    public static BaseChatToolsData getData(int dataId) {
        // Building the map calls getData(), so a lookup made before any list request still creates
        // all fifty-five entries first.
        if (mDataMap == null) {
            mDataMap = new HashMap<>();
            for (BaseChatToolsData data : getData()) {
                // Entries with equal getDataId() values would overwrite each other, leaving the
                // one added last.
                mDataMap.put(data.getDataId(), data);
            }
        }
        // HashMap.get yields null when no entry's getDataId() equals dataId, so callers must
        // handle a null result for unknown ids.
        return mDataMap.get(dataId);
    }

    /**
     * 将内部表情码点映射为标准Unicode码点，未知码点原样返回
     */
    public static int mapCodePoint(final int consolidateCodePoint) {
        // Defaulting to the input means a code with no case, such as 0 or the black table's
        // 389175, is returned unchanged.
        int realCodePoint = consolidateCodePoint;
        // Fifty-five cases, one for each code from 389120 to 389174 registered in getData().
        switch (consolidateCodePoint) {
            case 389120:
                // 389120 yields 128514, the same result the black table gives for 389201, so equal
                // outputs can come from codes in different tables.
                realCodePoint = 128514;
                break;
            case 389121:
                realCodePoint = 128517;
                break;
            // 389122 and 389125 both yield 128524; this table has several such pairs, so its
            // outputs are not unique and cannot be mapped back to a single code.
            case 389122:
                realCodePoint = 128524;
                break;
            case 389123:
                realCodePoint = 128556;
                break;
            case 389124:
                realCodePoint = 128561;
                break;
            case 389125:
                realCodePoint = 128524;
                break;
            case 389126:
                realCodePoint = 128521;
                break;
            case 389127:
                realCodePoint = 128536;
                break;
            case 389128:
                realCodePoint = 128525;
                break;
            case 389129:
                realCodePoint = 128522;
                break;
            // 389130 and 389143 share the result 128544.
            case 389130:
                realCodePoint = 128544;
                break;
            // 389131, 389137 and 389144 all yield 128552, the only result that three codes share
            // in this table.
            case 389131:
                realCodePoint = 128552;
                break;
            case 389132:
                realCodePoint = 128577;
                break;
            case 389133:
                realCodePoint = 128539;
                break;
            case 389134:
                realCodePoint = 128559;
                break;
            case 389135:
                realCodePoint = 128558;
                break;
            case 389136:
                realCodePoint = 128546;
                break;
            case 389137:
                realCodePoint = 128552;
                break;
            case 389138:
                realCodePoint = 128549;
                break;
            case 389139:
                realCodePoint = 128562;
                break;
            case 389140:
                realCodePoint = 128515;
                break;
            // 389141 yields 9786 and 389152 yields 9995; these two are the only results here below
            // 65536 that fit in a single Java char, while every other result needs a surrogate
            // pair when placed in a String.
            case 389141:
                realCodePoint = 9786;
                break;
            case 389142:
                realCodePoint = 128567;
                break;
            case 389143:
                realCodePoint = 128544;
                break;
            case 389144:
                realCodePoint = 128552;
                break;
            case 389145:
                realCodePoint = 129303;
                break;
            case 389146:
                realCodePoint = 129312;
                break;
            case 389147:
                realCodePoint = 128527;
                break;
            // 389148 and 389151 both yield 128526.
            case 389148:
                realCodePoint = 128526;
                break;
            case 389149:
                realCodePoint = 127911;
                break;
            case 389150:
                realCodePoint = 128578;
                break;
            case 389151:
                realCodePoint = 128526;
                break;
            case 389152:
                realCodePoint = 9995;
                break;
            case 389153:
                realCodePoint = 128519;
                break;
            case 389154:
                realCodePoint = 128564;
                break;
            case 389155:
                realCodePoint = 128529;
                break;
            case 389156:
                realCodePoint = 128077;
                break;
            case 389157:
                realCodePoint = 128078;
                break;
            case 389158:
                realCodePoint = 129316;
                break;
            case 389159:
                realCodePoint = 129298;
                break;
            case 389160:
                realCodePoint = 128541;
                break;
            // 389161 yields 128539, the same as 389133 here and 389181 in the black table.
            case 389161:
                realCodePoint = 128539;
                break;
            case 389162:
                realCodePoint = 128536;
                break;
            case 389163:
                realCodePoint = 129296;
                break;
            case 389164:
                realCodePoint = 128520;
                break;
            case 389165:
                realCodePoint = 129314;
                break;
            case 389166:
                realCodePoint = 129301;
                break;
            case 389167:
                realCodePoint = 128562;
                break;
            // 389168 repeats 389164's result 128520, and 389170 and 389171 repeat the results
            // 128558 and 128559 given for 389135 and 389134.
            case 389168:
                realCodePoint = 128520;
                break;
            case 389169:
                realCodePoint = 128127;
                break;
            case 389170:
                realCodePoint = 128558;
                break;
            case 389171:
                realCodePoint = 128559;
                break;
            // 389172 repeats 389147's result 128527, the last such repeat in the table.
            case 389172:
                realCodePoint = 128527;
                break;
            case 389173:
                realCodePoint = 127861;
                break;
            case 389174:
                realCodePoint = 129319;
                break;
        }
        // For any of the fifty-five known codes this is the switched value; for anything else it
        // is the argument as passed.
        return realCodePoint;
    }
}
