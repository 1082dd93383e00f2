/*
 * Builds a fixed, ordered catalogue of 215 emoticon entries the first time it is asked for, and
 * offers two ways to reach it: the whole list, or a single entry looked up by its data id. Each
 * entry is made by EmotIconGridData.fromCodeId from a hex code value and the drawable resource
 * whose name carries the same hex digits, with the constant arguments 0 and 3 in every call. The
 * list and the id map live in static fields and are filled lazily. The map is always derived from
 * the list, so the no-argument getData runs first, either called directly or from inside the
 * lookup. Neither cache is ever cleared, so every later call sees the same objects.
 */
package quarivik.jeeoplus.core.ui.emoticons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quarivik.jeeoplus.core.R;
import quarivik.jeeoplus.core.ui.BaseChatToolsData;

/**
 * 输入法图标，各种表情
 */	
public abstract class EmotIconPeople {

	/**
	 * Cached catalogue. It stays null until the first getData() call and from then on holds the
	 * same ArrayList, so all callers share one instance and any change one of them makes is seen
	 * by every later caller.
	 */
	private static List<BaseChatToolsData> mDataList;
	/**
	 * Index from getDataId() to entry, filled in one pass over the list the first time
	 * getData(int) runs. It is not refreshed later, so an entry added to the list after that first
	 * lookup cannot be found through it.
	 */
	private static	Map<Integer, BaseChatToolsData> mDataMap;
	
