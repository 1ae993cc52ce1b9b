/*
 * Plain holder for a contact's type, label, address, name and photo URI.
 */
package app.messaging;

public class ContactInfo {
	public int type = 0;
	
	public String label;
	
	public String address;
	
	public String name;
	
	public String photoUri;
}
