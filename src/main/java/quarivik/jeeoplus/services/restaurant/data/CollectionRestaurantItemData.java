/*
 * Plain holder for a restaurant collection: id, title, description, count, and page, image and
 * share URLs. It extends no base class, so the constructor's super() call goes to Object. Setters
 * keep their argument exactly as given, so null or empty strings are stored unchanged, and counts
 * are not range-checked.
 */
package quarivik.jeeoplus.services.restaurant.data;

public class CollectionRestaurantItemData {

    private int mId;
    private String mTitle;
    private String mUrlPage;
    private String mDescription;
    private String mUrlImage;
    private int mCount;
    private String mUrlShare;

    public CollectionRestaurantItemData() {

        super();
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setUrlPage(String urlPage) {
        mUrlPage = urlPage;
    }

    public String getUrlPage() {
        return mUrlPage;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setUrlImage(String urlImage) {
        mUrlImage = urlImage;
    }

    public String getUrlImage() {
        return mUrlImage;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public int getCount() {
        return mCount;
    }

    public void setUrlShare(String urlShare) {
        mUrlShare = urlShare;
    }

    public String getUrlShare() {
        return mUrlShare;
    }
}