	/**
	 * Returns the catalogue and builds it only when mDataList is null, so the first call pays for
	 * 215 fromCodeId calls and later calls just return the cached reference. The order of the add
	 * calls below is the order of the returned list: index 0 is the 0x1F604 entry and index 1 is
	 * the 0x1F603 entry.
	 */
	public static List<BaseChatToolsData> getData() {

		// Once this branch has assigned mDataList, the check fails on every later call, so the
		// entries below are not rebuilt and each fromCodeId result is reused as long as the field
		// keeps its reference.
		if (mDataList == null) {

			// A plain ArrayList with default capacity that grows as the 215 entries are appended.
			// Its index order is what callers iterate, so the sequence of adds below matters, as
			// the existing comment says.
			mDataList = new ArrayList<BaseChatToolsData>();
			
			// 需要把表情按一定的顺序加进来
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F604, R.drawable.emoji_1f604));
			// Every entry follows one pattern: the hex code and the drawable name share their
			// digits, as 0x1F603 goes with emoji_1f603, and the first two arguments stay 0 and 3.
			// A new entry needs a drawable that exists, because a reference to an undefined
			// R.drawable field fails to compile.
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F603, R.drawable.emoji_1f603));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F600, R.drawable.emoji_1f600));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F60A, R.drawable.emoji_1f60a));
			// 0x263A has four hex digits and fits in a single Java char, unlike five-digit values
			// such as 0x1F604, which lie above 0xFFFF and would need two chars as a surrogate
			// pair. Both kinds sit in the same list.
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x263A, R.drawable.emoji_263a));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F609, R.drawable.emoji_1f609));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F60D, R.drawable.emoji_1f60d));

			// Blank lines only group the adds visually and do not start a new list or section. The
			// entry here is simply index 7 of the same flat list, following indices 0 to 6 above.
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F618, R.drawable.emoji_1f618));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F61A, R.drawable.emoji_1f61a));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F617, R.drawable.emoji_1f617));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F619, R.drawable.emoji_1f619));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F61C, R.drawable.emoji_1f61c));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F61D, R.drawable.emoji_1f61d));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F61B, R.drawable.emoji_1f61b));

			// Counting from 0, this entry is index 14. Inserting or removing any add above this
			// point shifts the index of this entry and of everything after it.
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F633, R.drawable.emoji_1f633));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F601, R.drawable.emoji_1f601));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F614, R.drawable.emoji_1f614));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F60C, R.drawable.emoji_1f60c));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F612, R.drawable.emoji_1f612));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F61E, R.drawable.emoji_1f61e));

			// Index 20. Each block between blank lines has its own size (7, 7, 6, 6, ...), so an
			// index cannot be worked out from a block number and has to be counted entry by entry.
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F623, R.drawable.emoji_1f623));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F622, R.drawable.emoji_1f622));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F602, R.drawable.emoji_1f602));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F62D, R.drawable.emoji_1f62d));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F62A, R.drawable.emoji_1f62a));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F625, R.drawable.emoji_1f625));

			// Index 26. The hex values do not rise steadily through the list, so the list order is
			// the order written here and not a numeric sort of the codes.
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F630, R.drawable.emoji_1f630));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F605, R.drawable.emoji_1f605));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F613, R.drawable.emoji_1f613));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F629, R.drawable.emoji_1f629));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F62B, R.drawable.emoji_1f62b));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F628, R.drawable.emoji_1f628));
			
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F631, R.drawable.emoji_1f631));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F620, R.drawable.emoji_1f620));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F621, R.drawable.emoji_1f621));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F624, R.drawable.emoji_1f624));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F616, R.drawable.emoji_1f616));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F606, R.drawable.emoji_1f606));

			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F60B, R.drawable.emoji_1f60b));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F637, R.drawable.emoji_1f637));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F60E, R.drawable.emoji_1f60e));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F634, R.drawable.emoji_1f634));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F635, R.drawable.emoji_1f635));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F632, R.drawable.emoji_1f632));

			// Index 44. This block holds five entries, ending with 0x1F47F, a value far from its
			// neighbours, which again shows that grouping here does not follow numeric code
			// ranges.
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F61F, R.drawable.emoji_1f61f));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F626, R.drawable.emoji_1f626));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F627, R.drawable.emoji_1f627));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F608, R.drawable.emoji_1f608));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F47F, R.drawable.emoji_1f47f));

			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F62E, R.drawable.emoji_1f62e));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F62C, R.drawable.emoji_1f62c));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F610, R.drawable.emoji_1f610));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F615, R.drawable.emoji_1f615));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F62F, R.drawable.emoji_1f62f));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F636, R.drawable.emoji_1f636));

			// Index 55. This short three-entry block runs to index 57, and the next block begins
			// at 58.
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F607, R.drawable.emoji_1f607));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F60F, R.drawable.emoji_1f60f));
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F611, R.drawable.emoji_1f611));

            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F641, R.drawable.emoji_1f641));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F642, R.drawable.emoji_1f642));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F643, R.drawable.emoji_1f643));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F644, R.drawable.emoji_1f644));

            // Index 62. 0x1F916 is left out of this run and added later at index 106, so sorting
            // the list by code would move entries and change the index of many later ones.
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F910, R.drawable.emoji_1f910));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F911, R.drawable.emoji_1f911));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F912, R.drawable.emoji_1f912));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F913, R.drawable.emoji_1f913));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F914, R.drawable.emoji_1f914));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F915, R.drawable.emoji_1f915));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F917, R.drawable.emoji_1f917));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F920, R.drawable.emoji_1f920));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F921, R.drawable.emoji_1f921));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F922, R.drawable.emoji_1f922));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F923, R.drawable.emoji_1f923));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F924, R.drawable.emoji_1f924));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F925, R.drawable.emoji_1f925));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F927, R.drawable.emoji_1f927));

            // A lone four-digit value at index 76 between five-digit runs. The list mixes code
            // ranges freely, so code reading it cannot assume that entries are grouped by range.
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x2639,  R.drawable.emoji_2639));

            // Index 77. This block of 15 entries runs to index 91, just before the block under the
            // existing section label.
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F472, R.drawable.emoji_1f472));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F473, R.drawable.emoji_1f473));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F46E, R.drawable.emoji_1f46e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F477, R.drawable.emoji_1f477));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F482, R.drawable.emoji_1f482));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F476, R.drawable.emoji_1f476));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F466, R.drawable.emoji_1f466));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F467, R.drawable.emoji_1f467));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F468, R.drawable.emoji_1f468));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F469, R.drawable.emoji_1f469));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F474, R.drawable.emoji_1f474));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F475, R.drawable.emoji_1f475));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F471, R.drawable.emoji_1f471));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F47C, R.drawable.emoji_1f47c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F478, R.drawable.emoji_1f478));

            // 猫
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F63A, R.drawable.emoji_1f63a));
            // The label above marks a visual group only. Entries 92 to 100 stay in the same flat
            // list and take the same 0 and 3 arguments as every other entry.
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F638, R.drawable.emoji_1f638));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F63B, R.drawable.emoji_1f63b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F63D, R.drawable.emoji_1f63d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F63C, R.drawable.emoji_1f63c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F640, R.drawable.emoji_1f640));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F63F, R.drawable.emoji_1f63f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F639, R.drawable.emoji_1f639));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F63E, R.drawable.emoji_1f63e));

            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F479, R.drawable.emoji_1f479));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F47A, R.drawable.emoji_1f47a));

            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F648, R.drawable.emoji_1f648));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F649, R.drawable.emoji_1f649));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F64A, R.drawable.emoji_1f64a));

            // Index 106, the 0x1F916 entry held back from the earlier run of 0x1F91x values.
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F916, R.drawable.emoji_1f916));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F480, R.drawable.emoji_1f480));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F47D, R.drawable.emoji_1f47d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F4A9, R.drawable.emoji_1f4a9));

            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F525, R.drawable.emoji_1f525));
            // 0x2728 sits at index 111, another four-digit value placed among five-digit
            // neighbours.
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x2728,  R.drawable.emoji_2728));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F31F, R.drawable.emoji_1f31f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F4AB, R.drawable.emoji_1f4ab));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F4A5, R.drawable.emoji_1f4a5));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F4A2, R.drawable.emoji_1f4a2));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F4A6, R.drawable.emoji_1f4a6));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F4A7, R.drawable.emoji_1f4a7));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F4A4, R.drawable.emoji_1f4a4));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F4A8, R.drawable.emoji_1f4a8));

            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F442, R.drawable.emoji_1f442));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F440, R.drawable.emoji_1f440));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F441, R.drawable.emoji_1f441));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F443, R.drawable.emoji_1f443));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F445, R.drawable.emoji_1f445));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F444, R.drawable.emoji_1f444));

            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F44D, R.drawable.emoji_1f44d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F44E, R.drawable.emoji_1f44e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F44C, R.drawable.emoji_1f44c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F44A, R.drawable.emoji_1f44a));
            // 0x270A at index 130 and 0x270C at index 131 are four-digit values inside a
            // five-digit block, followed by 0x270B at index 133. Their relative order, A, C, then
            // B, is not numeric either.
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x270A,  R.drawable.emoji_270a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x270C,  R.drawable.emoji_270c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F44B, R.drawable.emoji_1f44b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x270B,  R.drawable.emoji_270b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F450, R.drawable.emoji_1f450));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F446, R.drawable.emoji_1f446));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F447, R.drawable.emoji_1f447));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F449, R.drawable.emoji_1f449));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F448, R.drawable.emoji_1f448));

            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F64C, R.drawable.emoji_1f64c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F64F, R.drawable.emoji_1f64f));
            // 0x261D is at index 141, in the five-entry block that covers indices 139 to 143.
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x261D,  R.drawable.emoji_261d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F44F, R.drawable.emoji_1f44f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F4AA, R.drawable.emoji_1f4aa));

            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F938, R.drawable.emoji_1f938));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F939, R.drawable.emoji_1f939));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F6B6, R.drawable.emoji_1f6b6));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F3C3, R.drawable.emoji_1f3c3));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F483, R.drawable.emoji_1f483));

            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F46B, R.drawable.emoji_1f46b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F46A, R.drawable.emoji_1f46a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F46C, R.drawable.emoji_1f46c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F46D, R.drawable.emoji_1f46d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F48F, R.drawable.emoji_1f48f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F491, R.drawable.emoji_1f491));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F46F, R.drawable.emoji_1f46f));

            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F646, R.drawable.emoji_1f646));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F645, R.drawable.emoji_1f645));

            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F481, R.drawable.emoji_1f481));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F64B, R.drawable.emoji_1f64b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F486, R.drawable.emoji_1f486));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F487, R.drawable.emoji_1f487));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F926, R.drawable.emoji_1f926));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F937, R.drawable.emoji_1f937));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F485, R.drawable.emoji_1f485));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F470, R.drawable.emoji_1f470));

			// Index 166. The different indentation on this line makes no difference: it is a
			// normal add in the same branch.
			mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F64E, R.drawable.emoji_1f64e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F64D, R.drawable.emoji_1f64d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F647, R.drawable.emoji_1f647));

            // 装饰
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F3A9, R.drawable.emoji_1f3a9));
            // The block under the section label starts at index 169, so this entry is index 170,
            // and the block runs to index 181.
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F451, R.drawable.emoji_1f451));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F452, R.drawable.emoji_1f452));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F45F, R.drawable.emoji_1f45f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F45E, R.drawable.emoji_1f45e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F461, R.drawable.emoji_1f461));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F460, R.drawable.emoji_1f460));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F462, R.drawable.emoji_1f462));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F455, R.drawable.emoji_1f455));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F454, R.drawable.emoji_1f454));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F45A, R.drawable.emoji_1f45a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F457, R.drawable.emoji_1f457));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F3BD, R.drawable.emoji_1f3bd));

            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F456, R.drawable.emoji_1f456));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F458, R.drawable.emoji_1f458));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F459, R.drawable.emoji_1f459));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F4BC, R.drawable.emoji_1f4bc));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F45C, R.drawable.emoji_1f45c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F45D, R.drawable.emoji_1f45d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F45B, R.drawable.emoji_1f45b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F453, R.drawable.emoji_1f453));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F380, R.drawable.emoji_1f380));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F302, R.drawable.emoji_1f302));

            // A single-entry block at index 192, between the block ending at 191 and the one
            // starting at 193.
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F484, R.drawable.emoji_1f484));

            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F5A4, R.drawable.emoji_1f5a4));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F49B, R.drawable.emoji_1f49b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F499, R.drawable.emoji_1f499));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F49C, R.drawable.emoji_1f49c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F49A, R.drawable.emoji_1f49a));
            // 0x2764 is at index 198, a four-digit value inside the thirteen-entry block that
            // covers indices 193 to 205.
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x2764,  R.drawable.emoji_2764));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F494, R.drawable.emoji_1f494));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F497, R.drawable.emoji_1f497));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F493, R.drawable.emoji_1f493));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F495, R.drawable.emoji_1f495));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F496, R.drawable.emoji_1f496));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F49E, R.drawable.emoji_1f49e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F498, R.drawable.emoji_1f498));

            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F48C, R.drawable.emoji_1f48c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F48B, R.drawable.emoji_1f48b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F48D, R.drawable.emoji_1f48d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F48E, R.drawable.emoji_1f48e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F464, R.drawable.emoji_1f464));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F465, R.drawable.emoji_1f465));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F4AC, R.drawable.emoji_1f4ac));
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F463, R.drawable.emoji_1f463));
            // Last entry, at index 214, which gives the list a size of 215. Appending below this
            // line adds entries from index 215 onward and leaves earlier indices unchanged, while
            // inserting above it shifts every later index by one.
            mDataList.add(EmotIconGridData.fromCodeId(0, 3, 0x1F4AD, R.drawable.emoji_1f4ad));
		}

		// Returns the cached reference itself rather than a copy. A caller that adds to or removes
		// from it changes what every other caller sees, and changes what a later first build of
		// the map picks up.
		return mDataList;
	}

	/**
	 * Looks up an entry by the value its getDataId() returns. The map is built from getData() on
	 * the first call and reused afterwards, and an id that matches no entry gives null.
	 */
	public static BaseChatToolsData getData(int id) {
		// The map has its own null check, separate from the list's. A first call here builds the
		// map and also builds the list through getData() if that has not happened yet.
		if(mDataMap == null) {
			mDataMap = new HashMap<Integer, BaseChatToolsData>();
			// Goes through getData() instead of reading mDataList directly, because the field is
			// still null when this lookup is the first use of the catalogue.
			List<BaseChatToolsData> list = EmotIconPeople.getData();
			for(BaseChatToolsData data : list) {
				// HashMap.put replaces the value stored under an equal key. If two entries ever
				// returned the same getDataId(), only the later one in list order could be reached
				// here, while both stay in the list.
				mDataMap.put(data.getDataId(), data);
			}
		}

		// HashMap.get returns null for an id that no entry carries, such as an unknown value, so
		// callers have to handle a null result. The int id is boxed to Integer for the lookup, and
		// that boxing cannot fail.
		return mDataMap.get(id);
	}
}
