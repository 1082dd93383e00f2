package quarivik.jeeoplus.chattools;

import java.util.List;

import quarivik.jeeoplus.chattools.stickers.StickerFemaleGeneral;
import quarivik.jeeoplus.chattools.stickers.StickerMaleGeneral;
import quarivik.jeeoplus.chattools.stickers.StickerWords1;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.ui.BaseChatToolsData;
import quarivik.jeeoplus.core.ui.emoticons.EmotAnimals1;
import quarivik.jeeoplus.core.ui.emoticons.EmotIconNature;
import quarivik.jeeoplus.core.ui.emoticons.EmotIconObjects;
import quarivik.jeeoplus.core.ui.emoticons.EmotIconPeople;
import quarivik.jeeoplus.core.ui.emoticons.EmotIconPlaces;
import quarivik.jeeoplus.core.ui.emoticons.EmotIconSymbols;
import quarivik.jeeoplus.core.ui.emoticons.EmotSmileysBlack;
import quarivik.jeeoplus.core.ui.emoticons.EmotSmileysYellow;
import quarivik.jeeoplus.services.ServiceFileTransfer;
import quarivik.jeeoplus.services.hotelbooking.ServiceHotelBooking;
import quarivik.jeeoplus.services.restaurant.ServiceRestaurant;
import quarivik.jeeoplus.services.shopping.ServiceShopping;
import quarivik.jeeoplus.services.taxi.ServiceTaxi;

public abstract class ChatToolsDataFactory {

	/**
	 * Returns the corresponding data list for the current/selected category and service (selector).
	 * @param categoryId 0: Emoticons, 1: Services, 2: Stickers
	 * @param serviceId ID of the selector
	 * @return null if data list is not found
	 */
	public static List<BaseChatToolsData> getDataList(int categoryId, int serviceId) {
		// Any category outside 0..2 leaves this null.
		List<BaseChatToolsData> result = null;
		
		switch( categoryId ) {
		case JeeOPlusConstants.CATEGORYID_EMOTICONS:	// Emoticons
			result = getEmotIconsGridDataList(serviceId);
			break;
			
		case JeeOPlusConstants.CATEGORYID_SERVICES:	// Services
			result = getServicesGridDataList(serviceId);
			break;
			
		case JeeOPlusConstants.CATEGORYID_STICKERS:	// Stickers
			result = getStickersGridDataList(serviceId);
			break;
			
		} // switch
		
		return result;
	}
	
	/**
	 * Returns the maximum number of services (selectors) of a category.
	 */
	public static int getMaxSelectors(int categoryId) {
		int result = 0;
		
		if( categoryId == JeeOPlusConstants.CATEGORYID_EMOTICONS )
			result = JeeOPlusConstants.SELECTORID_EMOTICON_MAX;
		
		else if( categoryId == JeeOPlusConstants.CATEGORYID_SERVICES ) {
			// Counts one selector per available service, and FileTransfer is always counted. With
			// only Restaurant and Taxi available the result is 3. Unknown categories give 0.
			result++;	// always have FileTransfer
			if( ServiceRestaurant.isAvailable() ) 	result++;
			// Taxi counts once even when both providers are available.
			if( ServiceTaxi.isDotCabsAvailable() ||
				ServiceTaxi.isUberAvailable() )		result++;
			if( ServiceShopping.isAvailable() )		result++;
			if( ServiceHotelBooking.isAvailable() )	result++;
		}
		
		else if( categoryId == JeeOPlusConstants.CATEGORYID_STICKERS )
			result = JeeOPlusConstants.SELECTORID_STICKER_MAX;

		return result;
	}
	
	
	/**
	 * Returns the data list entries for the selected emoticon service (selector).
	 * @param serviceId ID of service
	 * @return null if the data list could not be found.
	 */
	private static List<BaseChatToolsData> getEmotIconsGridDataList(int serviceId) {
		List<BaseChatToolsData> result = null;
		
		switch( serviceId ) {
		case JeeOPlusConstants.SELECTORID_EMOTICON_SMILEY_YELLOW:		// Smileys Yellow
			result = EmotSmileysYellow.getData();
			break;
			
		case JeeOPlusConstants.SELECTORID_EMOTICON_SMILEY_BLACK:		// Smileys Black
			result = EmotSmileysBlack.getData();
			break;
			
		case JeeOPlusConstants.SELECTORID_EMOTICON_ANIMALS1:		// Animals 1
			result = EmotAnimals1.getData();
			break;
			
		case JeeOPlusConstants.SELECTORID_EMOTICON_PEOPLE:		// People
			result = EmotIconPeople.getData();
			break;
			
		case JeeOPlusConstants.SELECTORID_EMOTICON_NATURE:		// Nature
			result = EmotIconNature.getData();
			break;
			
		case JeeOPlusConstants.SELECTORID_EMOTICON_OBJECTS:		// Objects
			result = EmotIconObjects.getData();
			break;
			
		case JeeOPlusConstants.SELECTORID_EMOTICON_PLACES:		// Places
			result = EmotIconPlaces.getData();
			break;
			
		case JeeOPlusConstants.SELECTORID_EMOTICON_SYMBOLS:		// Symbols
			result = EmotIconSymbols.getData();
			break;
			
		} // switch
		
		return result;
	}

	/**
	 * Returns the data list entries for the selected Service (selector).
	 * @param serviceId ID of service, 0 for FileTransfer, 3 for Taxi.
	 * @return null if the data list could not be found.
	 */
	private static List<BaseChatToolsData> getServicesGridDataList(int serviceId) {
		// Only ids 0 and 3 have data here; every other id returns null.
		List<BaseChatToolsData> result = null;

		switch ( serviceId ) {
			case JeeOPlusConstants.SELECTORID_SERVICE_FILETRANSFER:		// FileTransfer
				result = ServiceFileTransfer.getData();
				break;
			case JeeOPlusConstants.SELECTORID_SERVICE_TAXI:		// Taxi service
				result = ServiceTaxi.getData();
				break;
		} // switch

		return result;
	}

	/**
	 * Returns the data list entries for the selected sticker service (selector).
	 * @param serviceId ID of service
	 * @return null if the data list could not be found.
	 */
	private static List<BaseChatToolsData> getStickersGridDataList(int serviceId) {
		List<BaseChatToolsData> result = null;

		switch ( serviceId ) {
			case JeeOPlusConstants.SELECTORID_STICKER_MALE:		// Male general
				result = StickerMaleGeneral.getData();
				break;
			case JeeOPlusConstants.SELECTORID_STICKER_FEMALE:		// Female general
				result = StickerFemaleGeneral.getData();
				break;
			case JeeOPlusConstants.SELECTORID_STICKER_WORDS1:		// Words 1
				result = StickerWords1.getData();
				break;
		} // switch

		return result;
	}

}
