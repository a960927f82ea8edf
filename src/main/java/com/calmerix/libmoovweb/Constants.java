package com.calmerix.libmoovweb;

public final class Constants {

    private Constants() { }    

    public static final String TAG_PREFIX = "MWL-";
    
    public static final String UTF_8_ENCODING = "UTF-8";
    
    public static final String LIBMOOVWEB_NAME = "libmoovweb-2.0.0-SNAPSHOT";
    
    /** The request code for a Browse Gallery request. */
    public static final int BROWSE_GALLERY = 1;

    /** The request code for a Pick Postal Contact request. */
    public static final int PICK_POSTAL_CONTACT = 2;

    /** The request code for a Take Picture request. */
    public static final int TAKE_PICTURE = 3;
    
    /** The request code for a Pick Picture request. */
    public static final int PICK_PICTURE_FROM_GALLERY = 4;

    /** Android API Level for Honeycomb 3.0 */
    public static final int HONEYCOMB = 11;
    
    /** Android API Level for Ice Cream Sandwich 4.0 */
	public static final int ICE_CREAM_SANDWICH = 14;
}
