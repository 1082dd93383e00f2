package quarivik.jeeoplus.chattools;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusConstants;

public abstract class ChatToolsUIFactory {

	/**
	 * Returns the number of columns for a selected service (selector).
	 * @param categoryId categories: 0: Emoticons, 1: Services, 2: Stickers
	 * @param serviceId ID of service: 0: FileTransfer, 1: Shopping, 3: Taxi
	 * @return number of columns depending on service or '0' if none is defined
	 */
	public static int getNumColumns(int categoryId, int serviceId) {
		
		// Returns 0 for any category or service not listed. newInstance raises that value to
		// MAX_AUTOFIT_COLUMNS.
		int result = 0;

		if (categoryId == JeeOPlusConstants.CATEGORYID_EMOTICONS) {
			result = JeeOPlusApplication.getInstance().getResources().getInteger(R.integer.chattools_emoticon_numcolumns);
		}
		else if (categoryId == JeeOPlusConstants.CATEGORYID_STICKERS) {
			result = JeeOPlusApplication.getInstance().getResources().getInteger(R.integer.chattools_sticker_numcolumns);
		}
		else if (categoryId == JeeOPlusConstants.CATEGORYID_SERVICES) {
			if (serviceId == JeeOPlusConstants.SELECTORID_SERVICE_FILETRANSFER)
				result = JeeOPlusApplication.getInstance().getResources().getInteger(R.integer.chattools_filetransfer_numcolumns);
			else if (serviceId == JeeOPlusConstants.SELECTORID_SERVICE_TAXI)
				result = JeeOPlusApplication.getInstance().getResources().getInteger(R.integer.chattools_taxi_numcolumns);
			else if (serviceId == JeeOPlusConstants.SELECTORID_SERVICE_SHOPPING)
				result = JeeOPlusApplication.getInstance().getResources().getInteger(R.integer.chattools_shopping_numcolumns);
		}

		return result;
	}

}
