/*
 * Numbers the drawer's pages with fixed integer values, so a selection can be stored as an int and
 * turned back into a page.
 */
package com.quadedor.openroomz.navigation;

public enum DrawerPageType {
    FACEBOOK(0), TWITTER(1), PROFILE(2), 
    NEWS(3), LOCATIONS(4), HOTELS(5),
    MESSAGES(6), CONTACT(7), PRIVACY(8), 
    WEBPAGE(9);

    int value;

    private DrawerPageType(int position) {
        this.value = position;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the first constant whose value matches; an unknown value falls back to WEBPAGE.
     */
    public static DrawerPageType findByValue(int position) {
        for (DrawerPageType type : DrawerPageType.values())
            if (type.getValue() == position){
            	return type;
            }
        return DrawerPageType.WEBPAGE;
    }

}
