/*
 * Provides the six file-transfer tool entries (camera, gallery image, video, contact, location,
 * file) as grid data, all tagged with the services category and the file-transfer selector. The
 * list is built on the first getData call and the same list is returned afterwards.
 */
package quarivik.jeeoplus.services;

import java.util.ArrayList;
import java.util.List;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.ui.BaseChatToolsData;

public class ServiceFileTransfer {
	/**
	 * Data ids of the entries; they are added in this order, so each id also equals the entry's
	 * index in the list.
	 */
	public static final int DATAID_IMAGE = 0;
	public static final int DATAID_GALLERY = 1;
	public static final int DATAID_VIDEO = 2;
	public static final int DATAID_CONTACT = 3;
	public static final int DATAID_LOCATION = 4;
	public static final int DATAID_FILE = 5;
	
	private static List<BaseChatToolsData> mDataList;
	
	public static List<BaseChatToolsData> getData() {
		// Built only on the first call; later calls return the stored list.
		if (mDataList == null) {
			initData();
		}

		return mDataList;
	}
	
	/**
	 * Fills a fresh list with one entry per data id, each pairing an icon drawable with a label
	 * string.
	 */
	private static void initData() {
		mDataList = new ArrayList<BaseChatToolsData>();

		mDataList.add(ServiceGridData.fromResourceId(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_FILETRANSFER, DATAID_IMAGE, R.drawable.service_camera, R.string.grid_camera));
		mDataList.add(ServiceGridData.fromResourceId(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_FILETRANSFER, DATAID_GALLERY, R.drawable.service_photo_gallery, R.string.grid_gallery_image));
		mDataList.add(ServiceGridData.fromResourceId(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_FILETRANSFER, DATAID_VIDEO, R.drawable.service_video, R.string.grid_video));
		mDataList.add(ServiceGridData.fromResourceId(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_FILETRANSFER, DATAID_CONTACT, R.drawable.service_contact, R.string.grid_contact));
		mDataList.add(ServiceGridData.fromResourceId(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_FILETRANSFER, DATAID_LOCATION, R.drawable.service_location, R.string.grid_location));
		mDataList.add(ServiceGridData.fromResourceId(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_FILETRANSFER, DATAID_FILE, R.drawable.service_file, R.string.grid_file));
	}
}
