package contacts;

/**
 * One match of the dialpad search (app.calls.ContactSearchLoader): a phone contact or a number of
 * the call log.
 */
public class ContactEntry {
    public final long id;
    public final long contactId;
    public final String name;
    public final String number;
    public final String lookupKey;
    public final long photoId;

    public ContactEntry(long id, long contactId, String name, String number, String lookupKey, long photoId) {
        this.id = id;
        this.contactId = contactId;
        this.name = name;
        this.number = number;
        this.lookupKey = lookupKey;
        this.photoId = photoId;
    }
}
