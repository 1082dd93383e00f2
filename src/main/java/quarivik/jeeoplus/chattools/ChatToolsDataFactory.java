package quarivik.jeeoplus.chattools;

import java.util.List;

import quarivik.jeeoplus.chattools.stickers.StickerFemaleGeneral;
import quarivik.jeeoplus.chattools.stickers.StickerMaleGeneral;
import quarivik.jeeoplus.chattools.stickers.StickerWords1;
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
		case 0:	// Emoticons
			result = getEmotIconsGridDataList(serviceId);
			break;
			
		case 1:	// Services
			result = getServicesGridDataList(serviceId);
			break;
			
		case 2:	// Stickers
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
		
		if( categoryId == 0 )
			result = 8;
		
		else if( categoryId == 1 ) {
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
		
		else if( categoryId == 2 )
			result = 3;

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
		case 0:		// Smileys Yellow
			result = EmotSmileysYellow.getData();
			break;
			
		case 1:		// Smileys Black
			result = EmotSmileysBlack.getData();
			break;
			
		case 2:		// Animals 1
			result = EmotAnimals1.getData();
			break;
			
		case 3:		// People
			result = EmotIconPeople.getData();
			break;
			
		case 4:		// Nature
			result = EmotIconNature.getData();
			break;
			
		case 5:		// Objects
			result = EmotIconObjects.getData();
			break;
			
		case 6:		// Places
			result = EmotIconPlaces.getData();
			break;
			
		case 7:		// Symbols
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
			case 0:		// FileTransfer
				result = ServiceFileTransfer.getData();
				break;
			case 3:		// Taxi service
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
			case 0:		// Male general
				result = StickerMaleGeneral.getData();
				break;
			case 1:		// Female general
				result = StickerFemaleGeneral.getData();
				break;
			case 2:		// Words 1
				result = StickerWords1.getData();
				break;
		} // switch

		return result;
	}

}
