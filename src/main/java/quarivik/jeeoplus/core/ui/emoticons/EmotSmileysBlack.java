/*
 * Supplies a fixed table of thirty emoticon entries, each pairing an integer code from 389175 to
 * 389204 with a drawable, and translates those codes into other code points. getData() builds the
 * list on its first call and caches it in a static field. getData(int) builds an id-keyed map from
 * that list on its own first call, so the list is always built before the map. mapCodePoint works
 * alone through a switch and touches neither cache. Every member is static, so the cached state is
 * shared by all callers.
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
public abstract class EmotSmileysBlack {

    /**
     * Null until the first getData() call, then holds every entry in the order added; it is never
     * rebuilt or cleared.
     */
    private static List<BaseChatToolsData> mDataList;
    /**
     * Index from each entry's getDataId() to the entry, filled only from mDataList and only once.
     */
    private static Map<Integer, BaseChatToolsData> mDataMap;

    /**
     * 获取全部表情
     * @return 表情列表
     */
    public static List<BaseChatToolsData> getData() {
        // The null check makes the thirty entries get created once; every later call skips
        // straight to the return.
        if (mDataList == null) {
            mDataList = new ArrayList<>();
            // Every entry passes 0 and 1 as its first two arguments, where the yellow table passes
            // 0 and 0. Each code's hexadecimal form is its drawable's suffix: 389175 is 0x5F037
            // and uses emoji_5f037, and each following line adds one to both.
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389175, R.drawable.emoji_5f037));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389176, R.drawable.emoji_5f038));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389177, R.drawable.emoji_5f039));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389178, R.drawable.emoji_5f03a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389179, R.drawable.emoji_5f03b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389180, R.drawable.emoji_5f03c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389181, R.drawable.emoji_5f03d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389182, R.drawable.emoji_5f03e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389183, R.drawable.emoji_5f03f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389184, R.drawable.emoji_5f040));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389185, R.drawable.emoji_5f041));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389186, R.drawable.emoji_5f042));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389187, R.drawable.emoji_5f043));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389188, R.drawable.emoji_5f044));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389189, R.drawable.emoji_5f045));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389190, R.drawable.emoji_5f046));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389191, R.drawable.emoji_5f047));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389192, R.drawable.emoji_5f048));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389193, R.drawable.emoji_5f049));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389194, R.drawable.emoji_5f04a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389195, R.drawable.emoji_5f04b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389196, R.drawable.emoji_5f04c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389197, R.drawable.emoji_5f04d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389198, R.drawable.emoji_5f04e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389199, R.drawable.emoji_5f04f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389200, R.drawable.emoji_5f050));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389201, R.drawable.emoji_5f051));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389202, R.drawable.emoji_5f052));
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389203, R.drawable.emoji_5f053));
            // Last entry: 389204 is 0x5F054, also the last code the switch in mapCodePoint
            // handles.
            mDataList.add(EmotIconGridData.fromCodeId(0, 1, 389204, R.drawable.emoji_5f054));
        }
        // The cached list itself is returned, so a change a caller makes is seen by every later
        // caller, and by the map too if getData(int) has not yet built it.
        return mDataList;
    }

    /**
     * 获取单个表情
     * @param dataId 表情id
     * @return 对应的表情资源或null
     */
    public static BaseChatToolsData getData(int dataId) {
        // The map is filled from getData(), so the first lookup also builds the list if no earlier
        // call did.
        if (mDataMap == null) {
            mDataMap = new HashMap<>();
            for (BaseChatToolsData data : getData()) {
                // If two entries gave the same id, put would keep only the later one.
                mDataMap.put(data.getDataId(), data);
            }
        }
        // The int is boxed to an Integer key; HashMap.get yields null when no entry's getDataId()
        // equals dataId.
        return mDataMap.get(dataId);
    }

    /**
     * 将内部表情码点映射为标准Unicode码点，未知码点原样返回
     */
    public static int mapCodePoint(final int consolidateCodePoint) {
        // Starting from the input means any code without a case, such as 0 or the yellow table's
        // 389120, falls through the switch and comes back unchanged.
        int realCodePoint = consolidateCodePoint;
        // The thirty cases cover 389175 through 389204 with no gaps, the same codes registered in
        // getData().
        switch (consolidateCodePoint) {
            case 389175:
                realCodePoint = 128512;
                break;
            case 389176:
                realCodePoint = 128565;
                break;
            // 389177 and 389199 both yield 128532, and 389189 and 389202 both yield 128516, so the
            // mapping is many-to-one and a result cannot be traced back to a single input code.
            case 389177:
                realCodePoint = 128532;
                break;
            case 389178:
                realCodePoint = 128103;
                break;
            case 389179:
                realCodePoint = 128121;
                break;
            case 389180:
                realCodePoint = 128214;
                break;
            case 389181:
                realCodePoint = 128539;
                break;
            case 389182:
                realCodePoint = 128105;
                break;
            case 389183:
                realCodePoint = 128551;
                break;
            case 389184:
                realCodePoint = 128113;
                break;
            case 389185:
                realCodePoint = 128552;
                break;
            case 389186:
                realCodePoint = 128144;
                break;
            // 9995 is below 65536 and fits in one Java char; every other result in this switch is
            // above 65535 and needs a surrogate pair when placed in a String.
            case 389187:
                realCodePoint = 9995;
                break;
            case 389188:
                realCodePoint = 128513;
                break;
            case 389189:
                realCodePoint = 128516;
                break;
            case 389190:
                realCodePoint = 128518;
                break;
            case 389191:
                realCodePoint = 128550;
                break;
            case 389192:
                realCodePoint = 128125;
                break;
            case 389193:
                realCodePoint = 128521;
                break;
            case 389194:
                realCodePoint = 128535;
                break;
            case 389195:
                realCodePoint = 128515;
                break;
            case 389196:
                realCodePoint = 128563;
                break;
            case 389197:
                realCodePoint = 128558;
                break;
            case 389198:
                realCodePoint = 127871;
                break;
            case 389199:
                realCodePoint = 128532;
                break;
            case 389200:
                realCodePoint = 128557;
                break;
            case 389201:
                realCodePoint = 128514;
                break;
            case 389202:
                realCodePoint = 128516;
                break;
            case 389203:
                realCodePoint = 128542;
                break;
            case 389204:
                realCodePoint = 128543;
                break;
        }
        return realCodePoint;
    }
}
